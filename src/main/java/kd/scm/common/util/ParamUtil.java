package kd.scm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads application parameters of the current org.
 */
public class ParamUtil {

    /**
     * @param appId application id, e.g. "eae607fb000143ac"
     * @param key parameter name
     * @return the parameter value, or null when it is not set
     */
    public static Object getParamObj(String appId, String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(appId);
        // The org comes from the current request context, so the same key can give different
        // values in different orgs.
        appParam.setOrgId(RequestContext.get().getOrgId());
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    /**
     * A system control parameter of the app as text, or null when it is not set.
     */
    public static String getSysCtrlParam(String appId, String key) {
        Object value = getParamObj(appId, key);
        return value == null ? null : value.toString();
    }

    /**
     * A bill parameter, kept under the bill's form id (the entity number) for the current org;
     * null when it is not set.
     */
    public static Object getBillParam(String entityNumber, String key) {
        // Bill parameters are read with the entity number in the place of the app id.
        return getParamObj(entityNumber, key);
    }

    /**
     * A boolean app parameter; false when it is not set.
     */
    public static Boolean getBooleanParam(String appId, String key) {
        Object value = getParamObj(appId, key);
        // Only the text "true", in any case, gives true. Any other value gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
