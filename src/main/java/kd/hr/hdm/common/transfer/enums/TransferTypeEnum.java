package kd.hr.hdm.common.transfer.enums;

/**
 * Transfer types ({@code transfertype} base data ids).
 */
public enum TransferTypeEnum {
    /** 批量调动 */
    BATCH(1563784896172811264L);

    private final Long type;

    TransferTypeEnum(Long type) {
        this.type = type;
    }

    public Long getType() {
        return type;
    }
}
