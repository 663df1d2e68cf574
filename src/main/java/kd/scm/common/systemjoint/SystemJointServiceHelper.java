/*
 * Picks a joint-system service by type code and forwards standard or integration-cloud calls to
 * it. The factory builds a new service on each call: eas gives the EAS service, self the Cosmic
 * service, xkcloud the XK service, and any other code null. With null, the execute methods return
 * null without calling anything.
 */
package kd.scm.common.systemjoint;

import java.util.Collection;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SystemJointServiceHelper {

    public static ISystemJointService getSystemJointServiceFactory(String jointSystemType) {
        ISystemJointService systemJointService = null;
        // A null type makes the string switch throw a NullPointerException, so callers must pass a
        // code.
        switch (jointSystemType) {
            case SystemJointConstant.JOINTSYSTEMTYPEEAS:
                systemJointService = new EASSystemJointService();
                break;
            case SystemJointConstant.JOINTSYSTEMTYPESELF:
                systemJointService = new CosmicCloudSystemJointService();
                break;
            case SystemJointConstant.JOINTSYSTEMTYPEXKCLOUD:
                systemJointService = new XKSystemJointService();
                break;
            default:
                break;
        }
        return systemJointService;
    }

    /**
     * Only the Cosmic service overrides the standard call; eas or xkcloud reach the throwing
     * interface default.
     */
    public static Object executeStdMService(String jointSystemType, String cloudId, String appId, String serviceName, String methodName, Object... params) {
        ISystemJointService systemJointService = SystemJointServiceHelper.getSystemJointServiceFactory(jointSystemType);
        return systemJointService != null ? systemJointService.executeStdMServiceSend(cloudId, appId, serviceName, methodName, params) : null;
    }

    /**
     * Only the EAS service overrides this integration-cloud call; for self or xkcloud the
     * interface default throws a KDException.
     */
    public static Object executeISCMService(String jointSystemType, String cloudId, String appId, String serviceName, String methodName
            , String connectNumber, String iscSourceNumber, Map<String, Object> customMap, String proxyUser) {
        ISystemJointService systemJointService = SystemJointServiceHelper.getSystemJointServiceFactory(jointSystemType);
        return systemJointService != null ? systemJointService.executeISCMServiceSend(cloudId, appId, serviceName, methodName
                , connectNumber, iscSourceNumber, customMap, proxyUser) : null;
    }

    /**
     * Queries the business type of the given bills by id; try-with-resources closes the data set
     * without it being read.
     */
    public static boolean verifyCallJointService(String entityNumber, Collection<Long> billIds) {
        String businesstype = "businesstype";
        QFilter qFilter = new QFilter("id", QCP.in, billIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("verifyCallJointService", entityNumber, businesstype, new QFilter[]{qFilter}, "id")) {
            // 查询结果暂不参与判定，始终返回false
        }

        return false;
    }

    public static boolean verifyCallJointService(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return false;
        }

        return false;

    }
}
