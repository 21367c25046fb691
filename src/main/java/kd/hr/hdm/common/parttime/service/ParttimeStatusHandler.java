package kd.hr.hdm.common.parttime.service;

import kd.bos.dataentity.resource.ResManager;

/**
 * Bill status codes of part-time bills and their display labels.
 */
public enum ParttimeStatusHandler {
    A("暂存"),
    B("已提交"),
    C("审批通过"),
    D("审批中"),
    E("审批不通过"),
    F("已废弃"),
    G("待重新提交");

    private final String label;

    ParttimeStatusHandler(String label) {
        this.label = label;
    }

    /** The handler of a bill status code, or null for an unknown code. */
    public static ParttimeStatusHandler getInstance(String billStatus) {
        for (ParttimeStatusHandler value : values()) {
            if (value.name().equals(billStatus)) {
                return value;
            }
        }
        return null;
    }

    public String localString() {
        return ResManager.loadKDString(label, "ParttimeStatusHandler_" + name(), "hr-hdm-common");
    }
}
