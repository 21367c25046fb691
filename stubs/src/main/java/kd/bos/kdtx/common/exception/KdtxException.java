// Stand-in for the platform class kd.bos.kdtx.common.exception.KdtxException: unchecked error of a distributed transaction.
package kd.bos.kdtx.common.exception;

public class KdtxException extends RuntimeException {
    public KdtxException(String message) {
        super(message);
    }

    public KdtxException(String message, Throwable cause) {
        super(message, cause);
    }
}
