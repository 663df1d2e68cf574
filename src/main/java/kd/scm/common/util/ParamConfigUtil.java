/*
 * Reads a boolean setting from pbd_paramconfig by its key, querying on every call. It yields false
 * when no row has that key or when the stored value is false.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数配置（pbd_paramconfig：参数标识 paramkey，参数值 paramvalue）
 */
public final class ParamConfigUtil {

    private static final String PBD_PARAMCONFIG = "pbd_paramconfig";

    private ParamConfigUtil() {
    }

    /**
     * 布尔型参数配置，未配置为false
     */
    public static Boolean getCacheBooleanParamConfig(String key) {
        DynamicObject config = QueryServiceHelper.queryOne(PBD_PARAMCONFIG, "paramvalue",
                new QFilter[] {new QFilter("paramkey", "=", key)});
        return config != null && config.getBoolean("paramvalue");
    }
}
