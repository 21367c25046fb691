// Stand-in for the platform class kd.bos.login.utils.DateUtils: date formatting and same-day test.
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        return org.apache.commons.lang3.time.DateUtils.isSameDay(a, b);
    }
}
