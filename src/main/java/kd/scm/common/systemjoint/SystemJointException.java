/*
 * Deprecated runtime exception that keeps its message in a separate customMessage field;
 * XKSystemJointService still throws it when a reply carries an exception.
 */
package kd.scm.common.systemjoint;

@Deprecated
public final class SystemJointException extends RuntimeException {
    private final String customMessage;

    public SystemJointException(String message) {
        super(message);
        this.customMessage = message;
    }

    public SystemJointException(String message, Throwable cause) {
        super(message, cause);
        this.customMessage = message;
    }



    public String getCustomMessage() {
        return customMessage;
    }
}
