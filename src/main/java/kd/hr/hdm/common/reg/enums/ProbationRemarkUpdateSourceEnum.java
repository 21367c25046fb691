package kd.hr.hdm.common.reg.enums;

/**
 * Workflow steps that replace an abnormal probation remark, with the remark each one sets.
 */
public enum ProbationRemarkUpdateSourceEnum {
    /** HR submits the bill despite the abnormal probation. */
    HR_SUBMIT_BILL(ProbationRemarkEnum.PROBATION_ABNORMAL_CONFIRMED);

    private final ProbationRemarkEnum probationRemarkEnum;

    ProbationRemarkUpdateSourceEnum(ProbationRemarkEnum probationRemarkEnum) {
        this.probationRemarkEnum = probationRemarkEnum;
    }

    public ProbationRemarkEnum getProbationRemarkEnum() {
        return probationRemarkEnum;
    }
}
