/*
 * Runs one push of collaboration data through a subclass's push method and records the outcome on
 * the caller's result object. exec calls push once. Any runtime failure marks the result
 * unsuccessful and leaves as an ScDataHandleException, so callers see one exception type. On
 * success it marks the result successful, stores the answer as text and logs the data service id.
 */
package kd.scm.common.helper.scdatahandle.storedata;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleArgs;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleException;

/**
 * 协同数据发送处理（渠道配置 pbd_scdataconfig.storeeclass 指定实现类）：发送失败抛出 ScDataHandleException，由渠道记录失败日志并按策略重试
 */
public abstract class AbstractPushDataHandler {

    /**
     * Built from getClass(), so log lines carry the concrete handler's name.
     */
    protected final Log log = LogFactory.getLog(getClass());

    public void exec(ScDataHandleResult scDataHandleResult, ScDataHandleArgs scDataHandleArgs) {
        Object answer;
        try {
            answer = push(scDataHandleArgs);
        } catch (ScDataHandleException e) {
            // The failure flag is set before rethrowing, so the result is already marked when the
            // caller catches.
            scDataHandleResult.setSuccess(Boolean.FALSE);
            throw e;
        } catch (RuntimeException e) {
            scDataHandleResult.setSuccess(Boolean.FALSE);
            throw new ScDataHandleException("SC_DATA_PUSH_ERROR", e.getClass().getName() + ":" + e.getMessage(), e);
        }
        scDataHandleResult.setSuccess(Boolean.TRUE);
        // A null or String answer is stored as it is; any other answer, such as a Map, is stored
        // as its JSON text.
        scDataHandleResult.setMessage(answer == null || answer instanceof String ? (String) answer : SerializationUtils.toJsonString(answer));
        log.info("协同数据发送完成，数据服务：{}", scDataHandleArgs.getDataServiceId());
    }

    /**
     * 发送一个请求，返回对方的应答
     */
    protected abstract Object push(ScDataHandleArgs scDataHandleArgs);
}
