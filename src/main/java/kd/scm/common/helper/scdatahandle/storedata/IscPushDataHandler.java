/*
 * Pushes data through the integration service's callService under the current user's name,
 * addressed by the integration link number, a facade:method target and the parameter map. Only
 * EASParamArgs and its subclasses are accepted. A Map answer with a non-null exception entry
 * becomes a push error; otherwise its result entry is returned.
 */
package kd.scm.common.helper.scdatahandle.storedata;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.helper.scdatahandle.args.EASParamArgs;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleArgs;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleException;

/**
 * EAS、星空渠道发送：经集成服务（isc/iscb ISCDataCopyService）按集成连接调用ERP的facade方法（facade:method）或接口方法
 */
public class IscPushDataHandler extends AbstractPushDataHandler {

    @Override
    protected Object push(ScDataHandleArgs scDataHandleArgs) {
        String facade;
        String method;
        // XkParamArgs extends EASParamArgs
        if (scDataHandleArgs instanceof EASParamArgs) {
            facade = ((EASParamArgs) scDataHandleArgs).getFacade();
            method = ((EASParamArgs) scDataHandleArgs).getMethod();
        } else {
            // The cause is null, and exec rethrows this exception unchanged because it is already
            // an ScDataHandleException.
            throw new ScDataHandleException("SC_DATA_ARGS_ERROR", "集成服务不支持的参数类型：" + scDataHandleArgs.getClass().getName(), null);
        }
        // Example: facade "F" and method "m" give "F:m"; a null or empty facade gives just "m".
        String target = facade == null || facade.isEmpty() ? method : facade + ":" + method;
        Object answer = DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "callService",
                scDataHandleArgs.getIscDataLinkNumber(), target, scDataHandleArgs.getParamMap(), RequestContext.get().getUserName());
        if (answer instanceof Map) {
            Object exception = ((Map<?, ?>) answer).get("exception");
            if (exception != null) {
                throw new ScDataHandleException("SC_DATA_PUSH_ERROR", target + "：" + exception, null);
            }
            // A Map without a result entry gives null, which exec stores as a null message.
            return ((Map<?, ?>) answer).get("result");
        }
        // Answers that are not a Map pass through unchanged.
        return answer;
    }
}
