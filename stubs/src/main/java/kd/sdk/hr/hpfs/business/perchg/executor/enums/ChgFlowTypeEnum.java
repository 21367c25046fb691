// Stand-in for the platform class kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum: the flow types of a person-change record.
package kd.sdk.hr.hpfs.business.perchg.executor.enums;

public enum ChgFlowTypeEnum {
    FLOW_UNRELATED("0");

    private final String flowType;

    ChgFlowTypeEnum(String flowType) {
        this.flowType = flowType;
    }

    public String getFlowType() {
        return flowType;
    }
}
