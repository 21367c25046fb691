// Stand-in for the platform class kd.bos.kdtx.common.exception.TCCTryException: failure of a TCC try branch (its cause is a KdtxException).
package kd.bos.kdtx.common.exception;

public class TCCTryException extends KdtxException {
    public TCCTryException(String message, Throwable cause) {
        super(message, cause);
    }
}
