package kd.hr.hdm.common.reg.enums;

/**
 * Audit status of a regularisation bill ({@code auditstatus}).
 */
public enum RegNewAuditStatusEnum {
    /** 已审核 */
    CHECKED("C"),
    /** 已废弃 */
    ABANDONED("F");

    private final String code;

    RegNewAuditStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
