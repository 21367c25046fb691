package kd.hr.hdm.common.transfer.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Position mode of the transfer target ({@code postpattern}).
 */
public enum TransferPostpatternEnum {
    STD_POSITION("0", "标准岗位"),
    POSITION("1", "岗位"),
    JOB("2", "职位");

    private final String code;
    private final String name;

    TransferPostpatternEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The mode of a stored code, or null for an unknown code. */
    public static TransferPostpatternEnum getEnumByCode(String code) {
        for (TransferPostpatternEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public String getName() {
        return ResManager.loadKDString(name, "TransferPostpatternEnum_" + code, "hr-hdm-common");
    }
}
