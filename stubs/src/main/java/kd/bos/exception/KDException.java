// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause != null ? cause : firstThrowable(args));
        this.errorCode = errorCode;
    }

    private static Throwable firstThrowable(Object[] args) {
        if (args != null) {
            for (Object a : args) {
                if (a instanceof Throwable) {
                    return (Throwable) a;
                }
            }
        }
        return null;
    }

    private static String format(ErrorCode code, Object[] args) {
        String msg = code == null ? null : code.getMessage();
        if (msg != null && args != null && args.length > 0 && msg.contains("{0")) {
            return MessageFormat.format(msg, args);
        }
        if (msg != null && args != null && args.length > 0 && msg.contains("%s")) {
            return String.format(msg, args);
        }
        if (msg == null && args != null && args.length > 0 && args[0] instanceof String) {
            return (String) args[0];
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
