// Stand-in for the platform class kd.hr.hbp.common.util.HRImageUrlUtil: turns a stored image path into a full URL.
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

public final class HRImageUrlUtil {

    private static final String BASE_URL = "http://localhost/image/";

    private HRImageUrlUtil() {
    }

    /** A blank path or one that is already a URL is given back as it is; otherwise the image server base is put in front. */
    public static String getImageFullUrl(String path) {
        if (StringUtils.isBlank(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return BASE_URL + StringUtils.removeStart(path, "/");
    }
}
