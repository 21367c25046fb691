// Stand-in for the platform class kd.hr.hbp.common.util.HRDateTimeUtils: date arithmetic, calendar-day comparison, formatting and parsing.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    public static Date addDay(Date date, long days) {
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.addDays(date, (int) days);
    }

    /** True when a falls on an earlier calendar day than b. */
    public static boolean dayBefore(Date a, Date b) {
        return a != null && b != null && compareDay(a, b) < 0;
    }

    /** True when a falls on a later calendar day than b. */
    public static boolean dayAfter(Date a, Date b) {
        return a != null && b != null && compareDay(a, b) > 0;
    }

    /** True when a and b fall on the same calendar day (both null counts as equal). */
    public static boolean dayEquals(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compareDay(a, b) == 0;
    }

    private static int compareDay(Date a, Date b) {
        return org.apache.commons.lang3.time.DateUtils.truncatedCompareTo(a, b, Calendar.DATE);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : DateFormatUtils.format(date, pattern);
    }

    /** Formats as yyyy-MM-dd when no pattern is given. */
    public static String formatDate(Date date, String pattern) {
        return format(date, pattern == null ? DatePattern.YYYY_MM_DD : pattern);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return StringUtils.isBlank(text) ? null
                : org.apache.commons.lang3.time.DateUtils.parseDateStrictly(text.trim(), pattern);
    }

    public static Date localDate2Date(LocalDate localDate) {
        return localDate == null ? null : Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Difference end - start in the given unit: "y" years, "M" months, "d" calendar days, "h" hours, "m" minutes,
     * "s" seconds.
     */
    public static long dateDiff(String unit, Date start, Date end) {
        switch (unit) {
            case "y":
                return ChronoUnit.YEARS.between(toLocalDate(start), toLocalDate(end));
            case "M":
                return ChronoUnit.MONTHS.between(toLocalDate(start), toLocalDate(end));
            case "d":
                return ChronoUnit.DAYS.between(toLocalDate(start), toLocalDate(end));
            case "h":
                return (end.getTime() - start.getTime()) / 3_600_000L;
            case "m":
                return (end.getTime() - start.getTime()) / 60_000L;
            case "s":
                return (end.getTime() - start.getTime()) / 1_000L;
            default:
                throw new IllegalArgumentException("Unknown date unit: " + unit);
        }
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
