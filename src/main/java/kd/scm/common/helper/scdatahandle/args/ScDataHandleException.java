/*
 * Wraps a code and message into an ErrorCode; the cause may be null, as the metadata lookup
 * passes.
 */
package kd.scm.common.helper.scdatahandle.args;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 协同数据发送失败：记录失败日志，按失败策略重试
 */
public class ScDataHandleException extends KDException {

    private static final long serialVersionUID = 1L;

    public ScDataHandleException(String code, String message, Throwable cause) {
        super(cause, new ErrorCode(code, message));
    }
}
