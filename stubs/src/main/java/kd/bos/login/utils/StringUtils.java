// Stand-in for the platform class kd.bos.login.utils.StringUtils: null-safe string checks.
package kd.bos.login.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
