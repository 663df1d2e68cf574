package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Whether an outside system's interface is configured: an enabled row of pbd_apiconfig with that
 * interface type.
 */
public class ApiConfigUtil {

    private static final String PBD_APICONFIG = "pbd_apiconfig";

    /** 发票云接口类型 */
    public static final String INVCLOUD = "INVCLOUD";

    /**
     * @return 是否配置了发票云接口
     */
    public static boolean hasInvCloudConfig() {
        return hasConfig(INVCLOUD);
    }

    /** EAS（B2B）接口类型 */
    public static final String EAS = "EAS";

    /** 同平台供应链接口类型 */
    public static final String CQSCM = "CQSCM";

    /**
     * @return 是否配置了EAS接口
     */
    public static boolean hasEASConfig() {
        return hasConfig(EAS);
    }

    /**
     * @return 是否配置了同平台供应链接口
     */
    public static boolean hasCQScmConfig() {
        return hasConfig(CQSCM);
    }

    /**
     * Counts as configured only when some row has this apitype and its enable flag is true. A
     * disabled row counts as not configured, and any number of enabled rows gives true.
     */
    private static boolean hasConfig(String apiType) {
        QFilter filter = new QFilter("apitype", "=", apiType).and(new QFilter("enable", "=", true));
        return QueryServiceHelper.exists(PBD_APICONFIG, new QFilter[] {filter});
    }
}
