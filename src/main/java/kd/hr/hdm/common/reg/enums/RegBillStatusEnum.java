package kd.hr.hdm.common.reg.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Bill status of a regularisation bill ({@code billstatus}).
 */
public enum RegBillStatusEnum {
    TEMPSTORAGE("A", "暂存"),
    ALREADYSUBMIT("B", "已提交"),
    APPROVEPASSED("C", "审批通过"),
    APPROVING("D", "审批中"),
    APPROVEREJECTED("E", "审批不通过"),
    ABANDONED("F", "已废弃"),
    WAITRESUBMIT("G", "待重新提交"),
    /** Shown instead of B/D while the employee has not answered a postponement. */
    PENDING_PERSONNEL_CONFIRM("H", "待人员确认");

    private final String code;
    private final String name;

    RegBillStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** Label of a status code, or the code itself when it is unknown. */
    public static String getName(String code) {
        for (RegBillStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return ResManager.loadKDString(status.name, "RegBillStatusEnum_" + status.code, "hr-hdm-common");
            }
        }
        return code;
    }
}
