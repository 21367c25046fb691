package kd.hr.hdm.common.transfer.util;

import kd.hr.hdm.common.transfer.enums.TransferOriginatorEnum;

/**
 * Judgements about which side of a transfer is acting.
 */
public final class TransferJudgementUtil {

    private TransferJudgementUtil() {
    }

    /** True when the side of the menu ("out" or "in") raised the bill. */
    public static boolean isOrginator(String menuFlag, String originator) {
        if ("out".equals(menuFlag)) {
            return TransferOriginatorEnum.OUT.getOriginator().equals(originator);
        }
        if ("in".equals(menuFlag)) {
            return TransferOriginatorEnum.IN.getOriginator().equals(originator);
        }
        return false;
    }
}
