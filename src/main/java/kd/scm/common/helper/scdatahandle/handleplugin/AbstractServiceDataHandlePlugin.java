/*
 * Base class for one data service's plugin. HandleServicePlugInProxy calls setContext, then
 * assembleRefHandleArgs to load related rows. It later calls one assemble method per channel,
 * passing those rows or the main bill. Subclasses read their config and template through the
 * getters and put built args into the ScHandleParamProxy. Every hook does nothing by default, so a
 * plugin acts only on the channels it overrides.
 */
package kd.scm.common.helper.scdatahandle.handleplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleArgs;
import kd.scm.common.helper.scdatahandle.args.ScHandleParamProxy;

/**
 * 协同数据处理服务插件：先加载关联单据，再按渠道类型组装请求参数并放入参数代理
 */
public abstract class AbstractServiceDataHandlePlugin {

    /**
     * Named after the concrete subclass, because getClass() runs on the actual instance.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    private String scDataConfigId;
    private String handleConfig;
    private ScHandleParamProxy scHandleParamProxy;
    private ScDataServiceInfo scDataServiceInfo;
    private ScDataHandleArgs scDataHandleArgs;

    /**
     * 注入协同数据处理上下文（由插件代理调用）
     */
    public void setContext(String scDataConfigId, String handleConfig, ScDataServiceInfo scDataServiceInfo,
            ScDataHandleArgs scDataHandleArgs, ScHandleParamProxy scHandleParamProxy) {
        // Called anew for each fireAssembleRefHandleArgs pass, so the values always belong to the
        // latest pass. The config and template may be null when the service has none.
        this.scDataConfigId = scDataConfigId;
        this.handleConfig = handleConfig;
        this.scDataServiceInfo = scDataServiceInfo;
        this.scDataHandleArgs = scDataHandleArgs;
        this.scHandleParamProxy = scHandleParamProxy;
    }

    public String getScDataConfigId() {
        return scDataConfigId;
    }

    public String getHandleConfig() {
        return handleConfig;
    }

    public ScHandleParamProxy getScHandleParamProxy() {
        return scHandleParamProxy;
    }

    public ScDataServiceInfo getScDataServiceInfo() {
        return scDataServiceInfo;
    }

    /**
     * 当前渠道为本服务配置的参数模板
     */
    public ScDataHandleArgs getScDataHandleArgs() {
        return scDataHandleArgs;
    }

    /**
     * Needs a template; with none set, the call throws NullPointerException.
     */
    public String getScDataHandleArgsClass() {
        return scDataHandleArgs.getClass().getName();
    }

    /**
     * 加载关联单据；返回null时用主单据组装参数
     */
    public DynamicObject[] assembleRefHandleArgs() {
        // The default returns null, so the proxy falls back to the main bill for this service.
        return null;
    }

    public void assembleEASHandleArgs(AssembleHandleArgs assembleHandleArgs) {
    }

    public void assembleXKHandleArgs(AssembleHandleArgs assembleHandleArgs) {
    }

    public void assembleCosmicHandleArgs(AssembleHandleArgs assembleHandleArgs) {
    }
}
