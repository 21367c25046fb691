// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: gives the default text, filled with its arguments when given.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            // "{0}"-style texts are filled by MessageFormat, "%s"-style texts by String.format
            return text.matches("(?s).*\\{\\d.*") ? MessageFormat.format(text, args)
                    : String.format(java.util.Locale.ROOT, text, args);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
