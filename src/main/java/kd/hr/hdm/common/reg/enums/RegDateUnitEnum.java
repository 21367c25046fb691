package kd.hr.hdm.common.reg.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Units of probation periods ({@code probationunit}, {@code probationunitex}, {@code postponeprobationunit}).
 */
public enum RegDateUnitEnum {
    DAY("day", "天"),
    WEEK("week", "周"),
    MONTH("month", "个月"),
    YEAR("year", "年");

    private final String code;
    private final String name;

    RegDateUnitEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** Display name of a unit code, or "" for an unknown code. */
    public static String getName(String code) {
        for (RegDateUnitEnum unit : values()) {
            if (unit.code.equals(code)) {
                return ResManager.loadKDString(unit.name, "RegDateUnitEnum_" + unit.code, "hr-hdm-common");
            }
        }
        return "";
    }
}
