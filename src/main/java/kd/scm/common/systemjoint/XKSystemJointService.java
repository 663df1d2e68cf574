/*
 * Calls an integration-cloud custom API by its number with a custom map and proxy user, and
 * returns the reply as received. A Map reply with a non-null "exception" entry raises a
 * SystemJointException inside the try. Being a RuntimeException, it is caught below, recorded as
 * warning data and rethrown as a KDException under the SYSTEMJOINTEXCEPTION code, its message
 * prefixed with the exception class name. Any other Throwable is recorded and swallowed, leaving
 * the empty-string result.
 */
package kd.scm.common.systemjoint;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;

public final class XKSystemJointService implements ISystemJointService {
    private static final Log log = LogFactory.getLog(XKSystemJointService.class);

    @Override
    public Object executeISCCustomApiMServiceSend(String cloudId, String appId, String serviceName, String methodName
            , String customApiNumber, Map<String, Object> customMap, String proxyUser) throws SystemJointException {
        Object resultData = "";
        if (log.isInfoEnabled()) {
            log.info("cloudId:{},appId:{},serviceName:{},methodName:{},customApiNumber:{},customMap:{},proxyUser:{}",
                    cloudId, appId, serviceName, methodName, customApiNumber, SerializationUtils.toJsonString(customMap), proxyUser);
        }
        try {
            resultData = DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, customApiNumber, customMap, proxyUser);
            // Unlike the EAS service, this does not unwrap the "result" entry, so callers get the
            // whole map.
            if (resultData instanceof Map) {
                Object exception = ((Map) resultData).get("exception");
                if (exception != null)
                {
                    throw new SystemJointException(exception.toString());
                }
            }
        } catch (RuntimeException e) {
            SRMStoreExceptionTraceHelper.saveWarnData(e);
            String message = e.getClass().getName() + ":" + e.getMessage();
            throw new KDException(new ErrorCode(SystemJointConstant.SYSTEMJOINTEXCEPTION, message));
        } catch (Throwable e) {
            SRMStoreExceptionTraceHelper.saveExceptionData(e);
        } finally {
            log.debug("调用苍穹集成云微服务服务结束。");
        }
        return resultData;
    }

}
