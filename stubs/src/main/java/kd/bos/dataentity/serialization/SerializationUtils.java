// Stand-in for the platform class kd.bos.dataentity.serialization.SerializationUtils: JSON text, and JSON in Base64.
package kd.bos.dataentity.serialization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static String serializeToBase64(Object obj) {
        return Base64.getEncoder().encodeToString(JSON.toJSONString(obj).getBytes(StandardCharsets.UTF_8));
    }
}
