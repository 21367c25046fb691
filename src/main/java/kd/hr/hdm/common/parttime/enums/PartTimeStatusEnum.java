package kd.hr.hdm.common.parttime.enums;

/**
 * Part-time process status of an apply bill or batch entry ({@code parttimestatus}).
 */
public enum PartTimeStatusEnum {
    /** 兼职流程中 */
    PROCESS("0"),
    /** 已兼职 */
    ALREADY("1"),
    /** 兼职流程终止 */
    TERMINATE("-1");

    private final String code;

    PartTimeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
