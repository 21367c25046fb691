// Stand-in for the platform class kd.hr.hbp.common.util.DatePattern: date format patterns.
package kd.hr.hbp.common.util;

public final class DatePattern {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    private DatePattern() {
    }
}
