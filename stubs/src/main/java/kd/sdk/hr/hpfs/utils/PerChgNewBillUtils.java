// Stand-in for the platform class kd.sdk.hr.hpfs.utils.PerChgNewBillUtils: no template entry fields are configured, so the bill is left as it is.
package kd.sdk.hr.hpfs.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class PerChgNewBillUtils {

    public static void setEntryAndBillFields(DynamicObject bill) {
    }

    public static void setEntryFields(DynamicObject bill) {
    }
}
