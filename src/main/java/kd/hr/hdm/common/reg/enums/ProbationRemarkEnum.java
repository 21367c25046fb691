package kd.hr.hdm.common.reg.enums;

/**
 * Probation remark of a regularisation bill ({@code probationremark}).
 */
public enum ProbationRemarkEnum {
    /** 试用期异常 */
    PROBATION_ABNORMAL("1"),
    /** 试用期异常，已确认 */
    PROBATION_ABNORMAL_CONFIRMED("2");

    private final String code;

    ProbationRemarkEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
