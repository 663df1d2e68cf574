/*
 * Runs the XK channel: executeHandleData lets each plugin load related rows.
 * prepareAssembleHandleArgs then asks the plugins for "xkcloud" requests.
 */
package kd.scm.common.helper.scdatahandle.channel;

import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;

/**
 * 星空渠道：插件加载关联单据后按星空接口组装请求参数
 */
public class XKChannelService extends ScChannelHandleService {

    @Override
    protected void executeHandleData() {
        getPlugInProxy().fireAssembleRefHandleArgs(getHandleServiceConfigProxy());
    }

    @Override
    protected void prepareAssembleHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        // Rows loaded by executeHandleData are used only if that step already ran on this plug-in
        // proxy; otherwise each plugin gets the main bill.
        getPlugInProxy().fireAssembleHandleArgs("xkcloud", assembleHandleArgs);
    }
}
