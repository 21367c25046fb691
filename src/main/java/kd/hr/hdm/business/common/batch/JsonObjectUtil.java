/*
 * Fastjson helpers for batch import data. genJSONObject builds an import reference object. The
 * three BiFunctions read a field that may hold either a bare value or a nested object, and return
 * 0L or "" when the field is absent.
 */
package kd.hr.hdm.business.common.batch;

import com.alibaba.fastjson.JSONObject;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Json工具类
 */
public class JsonObjectUtil {

    private static final String IMPORTPROP = "importprop";

    /**
     * 根据id生成jsonObject，importprop固定为id；id为0L时不写入id
     */
    public static Function<Long, JSONObject> genJSONObject = key -> {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(IMPORTPROP, "id");
        // A key of 0 yields only {"importprop":"id"}. Any other key, null included, is written
        // under "id".
        if(key != null && 0L == key.longValue()){
            return jsonObject;
        }
        jsonObject.put("id", key);
        return jsonObject;
    };

    public static BiFunction<JSONObject, String, Long> jsonObject2Long = (source, field) -> {
        if(source.get(field) == null) {
            return 0L;
        }
        Object o = source.get(field);
        // A Long stored directly is returned as is. Any other non-null value must be a JSONObject
        // for the cast below.
        if(o instanceof Long){
            return source.getLong(field);
        }
        JSONObject targetObject = (JSONObject) source.get(field);
        // The nested "id" must itself be stored as a Long for this cast.
        return (Long) targetObject.get("id");
    };

    public static BiFunction<JSONObject, String, Long> jsonObject2BoidLong = (source, field) -> {
        if(source.get(field) == null) {
            return 0L;
        }
        Object o = source.get(field);
        if(o instanceof Long){
            return source.getLong(field);
        }
        JSONObject targetObject = (JSONObject) source.get(field);
        // Same shape as jsonObject2Long, but the nested value is read from "boid" instead of "id".
        return (Long) targetObject.get("boid");
    };

    public static BiFunction<JSONObject, String, String> jsonObject2String = (source, field) -> {
        if(source.get(field) == null) {
            return "";
        }
        Object o = source.get(field);
        // A plain String is returned directly. Otherwise the nested object's "id" is returned as a
        // string.
        if(o instanceof String){
            return source.getString(field);
        }
        JSONObject targetObject = (JSONObject) source.get(field);
        return targetObject.getString("id");
    };
}
