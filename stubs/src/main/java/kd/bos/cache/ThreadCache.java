// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/** A cache that lives as long as the current thread (the host clears it per request). */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static boolean exists(String key) {
        return CACHE.get().containsKey(key);
    }

    public static Object get(String key) {
        return CACHE.get().get(key);
    }

    /**
     * Nothing in this stub clears the map, unlike the host, which clears it per request.
     */
    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }
}
