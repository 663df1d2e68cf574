/*
 * Builds per-service lookup tables for the plugins. createScDataService turns raw config rows into
 * ScDataServiceInfo objects. fireContext turns the channel's template rows into typed
 * ScDataHandleArgs. HandleServicePlugInProxy then reads both by service id. Both methods must run
 * before fireAssembleRefHandleArgs, or the plugins get null config or templates. The service map
 * is the one passed to the constructor, so entries added here also appear to whoever owns that
 * map.
 */
package kd.scm.common.helper.scdatahandle.channel;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleArgs;
import kd.scm.common.helper.scdatahandle.args.ScHandleParamProxy;
import kd.scm.common.helper.scdatahandle.handleplugin.ScDataServiceInfo;

/**
 * 协同数据处理服务配置代理：各数据服务的配置，以及当前渠道为其配置的参数模板
 */
public class HandleServiceConfigProxy {

    /**
     * 数据服务标识 -> 服务配置
     */
    private final Map<String, ScDataServiceInfo> scDataServices;
    /**
     * 数据服务标识 -> 参数模板
     */
    private final Map<String, ScDataHandleArgs> handleArgsTemplates = new HashMap<>(4);

    /**
     * Set by createScDataService, not by fireContext, so it stays null until services are created.
     */
    private String scDataConfigId;
    private ScHandleParamProxy scHandleParamProxy;
    private ScDataHandleResult scDataHandleResult;

    public HandleServiceConfigProxy(Map<String, ScDataServiceInfo> scDataServices) {
        this.scDataServices = scDataServices;
    }

    /**
     * @param scServiceConfig 数据服务标识 -> {entitykey, linkproperty, valueproperty, handleproperty,
     *                        handlevalues(逗号分隔)}
     */
    public void createScDataService(Map<String, Map<String, String>> scServiceConfig, String scDataConfigId) {
        this.scDataConfigId = scDataConfigId;
        for (Map.Entry<String, Map<String, String>> entry : scServiceConfig.entrySet()) {
            Map<String, String> config = entry.getValue();
            // Handle values are split on commas and trimmed, keeping first-seen order without
            // duplicates. For example, "A, B,A" gives {A, B}, and a blank or missing value gives
            // an empty set. A new set is built for each service on every call.
            Set<String> handleValues = new LinkedHashSet<>(4);
            String values = config.get("handlevalues");
            if (values != null && !values.trim().isEmpty()) {
                for (String value : values.split(",")) {
                    handleValues.add(value.trim());
                }
            }
            // A service id seen again replaces its earlier ScDataServiceInfo.
            scDataServices.put(entry.getKey(), new ScDataServiceInfo(entry.getKey(), config.get("entitykey"),
                    config.get("linkproperty"), config.get("valueproperty"), config.get("handleproperty"), handleValues));
        }
    }

    /**
     * @param scDataConfig 数据服务标识 -> 参数模板行（argsclass 及各参数字段）
     */
    public void fireContext(String scDataConfigId, String handleConfig, Map<String, Map<String, String>> scDataConfig,
            ScHandleParamProxy scHandleParamProxy) {
        this.scHandleParamProxy = scHandleParamProxy;
        for (Map.Entry<String, Map<String, String>> entry : scDataConfig.entrySet()) {
            // argsclass names the args subclass to create. The row's fields go to initTemplate
            // first. The data service id is then set from the map key, so each template's id
            // always matches its key.
            ScDataHandleArgs template = TypesContainer.createInstance(entry.getValue().get("argsclass"));
            template.initTemplate(entry.getValue());
            template.setDataServiceId(entry.getKey());
            handleArgsTemplates.put(entry.getKey(), template);
        }
    }

    public void fireInitializeOperationResult(ScDataHandleResult scDataHandleResult) {
        this.scDataHandleResult = scDataHandleResult;
    }

    /**
     * Returns null for a service id with no config row.
     */
    public ScDataServiceInfo getScDataServiceInfo(String serviceId) {
        return scDataServices.get(serviceId);
    }

    /**
     * Returns null when the channel has no template for this service, for example when no channel
     * config id was given.
     */
    public ScDataHandleArgs getScDataHandleArgs(String serviceId) {
        return handleArgsTemplates.get(serviceId);
    }

    public String getScDataConfigId() {
        return scDataConfigId;
    }
}
