/*
 * Each status pairs a stored code with a Chinese default label; getName looks up a translation
 * under the key RegBusinessStatusEnum_ plus the code and falls back on that label.
 */
package kd.hr.hdm.common.reg.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Regularisation status of an employee ({@code regstatus}).
 */
public enum RegBusinessStatusEnum {
    /**
     * RegStatusUtil maps a regstatus code to its label through these constants and gives "" for
     * any other code.
     */
    WAIT_REG("1010", "待转正"),
    REGING("1020", "转正中"),
    REG_PENDINGTOBEVALID("1030", "待生效"),
    ALREADY_REGED("1040", "已转正"),
    REJECT_REG("1050", "转正不通过");

    private final String code;
    private final String name;

    RegBusinessStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "RegBusinessStatusEnum_" + code, "hr-hdm-common");
    }
}
