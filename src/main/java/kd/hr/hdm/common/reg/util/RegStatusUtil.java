package kd.hr.hdm.common.reg.util;

import kd.hr.hdm.common.reg.enums.RegBusinessStatusEnum;

/**
 * Helpers of the employee regularisation status.
 */
public final class RegStatusUtil {

    private RegStatusUtil() {
    }

    /** Display name of a regstatus code, or "" for an unknown code. */
    public static String getRegStatusDesc(String regStatus) {
        for (RegBusinessStatusEnum status : RegBusinessStatusEnum.values()) {
            if (status.getCode().equals(regStatus)) {
                return status.getName();
            }
        }
        return "";
    }
}
