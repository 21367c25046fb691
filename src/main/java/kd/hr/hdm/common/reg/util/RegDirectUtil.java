package kd.hr.hdm.common.reg.util;

import kd.hr.hdm.common.reg.enums.RegDateUnitEnum;

/**
 * Display helpers of regularisation data.
 */
public final class RegDirectUtil {

    private RegDirectUtil() {
    }

    /** Display name of a probation unit code, or "" for an unknown code. */
    public static String getProbationUnit(String unitCode) {
        return RegDateUnitEnum.getName(unitCode);
    }
}
