package kd.hr.hdm.common.parttime.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Position mode of a part-time appointment ({@code apositiontype}).
 */
public enum PosTypeEnum {
    STD_POS("0", "标准岗位", "PosTypeEnum_0"),
    POS("1", "岗位", "PosTypeEnum_1"),
    JOB("2", "职位", "PosTypeEnum_2");

    private final String code;
    private final String name;
    private final String resKey;

    PosTypeEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "hr-hdm-common");
    }

    /** Label of a stored code, or null for an unknown code. */
    public static String getName(String code) {
        for (PosTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value.getName();
            }
        }
        return null;
    }
}
