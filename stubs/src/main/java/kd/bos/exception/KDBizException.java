// Stand-in for the platform class kd.bos.exception.KDBizException: unchecked business exception (a message, or a cause with an error code).
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
