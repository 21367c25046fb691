package kd.hr.hdm.common.reg.enums;

/**
 * Control level of a probation rule hit ({@code check_level}).
 */
public enum RegRuleEngineLevelEnum {
    /** 强控: the hit blocks the bill. */
    STRONG("1");

    private final String code;

    RegRuleEngineLevelEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
