/*
 * Pushes data by calling a business microservice of another app on the same platform, with the
 * cloud, app, service, method and parameter map taken from the arguments.
 */
package kd.scm.common.helper.scdatahandle.storedata;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleArgs;

/**
 * 同平台渠道发送：调用平台内其他应用的微服务，参数为 paramMap
 */
public class CosmicPushDataHandler extends AbstractPushDataHandler {

    @Override
    protected Object push(ScDataHandleArgs scDataHandleArgs) {
        // Any other argument type throws ClassCastException here, which exec wraps as
        // SC_DATA_PUSH_ERROR.
        CosmicParamArgs args = (CosmicParamArgs) scDataHandleArgs;
        return DispatchServiceHelper.invokeBizService(args.getCloudId(), args.getAppId(), args.getServiceName(),
                args.getMethodName(), args.getParamMap());
    }
}
