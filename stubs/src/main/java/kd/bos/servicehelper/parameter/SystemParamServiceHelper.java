// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

/** Application parameters per app and org, kept in memory. */
public class SystemParamServiceHelper {
    private static final Map<String, Object> APP_PARAMS = new ConcurrentHashMap<>();

    public static Object loadAppParameterFromCache(AppParam appParam, String paramName) {
        return APP_PARAMS.get(key(appParam, paramName));
    }

    /** What the host's parameter form saves (examples and tests set values here); null removes the value. */
    public static void saveAppParameter(AppParam appParam, String paramName, Object value) {
        if (value == null) {
            APP_PARAMS.remove(key(appParam, paramName));
        } else {
            APP_PARAMS.put(key(appParam, paramName), value);
        }
    }

    private static String key(AppParam appParam, String paramName) {
        return appParam.getAppId() + "/" + appParam.getOrgId() + "/" + paramName;
    }
}
