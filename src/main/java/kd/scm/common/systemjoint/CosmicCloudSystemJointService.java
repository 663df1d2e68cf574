/*
 * Sends a call to a standard microservice through DispatchServiceHelper, naming the service and
 * method, and hands back its result. When info logging is on, each argument is serialized to JSON
 * for one log line. A runtime failure of the call is recorded as warning data and rethrown as a
 * KDException under the SYSTEMJOINTEXCEPTION code. Any other Throwable is recorded and swallowed.
 */
package kd.scm.common.systemjoint;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;

/**
 * 苍穹标准微服务调用类型
 */
public final class CosmicCloudSystemJointService implements ISystemJointService {

    private static final Log log = LogFactory.getLog(CosmicCloudSystemJointService.class);


    @Override
    public Object executeStdMServiceSend(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if (log.isInfoEnabled()) {
            StringBuilder paramString = new StringBuilder();
            // An argument that cannot be serialized is logged as a warning and left out of the
            // line, so a bad argument does not stop the call.
            for (Object param : params) {
                try {
                    paramString.append(SerializationUtils.toJsonString(param)).append(";");
                } catch (Throwable e) {
                    log.warn("throwable:message:{},exceptionType:{}", String.valueOf(e), e.getClass().getName());
                }
            }
            log.info("cloudId:{},appId:{},serviceName:{},methodName:{},paramString:{}", cloudId, appId, serviceName, methodName, paramString);
        }

        // Returned unchanged as an empty string when a non-runtime Throwable is swallowed below.
        Object resultData = "";
        try {
            resultData = DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
        } catch (RuntimeException e) {
            SRMStoreExceptionTraceHelper.saveWarnData(e);
            String message = e.getClass().getName() + ":" + e.getMessage();
            throw new KDException(new ErrorCode(SystemJointConstant.SYSTEMJOINTEXCEPTION, message));
        } catch (Throwable e) {
            SRMStoreExceptionTraceHelper.saveExceptionData(e);
        } finally {
            log.debug("调用苍穹标准微服务结束。");
        }
        return resultData;
    }
}
