// Stand-in for the platform class kd.hr.hbp.common.util.HRDynamicObjectUtils: copies property values between DynamicObjects.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /** Copies every value of source into target (nested objects and collections as deep copies). */
    public static void copy(DynamicObject source, DynamicObject target) {
        if (source == null || target == null) {
            return;
        }
        target.getValues().putAll(DynamicObject.copy(source).getValues());
    }
}
