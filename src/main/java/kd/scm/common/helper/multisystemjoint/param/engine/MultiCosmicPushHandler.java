/*
 * Runs a standard platform microservice call inside a required transaction, using the cloud, app,
 * service and method names from ScMultiCosmicStdParamArgs. The parameter type decides how the
 * parameter map is passed. PARAMLIST spreads the map's values as positional arguments, and
 * GATHERMAP, also the default when no type is set, passes the whole map as one argument. On
 * return, the JSON form of the response is written to the result as its message, and the result is
 * marked successful.
 */
package kd.scm.common.helper.multisystemjoint.param.engine;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.systemjoint.SystemJointServiceHelper;

/**
 * @Title MultiCosmicPushHandler
 * @Description
 * 采购云与云之间服务执行器
 */
public class MultiCosmicPushHandler extends AbstractMultiPushHandler {
    @Override
    protected final void doExecute(MultiDataHandleResult scDataHandleResult, ScMultiParamArgs multiParamArgs) {
        // Arguments of any other type are only logged, with no exception and no change to the
        // result.
        if (multiParamArgs instanceof ScMultiCosmicStdParamArgs) {
            ScMultiCosmicStdParamArgs multiCosmicStdParamArgs = (ScMultiCosmicStdParamArgs) multiParamArgs;
            // The transaction handle is closed by try-with-resources however the block exits.
            try (TXHandle t = TX.required()) {
                Object object = null;
                MServiceParamType mServiceParamType = multiCosmicStdParamArgs.getParamType();
                // A missing type falls back to passing the whole map as a single argument.
                if (mServiceParamType == null) {
                    mServiceParamType = MServiceParamType.GATHERMAP;
                }
                Map<String, Object> paramMap = multiCosmicStdParamArgs.getParamMap();
                // Sized to the map, but only the PARAMLIST branch fills it.
                Object[] objParams = new Object[paramMap.size()];
                //添加服务参数值
                if (Objects.equals(MServiceParamType.PARAMLIST.getValue(), mServiceParamType.getValue())) {
                    // Values go in the map's iteration order, so a map with entries a=1 and b=2
                    // yields a two-element array. The target method must expect its arguments in
                    // that same order.
                    int i = 0;
                    for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                        objParams[i++] = entry.getValue();
                    }
                    //调用服务
                    object = SystemJointServiceHelper.executeStdMService("self",
                            multiCosmicStdParamArgs.getCloudId(),
                            multiCosmicStdParamArgs.getAppId(),
                            multiCosmicStdParamArgs.getServiceName(),
                            multiCosmicStdParamArgs.getMethodName(),
                            objParams);

                } else if (Objects.equals(MServiceParamType.GATHERMAP.getValue(), mServiceParamType.getValue())) {
                    // Wraps the map in a one-element array, so the service receives exactly one
                    // argument.
                    object = SystemJointServiceHelper.executeStdMService("self",
                            multiCosmicStdParamArgs.getCloudId(),
                            multiCosmicStdParamArgs.getAppId(),
                            multiCosmicStdParamArgs.getServiceName(),
                            multiCosmicStdParamArgs.getMethodName(),
                            new Object[]{paramMap});
                }
                // If the type matches neither branch, object stays null, yet the result is still
                // marked successful with the JSON of null.
                scDataHandleResult.setMessage(SerializationUtils.toJsonString(object));
                scDataHandleResult.setSuccess(Boolean.TRUE);
                // executePush sets the finished time again afterwards, overwriting this value.
                scDataHandleResult.setFinishedTime(TimeServiceHelper.now());
            } finally {
                log.debug("MultiCosmicPushHandler execute done.");
            }
        } else {
            log.warn("scDataHandleArgs not instanceof CosmicParamArgs");
        }
    }

}
