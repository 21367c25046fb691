package kd.hr.hdm.common.reg.enums;

/**
 * Workflow steps that set {@code postponeaskresult}, with the result each one sets.
 */
public enum PostponeAskResultUpdateSourceEnum {
    /** HR submits a regularisation bill. */
    HR_SUBMIT_BILL(PostponeAskResultEnum.NO_NEED_FEEDBACK),
    /** HR submits a postponement bill: the employee must answer. */
    HR_SUBMIT_POSTPONE_BILL(PostponeAskResultEnum.PENDING_FEEDBACK);

    private final PostponeAskResultEnum postponeAskResult;

    PostponeAskResultUpdateSourceEnum(PostponeAskResultEnum postponeAskResult) {
        this.postponeAskResult = postponeAskResult;
    }

    public PostponeAskResultEnum getPostponeAskResult() {
        return postponeAskResult;
    }
}
