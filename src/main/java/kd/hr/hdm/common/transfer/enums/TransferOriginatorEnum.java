package kd.hr.hdm.common.transfer.enums;

/**
 * Who raised a transfer bill ({@code originator}).
 */
public enum TransferOriginatorEnum {
    /** 调出方发起 */
    OUT("1"),
    /** 调入方发起 */
    IN("2"),
    /** 调动申请 */
    APPLY("3"),
    /** 员工本人发起 */
    MY("4");

    private final String originator;

    TransferOriginatorEnum(String originator) {
        this.originator = originator;
    }

    public String getOriginator() {
        return originator;
    }
}
