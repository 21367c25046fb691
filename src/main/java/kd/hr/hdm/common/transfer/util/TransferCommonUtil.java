package kd.hr.hdm.common.transfer.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import com.alibaba.fastjson.util.TypeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

import kd.bos.form.IFormView;

/**
 * Date, text and view helpers of the transfer pages.
 */
public final class TransferCommonUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** The next value of a numeric counter text: "0" gives "1"; null or non-numeric text gives "1". */
    public static final Function<String, String> STRINGADDONE =
            text -> String.valueOf(NumberUtils.toInt(StringUtils.trim(text), 0) + 1);

    /** The day of a date as "yyyy-MM-dd"; "" for null. */
    public static final Function<Date, String> formatDate =
            date -> date == null ? "" : DateFormatUtils.format(date, DATE_PATTERN);

    /** A date to the second as "yyyy-MM-dd HH:mm:ss"; "" for null. */
    public static final Function<Date, String> formatStandardDate =
            date -> date == null ? "" : DateFormatUtils.format(date, DATE_TIME_PATTERN);

    /** A date text read as fastjson's getDate reads it (as the import's checks do); null for blank or unreadable text. */
    public static final Function<String, Date> string2Date = text -> {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return TypeUtils.castToDate(text);
        } catch (RuntimeException e) {
            return null;
        }
    };

    /** Today at 00:00:00. */
    public static final Supplier<Date> GETZEROCLOCK = () -> DateUtils.truncate(new Date(), Calendar.DATE);

    /** The day before a date, same time of day; null for null. */
    public static final Function<Date, Date> GETYESTERDAY = date -> date == null ? null : DateUtils.addDays(date, -1);

    private TransferCommonUtil() {
    }

    /** True when the view was opened from a workflow task, which passes its process instance. */
    public static boolean isAuditView(IFormView view) {
        if (view == null || view.getFormShowParameter() == null) {
            return false;
        }
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        return customParams != null && customParams.get("processInstanceId") != null;
    }
}
