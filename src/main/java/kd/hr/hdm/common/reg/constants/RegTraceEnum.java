package kd.hr.hdm.common.reg.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * Types of regularisation trace records ({@code hdm_regtrace.type}) and their display text.
 */
public enum RegTraceEnum {
    SUBMIT("1030", "提交了转正申请"),
    POSTPONE("1060", "延长了试用期"),
    REGULAR("1070", "已转正"),
    TERMINATE("1080", "终止了转正流程"),
    QUIT("2010", "已离职");

    private final String code;
    private final String value;

    RegTraceEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    /** Display text of a trace type, or "" for an unknown type. */
    public static String getValueByCode(String code) {
        for (RegTraceEnum trace : values()) {
            if (trace.code.equals(code)) {
                return ResManager.loadKDString(trace.value, "RegTraceEnum_" + trace.code, "hr-hdm-common");
            }
        }
        return "";
    }
}
