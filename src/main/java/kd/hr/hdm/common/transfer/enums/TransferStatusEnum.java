package kd.hr.hdm.common.transfer.enums;

/**
 * Business status of a transfer bill ({@code transferstatus}).
 */
public enum TransferStatusEnum {
    /** 调动中 */
    TRANSFERING("1"),
    /** 调动完成 */
    TRANSFER_FINISH("2"),
    /** 调动终止 */
    TRANSFER_TERM("3"),
    /** 待生效 */
    TO_EFFECT("4");

    private final String status;

    TransferStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
