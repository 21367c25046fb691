// Stand-in for the platform class kd.hr.hpfs.common.utils.ObjectUtils: null-safe emptiness check.
package kd.hr.hpfs.common.utils;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null, an empty string, collection, map or array. */
    public static boolean isEmpty(Object o) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(o);
    }
}
