package kd.hr.hdm.common.reg.enums;

/**
 * Result of asking the employee about a postponement ({@code postponeaskresult}).
 */
public enum PostponeAskResultEnum {
    /** 无需反馈 */
    NO_NEED_FEEDBACK("0"),
    /** 待反馈 */
    PENDING_FEEDBACK("1");

    private final String code;

    PostponeAskResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
