/*
 * Builds cache keys by joining a fixed prefix, the app id and a key with underscores.
 */
package kd.scm.common.helper.scdatahandle.util;

/**
 * 协同数据处理缓存键
 */
public final class CacheKeyUtil {

    private static final String PREFIX = "scdatahandle";

    private CacheKeyUtil() {
    }

    /**
     * 例：makeCacheKey("pur", "eas") 得到 scdatahandle_pur_eas
     */
    public static String makeCacheKey(String appId, String key) {
        // Plain concatenation, so a null part shows up as the text null in the key.
        return PREFIX + "_" + appId + "_" + key;
    }
}
