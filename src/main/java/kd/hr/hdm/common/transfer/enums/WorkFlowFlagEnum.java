package kd.hr.hdm.common.transfer.enums;

/**
 * Workflow flag of a transfer bill ({@code workflowflag}).
 */
public enum WorkFlowFlagEnum {
    INIT("0");

    private final String flag;

    WorkFlowFlagEnum(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }
}
