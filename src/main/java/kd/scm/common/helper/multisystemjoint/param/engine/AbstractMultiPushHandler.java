/*
 * Template for push handlers. executePush is final and fixes the order: the idempotence check runs
 * first, then the subclass's doExecute. A KDException whose error code is "SYSTEMJOINTEXCEPTION"
 * is rethrown as a MultiSystemJointException, and any other KDException passes through unchanged.
 * Once doExecute has been entered, the result's finished time is set whether it succeeds or
 * throws. If the idempotence check throws, the finished time is never set.
 */
package kd.scm.common.helper.multisystemjoint.param.engine;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.exception.MultiSystemJointException;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.api.IMultiPushDataHandler;

/**
 * @Title AbstractMultiPushHandler
 * @Description
 * 数据执行抽象类
 */

public abstract class AbstractMultiPushHandler implements IMultiPushDataHandler {
    /**
     * Static and protected, so every subclass logs under this class's name.
     */
    protected static Log log = LogFactory.getLog(AbstractMultiPushHandler.class);


    /**
     * 执行请求
     */
    @Override
    public final void executePush(MultiDataHandleResult scDataHandleResult, ScMultiParamArgs multiParamArgs) {
        // The outer try guarantees the debug log even when callIdempotentCheck throws before the
        // inner block starts.
        try {
            //idempotent check
            callIdempotentCheck(multiParamArgs);
            //execute
            try {
                doExecute(scDataHandleResult, multiParamArgs);
            } catch (KDException exception) {
                // A KDException without an error code falls through to the plain rethrow.
                ErrorCode exceptionErrorCode = exception.getErrorCode();
                if (exceptionErrorCode != null && "SYSTEMJOINTEXCEPTION".equals(exceptionErrorCode.getCode())) {
                    // String.valueOf turns a null code message into the text "null". The new
                    // exception carries the original exception's cause, not the original exception
                    // itself.
                    throw new MultiSystemJointException(String.valueOf(exceptionErrorCode.getMessage()), exception.getCause());
                } else {
                    throw exception;
                }
            } finally {
                // This overwrites any finished time that doExecute has already set.
                scDataHandleResult.setFinishedTime(TimeServiceHelper.now());
                log.debug("AbstractMultiPushHandler execute done.");
            }
        } finally {
            log.debug("AbstractMultiPushHandler execute done.");
        }
    }

    protected abstract void doExecute(MultiDataHandleResult scDataHandleResult, ScMultiParamArgs multiParamArgs);


}
