// Stand-in for the platform class kd.bos.cache.redis.RedisSessionlessCache: a String cache held in a map (the timeout is ignored).
package kd.bos.cache.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class RedisSessionlessCache {
    private final Map<String, String> map = new ConcurrentHashMap<>();

    public RedisSessionlessCache(String region) {
    }

    public String get(String key) {
        return map.get(key);
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
