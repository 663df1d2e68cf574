/*
 * An unchecked exception that keeps its message and cause. MultiSystemJointHandleConsumer catches
 * it and denies the message so that it is retried.
 */
package kd.scm.common.helper.multisystemjoint.exception;

/**
 * @Description :多系统对接异常
 */
public final class MultiSystemJointException extends RuntimeException {

    private static final long serialVersionUID = 1500L;

    /**
     * errorMsg.
     */
    private final String exceptionMessage;

    public MultiSystemJointException(final String exceptionMessage, final Throwable throwable) {
        super(exceptionMessage, throwable);
        this.exceptionMessage = exceptionMessage;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }
}
