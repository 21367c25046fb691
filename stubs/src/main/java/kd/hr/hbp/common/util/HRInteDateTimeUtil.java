// Stand-in for the platform class kd.hr.hbp.common.util.HRInteDateTimeUtil: formats an entity field's date for display.
package kd.hr.hbp.common.util;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public final class HRInteDateTimeUtil {

    private HRInteDateTimeUtil() {
    }

    /** A date with no time of day shows as yyyy-MM-dd, a date-time as yyyy-MM-dd HH:mm:ss; null gives null. */
    public static String formatDate(String entityName, String field, Date date) {
        if (date == null) {
            return null;
        }
        boolean dayOnly = DateUtils.truncate(date, java.util.Calendar.DATE).equals(date);
        return HRDateTimeUtils.format(date, dayOnly ? DatePattern.YYYY_MM_DD : "yyyy-MM-dd HH:mm:ss");
    }
}
