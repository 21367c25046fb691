// Stand-in for the platform class kd.hr.hbp.common.util.HRDyObjectPropUtil: reads a DynamicObject's id.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {

    private HRDyObjectPropUtil() {
    }

    /** The object's id, or null for a null object or an object without id. */
    public static Long getId(DynamicObject obj) {
        if (obj == null || obj.get("id") == null) {
            return null;
        }
        return obj.getLong("id");
    }
}
