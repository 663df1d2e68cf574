/*
 * Runs the same-platform channel: executeHandleData lets each plugin load related rows.
 * prepareAssembleHandleArgs then asks the plugins for "self" requests.
 */
package kd.scm.common.helper.scdatahandle.channel;

import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;

/**
 * 同平台渠道：插件加载关联单据后按同平台接口组装请求参数
 */
public class CosmicChannelService extends ScChannelHandleService {

    @Override
    protected void executeHandleData() {
        getPlugInProxy().fireAssembleRefHandleArgs(getHandleServiceConfigProxy());
    }

    @Override
    protected void prepareAssembleHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        // The rows loaded earlier are used only if executeHandleData ran first on the same plug-in
        // proxy; otherwise every plugin gets the main bill.
        getPlugInProxy().fireAssembleHandleArgs("self", assembleHandleArgs);
    }
}
