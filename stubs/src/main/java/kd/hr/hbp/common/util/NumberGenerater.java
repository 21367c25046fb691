// Stand-in for the platform class kd.hr.hbp.common.util.NumberGenerater: generates unique running numbers.
package kd.hr.hbp.common.util;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public final class NumberGenerater {

    private static final NumberGenerater INSTANCE = new NumberGenerater();

    private final AtomicLong sequence = new AtomicLong();

    private NumberGenerater() {
    }

    public static NumberGenerater getInstance() {
        return INSTANCE;
    }

    /** prefix + yyyyMMdd of the date + a six-digit running number. */
    public String generaterNextNumber(Date date, String prefix) {
        return (prefix == null ? "" : prefix) + HRDateTimeUtils.format(date, "yyyyMMdd")
                + String.format("%06d", sequence.incrementAndGet());
    }
}
