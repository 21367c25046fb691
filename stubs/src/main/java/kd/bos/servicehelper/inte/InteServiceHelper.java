// Stand-in for the platform class kd.bos.servicehelper.inte.InteServiceHelper: a user's date and time formats (fixed defaults).
package kd.bos.servicehelper.inte;

import java.util.HashMap;
import java.util.Map;

public class InteServiceHelper {
    public static String getDateFormat(Long userId) {
        return "yyyy-MM-dd";
    }

    public static Map<String, String> getTimeFormat(Long userId) {
        Map<String, String> format = new HashMap<>();
        format.put("timeFormat", "HH:mm:ss");
        return format;
    }
}
