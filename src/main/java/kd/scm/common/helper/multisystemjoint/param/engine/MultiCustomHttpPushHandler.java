/*
 * Sends a custom HTTP request through the integration sender inside a required transaction. It
 * passes the custom map, the request method and, when present, the link number as a "number"
 * entry. On success, the result gets the JSON of the response text and is marked successful. On a
 * RuntimeException, the result is filled with the error message and marked failed, the stack trace
 * is logged, and the error is rethrown as ScDataHandleException. Arguments of another type are
 * only logged.
 */
package kd.scm.common.helper.multisystemjoint.param.engine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCustomHttpParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleException;
import kd.scm.common.isc.util.IIscSend;
import kd.scm.common.isc.util.IerpIscK3CloudSend;
import kd.scm.common.util.ExceptionUtil;

/**
 * @Title MultiCustomHttpPushHandler
 */
public class MultiCustomHttpPushHandler extends AbstractMultiPushHandler{

    @Override
    protected final void doExecute(MultiDataHandleResult scDataHandleResult, ScMultiParamArgs multiParamArgs) {
        //execute http
        if (multiParamArgs instanceof ScMultiCustomHttpParamArgs) {
            ScMultiCustomHttpParamArgs multiCosmicStdParamArgs = (ScMultiCustomHttpParamArgs) multiParamArgs;
            try (TXHandle t = TX.required()) {
                // A new sender is created on every call, so no sender state is carried between
                // requests.
                IIscSend send = new IerpIscK3CloudSend();
                Map<String, Object> objectMap = new HashMap<>(1);
                String iscDataLinkNumber = multiCosmicStdParamArgs.getIscLinkNumber();
                // A null or empty link number leaves objectMap empty rather than adding an empty
                // "number".
                if (iscDataLinkNumber != null && !iscDataLinkNumber.isEmpty()) {
                    objectMap.put("number", iscDataLinkNumber);
                }
                String object = "";
                try {
                    // The third argument is passed as null. Only the custom map, method and link
                    // map come from the arguments.
                    object = send.doExec(multiCosmicStdParamArgs.getCustomMap(), multiCosmicStdParamArgs.getMethod(), null, objectMap);
                    // The response is already a String, so this stores it as a JSON string
                    // literal, quotes included.
                    scDataHandleResult.setMessage(SerializationUtils.toJsonString(object));
                    scDataHandleResult.setSuccess(Boolean.TRUE);
                    scDataHandleResult.setFinishedTime(TimeServiceHelper.now());
                } catch (RuntimeException e) {
                    // The result is filled before the rethrow, so callers that catch the exception
                    // still see the failure message, FALSE and the finished time.
                    scDataHandleResult.setMessage(e.getMessage());
                    scDataHandleResult.setSuccess(Boolean.FALSE);
                    scDataHandleResult.setFinishedTime(TimeServiceHelper.now());
                    log.warn(ExceptionUtil.getStackTrace(e));
                    throw new ScDataHandleException("", e.getMessage(), e);
                }
            } finally {
                log.debug("MultiCosmicPushHandler execute done.");
            }
        } else {
            // With the wrong argument type, nothing is sent and the result keeps whatever it
            // already held.
            log.warn("scDataHandleArgs not instanceof CosmicParamArgs");
        }
    }

}
