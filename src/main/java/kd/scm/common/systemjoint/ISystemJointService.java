/*
 * Declares the three call styles a joint-system service can offer: a standard microservice call,
 * an integration-cloud call with connection and source, and an integration-cloud custom API call.
 * Each default implementation throws a KDException with an empty error code and a localized
 * not-implemented message. An implementation therefore overrides only the styles it supports.
 */
package kd.scm.common.systemjoint;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public interface ISystemJointService {
    default Object executeStdMServiceSend(String cloudId, String appId, String serviceName, String methodName, Object... params) throws SystemJointException {
        throw new KDException(new ErrorCode("", getCalDefaultMethodException("executeStdMServiceSend")));
    }

    default Object executeISCMServiceSend(String cloudId, String appId, String serviceName, String methodName
            , String connectNumber, String iscSourceFullName, Map<String, Object> customMap, String proxyUser) throws SystemJointException {
        throw new KDException(new ErrorCode("", getCalDefaultMethodException("executeISCMServiceSend")));
    }

    default Object executeISCCustomApiMServiceSend(String cloudId, String appId, String serviceName, String methodName
            , String customApiNumber, Map<String, Object> customMap, String proxyUser) throws SystemJointException {
        throw new KDException(new ErrorCode("", getCalDefaultMethodException("executeISCCustomApiMServiceSend")));
    }

    /**
     * Builds the localized text by putting the method name in front of the fixed message.
     */
    static String getCalDefaultMethodException(String methodName) {
        return ResManager.loadKDString(methodName + "尚未实现，无法调用默认实现。",
                "", "");
    }
}
