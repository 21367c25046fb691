// Stand-in for the platform class kd.bos.login.utils.DateUtils: date formatting and same-day test.
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static String formatDate(Object date, String pattern) {
        if (!(date instanceof Date)) {
            return date == null ? null : String.valueOf(date);
        }
        return new SimpleDateFormat(pattern).format((Date) date);
    }

    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        return org.apache.commons.lang3.time.DateUtils.isSameDay(a, b);
    }
}
