// Stand-in for the platform class kd.hr.hbp.common.util.DateUtils: date to text and back with a pattern.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return HRDateTimeUtils.parseDate(text, pattern);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable date: " + text, e);
        }
    }

    public static String dateToString(Date date, String pattern) {
        return HRDateTimeUtils.format(date, pattern);
    }
}
