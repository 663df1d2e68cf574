/*
 * Calls an integration-cloud microservice with a connection number, source name, custom map and
 * proxy user, and unwraps its reply. A Map reply with a non-null "exception" entry becomes a
 * KDException; otherwise its non-null "result" entry is returned in place of the map. A reply
 * equal to the text "null" is also treated as an error. Runtime failures are recorded as warning
 * data and rethrown as a KDException with the SYSTEMJOINTEXCEPTION code and the original exception
 * as an argument. Any other Throwable is recorded and swallowed.
 */
package kd.scm.common.systemjoint;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;

public final class EASSystemJointService implements ISystemJointService {

    private static final Log log = LogFactory.getLog(EASSystemJointService.class);

    @Override
    public Object executeISCMServiceSend(String cloudId, String appId, String serviceName, String methodName
            , String connectNumber, String iscSourceFullName, Map<String, Object> customMap, String proxyUser) {
        if (log.isInfoEnabled()) {
            log.info("cloudId:{},appId:{},serviceName:{},methodName:{},connectNumber:{},iscSourceNumber:{},customMap:{},proxyUser:{}",
                    cloudId, appId, serviceName, methodName, connectNumber, iscSourceFullName, SerializationUtils.toJsonString(customMap), proxyUser);
        }
        // Stays an empty string when a non-runtime Throwable is swallowed below.
        Object resultData = "";
        try {
            resultData = DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, connectNumber, iscSourceFullName, customMap, proxyUser);
            if (resultData instanceof Map) {
                Object exception = ((Map) resultData).get("exception");
                if (exception != null) {
                    throw new KDException(new ErrorCode(SystemJointConstant.SYSTEMJOINTEXCEPTION, exception.toString()), exception.toString());
                } else {
                    Object result = ((Map) resultData).get("result");
                    if (result != null) {
                        // If "result" is missing or null, the whole map is returned as received.
                        resultData = result;
                    }
                }
            }else if ("null".equals(resultData)){
                throw new KDException(new ErrorCode(SystemJointConstant.SYSTEMJOINTEXCEPTION, ResManager.loadKDString("result is null","","")));
            }
        } catch (RuntimeException e) {
            SRMStoreExceptionTraceHelper.saveWarnData(e);
            String message = e.getClass().getName() + ":" + e.getMessage();
            // The message joins the exception class name and its message, e.g.
            // "java.lang.IllegalStateException:timeout".
            throw new KDException(new ErrorCode(SystemJointConstant.SYSTEMJOINTEXCEPTION, message), new Object[]{e});
        } catch (Throwable e) {
            SRMStoreExceptionTraceHelper.saveExceptionData(e);
        } finally {
            log.debug("调用苍穹集成云微服务服务结束。");
        }
        return resultData;
    }


}
