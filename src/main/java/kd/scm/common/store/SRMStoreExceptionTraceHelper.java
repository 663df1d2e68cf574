/*
 * Writes a throwable to the log, either at error level with the full stack trace or at warn level
 * with only its class name and message.
 */
package kd.scm.common.store;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.ExceptionUtil;

/**
 * 记录程序异常的跟踪信息，自身从不抛出异常
 */
public final class SRMStoreExceptionTraceHelper {

    private static final Log log = LogFactory.getLog(SRMStoreExceptionTraceHelper.class);

    private SRMStoreExceptionTraceHelper() {
    }

    /**
     * 记录不可预期的异常
     */
    public static void saveExceptionData(Throwable throwable) {
        // A null throwable logs an empty trace, because getStackTrace returns "" for null.
        log.error("exception trace:" + ExceptionUtil.getStackTrace(throwable));
    }

    /**
     * 记录业务可处理的异常（告警）
     */
    public static void saveWarnData(Throwable throwable) {
        // Only the class name and message are logged; the stack trace and any causes are dropped.
        log.warn("warn trace:" + throwable.getClass().getName() + ":" + throwable.getMessage());
    }
}
