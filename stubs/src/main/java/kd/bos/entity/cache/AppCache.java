// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Application caches by region: plain maps in this JVM. */
public class AppCache {
    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new MapCache());
    }

    private static final class MapCache implements IAppCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();
        private final Map<String, Long> expiries = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key, Class<T> type) {
            Long expiry = expiries.get(key);
            if (expiry != null && expiry < System.currentTimeMillis()) {
                remove(key);
            }
            Object v = values.get(key);
            return type == null || type.isInstance(v) ? (T) v : null;
        }

        @Override
        public void put(String key, Object value) {
            values.put(key, value);
            expiries.remove(key);
        }

        @Override
        public void put(String key, Object value, int timeoutSeconds) {
            values.put(key, value);
            expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
            expiries.remove(key);
        }

        @Override
        public void clear() {
            values.clear();
            expiries.clear();
        }
    }
}
