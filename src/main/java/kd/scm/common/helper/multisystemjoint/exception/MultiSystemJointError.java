/*
 * An Error rather than an Exception that keeps its message. It passes through catch (Exception)
 * blocks and is stopped only by handlers for Error or Throwable.
 */
package kd.scm.common.helper.multisystemjoint.exception;

/**
 * @Description :多系统对接错误
 */
public final class MultiSystemJointError extends Error {

    private static final long serialVersionUID = 18456878L;

    /**
     * errorMsg.
     */
    private final String errorMessage;

    public MultiSystemJointError(final String message) {
        super(message);
        // Holds the same string that getMessage returns.
        this.errorMessage = message;
    }

    public MultiSystemJointError(final String message, final Throwable throwable) {
        super(message, throwable);
        errorMessage = message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
