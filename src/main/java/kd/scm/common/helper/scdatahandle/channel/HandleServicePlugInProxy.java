/*
 * Drives the service plugins in two passes. The constructor creates one plugin per service id, in
 * the iteration order of the given map. fireAssembleRefHandleArgs gives each plugin its context
 * and stores the related rows it loads. fireAssembleHandleArgs then asks each plugin to build
 * requests for one system type, using those rows or the main bill. fireContext must run before the
 * first pass, or plugins receive null context.
 */
package kd.scm.common.helper.scdatahandle.channel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.ScHandleParamProxy;
import kd.scm.common.helper.scdatahandle.handleplugin.AbstractServiceDataHandlePlugin;

/**
 * 协同数据处理服务插件代理：按数据服务依次触发插件
 */
public class HandleServicePlugInProxy {

    /**
     * 数据服务标识 -> 插件
     */
    private final Map<String, AbstractServiceDataHandlePlugin> plugins = new LinkedHashMap<>(4);
    /**
     * 数据服务标识 -> 插件加载的关联单据
     */
    private final Map<String, DynamicObject[]> refBills = new HashMap<>(4);

    private String scDataConfigId;
    private String handleConfig;
    private ScHandleParamProxy scHandleParamProxy;
    private ScDataHandleResult scDataHandleResult;

    /**
     * @param pluginClasses 数据服务标识 -> 插件类名
     */
    public HandleServicePlugInProxy(Map<String, String> pluginClasses) {
        // Each class name is created through TypesContainer. A second id naming the same class
        // still gets its own instance.
        for (Map.Entry<String, String> entry : pluginClasses.entrySet()) {
            plugins.put(entry.getKey(), TypesContainer.createInstance(entry.getValue()));
        }
    }

    public void fireContext(String scDataConfigId, String handleConfig, Map<String, Object> scDataConfig,
            ScHandleParamProxy scHandleParamProxy) {
        this.scDataConfigId = scDataConfigId;
        this.handleConfig = handleConfig;
        this.scHandleParamProxy = scHandleParamProxy;
    }

    public void fireInitializeOperationResult(ScDataHandleResult scDataHandleResult) {
        this.scDataHandleResult = scDataHandleResult;
    }

    public ScDataHandleResult getScDataHandleResult() {
        return scDataHandleResult;
    }

    /**
     * 注入各服务的配置和参数模板后，由插件加载关联单据
     */
    public void fireAssembleRefHandleArgs(HandleServiceConfigProxy configProxy) {
        for (Map.Entry<String, AbstractServiceDataHandlePlugin> entry : plugins.entrySet()) {
            AbstractServiceDataHandlePlugin plugin = entry.getValue();
            // The context is set anew on each call, replacing any earlier one on that plugin. A
            // service without a config row or template gets null for that argument.
            plugin.setContext(scDataConfigId, handleConfig, configProxy.getScDataServiceInfo(entry.getKey()),
                    configProxy.getScDataHandleArgs(entry.getKey()), scHandleParamProxy);
            // Stored even when null, so a later call replaces rows from an earlier one.
            refBills.put(entry.getKey(), plugin.assembleRefHandleArgs());
        }
    }

    /**
     * 按对接系统类型组装请求参数：插件加载了关联单据时传关联单据，否则传主单据
     */
    public void fireAssembleHandleArgs(String jointSystemType, AssembleHandleArgs majorArgs) {
        for (Map.Entry<String, AbstractServiceDataHandlePlugin> entry : plugins.entrySet()) {
            DynamicObject[] refs = refBills.get(entry.getKey());
            // For example, if plugin svcA loaded two rows and svcB returned null, svcA gets a new
            // args wrapping its two rows and svcB gets majorArgs.
            AssembleHandleArgs args = refs != null ? new AssembleHandleArgs(refs) : majorArgs;
            AbstractServiceDataHandlePlugin plugin = entry.getValue();
            // A null jointSystemType makes this switch throw NullPointerException. An unknown type
            // matches no case, so no plugin is called.
            switch (jointSystemType) {
                case "eas":
                    plugin.assembleEASHandleArgs(args);
                    break;
                case "xkcloud":
                    plugin.assembleXKHandleArgs(args);
                    break;
                case "self":
                    plugin.assembleCosmicHandleArgs(args);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gives id:class pairs, each ending in a semicolon, in plugin order. For example,
     * "svcA:PluginA;svcB:PluginB;". With no plugins it returns an empty string.
     */
    public String getPluginInfo() {
        StringBuilder info = new StringBuilder();
        for (Map.Entry<String, AbstractServiceDataHandlePlugin> entry : plugins.entrySet()) {
            info.append(entry.getKey()).append(':').append(entry.getValue().getClass().getName()).append(';');
        }
        return info.toString();
    }
}
