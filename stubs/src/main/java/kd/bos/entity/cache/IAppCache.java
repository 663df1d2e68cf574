// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.cache;

/** An application's shared cache. */
public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    /** Keeps the value for the given number of seconds. */
    void put(String key, Object value, int timeoutSeconds);

    void remove(String key);

    void clear();
}
