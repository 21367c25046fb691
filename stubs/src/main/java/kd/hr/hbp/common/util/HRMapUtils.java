// Stand-in for the platform class kd.hr.hbp.common.util.HRMapUtils: null-safe map checks.
package kd.hr.hbp.common.util;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public final class HRMapUtils {

    private HRMapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return MapUtils.isEmpty(map);
    }
}
