/*
 * Holds the arguments for a plugin-driven push: a plugin class name string and a string-to-string
 * configuration map. Callers fill the map one entry at a time or in bulk, and read it back either
 * whole or by key.
 */
package kd.scm.common.helper.multisystemjoint.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * @Title ScMultiPluginParamArgs
 * @Description
 * 自定义插件参数
 */
public final class ScMultiPluginParamArgs extends ScMultiParamArgs {
    //插件全类名
    private String executePlugin;

    private final Map<String, String> customConfigMap = new HashMap<>(8);

    /**
     * A null argument is ignored. Keys that are already present are overwritten by the incoming
     * values.
     */
    public void putAllCustomConfigMap(Map<String, String> customConfigMap) {
        if (customConfigMap != null) {
            this.customConfigMap.putAll(customConfigMap);
        }
    }

    /**
     * Replaces any existing value for the same key.
     */
    public void putCustomConfigMap(String customConfigKey, String customConfigValue) {
        this.customConfigMap.put(customConfigKey, customConfigValue);
    }

    public Map<String, String> getCustomConfigMap() {
        return this.customConfigMap;
    }

    /**
     * Returns null for a key that has not been put.
     */
    public String getCustomConfigMapValue(String customConfigKey) {
        return this.customConfigMap.get(customConfigKey);
    }

    public String getExecutePlugin() {
        return executePlugin;
    }

    public void setExecutePlugin(String executePlugin) {
        this.executePlugin = executePlugin;
    }
    /**
     * The config map is rendered as JSON through SerializationUtils, not through the map's own
     * toString.
     */
    @Override
    public String toString() {
        return "ScMultiPluginParamArgs{" +
                "serviceType='" + serviceType + '\'' +
                ", multiParamArgsClass=" + multiParamArgsClass +
                ", multiPushHandlerClass=" + multiPushHandlerClass +
                ", executePlugin='" + executePlugin + '\'' +
                ", customConfigMap=" + SerializationUtils.toJsonString(customConfigMap) +
                '}';
    }
}
