// Stand-in for the platform class kd.bos.kdtx.common.exception.invoke.BranchBizException: business failure inside a transaction branch (its cause is the business exception).
package kd.bos.kdtx.common.exception.invoke;

import kd.bos.kdtx.common.exception.KdtxException;

public class BranchBizException extends KdtxException {
    public BranchBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
