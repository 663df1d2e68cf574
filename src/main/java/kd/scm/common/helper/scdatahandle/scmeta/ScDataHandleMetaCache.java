/*
 * Loads a processing definition by number and flattens it into maps keyed by data service id:
 * plugin class names, service config rows and, for a given channel config, template rows. The
 * value types match the inputs of HandleServicePlugInProxy's constructor,
 * HandleServiceConfigProxy.createScDataService and HandleServiceConfigProxy.fireContext. Both
 * reads go through the cache loader, so repeated calls reuse cached rows.
 */
package kd.scm.common.helper.scdatahandle.scmeta;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleException;

/**
 * 协同数据处理服务元数据：数据处理定义（pbd_scdatahandle）及渠道配置（pbd_scdataconfig）中该处理的参数模板
 */
public final class ScDataHandleMetaCache {

    /**
     * Keys copied from each definition row into the service config; they match what
     * createScDataService reads.
     */
    private static final String[] SERVICE_FIELDS = {"entitykey", "linkproperty", "valueproperty", "handleproperty", "handlevalues"};

    /**
     * Every template row gets all nine keys, whatever channel it is for, and each args subclass
     * picks its own.
     */
    private static final String[] TEMPLATE_FIELDS = {"argsclass", "action", "facade", "method", "api", "cloudid", "appid",
            "servicename", "methodname"};

    private ScDataHandleMetaCache() {
    }

    /**
     * @param handleKey      数据处理编码
     * @param scDataConfigId 渠道配置id，为空时无参数模板
     * @return plugins、scserviceconfig、scdataconfig（按数据服务标识），handleconfig、scdatahandle、entitykey、failstrategy、name
     */
    public static Map<String, Object> getHandleMetaInfo(String handleKey, String scDataConfigId) {
        // Looks up by number, not id. A missing definition throws ScDataHandleException with code
        // SC_DATA_ERROR_CODE_002 and no cause.
        DynamicObject handle = BusinessDataServiceHelper.loadSingleFromCache("pbd_scdatahandle",
                new QFilter[]{new QFilter("number", "=", handleKey)});
        if (handle == null) {
            throw new ScDataHandleException("SC_DATA_ERROR_CODE_002", "协同数据处理未定义：" + handleKey, null);
        }
        // A LinkedHashMap keeps the plugins in entry-row order, which sets the order in which they
        // fire. A repeated service id keeps its first position, but the later row's class wins.
        Map<String, String> plugins = new LinkedHashMap<>(4);
        Map<String, Map<String, String>> serviceConfig = new HashMap<>(4);
        for (DynamicObject row : handle.getDynamicObjectCollection("entryentity")) {
            String serviceId = row.getString("serviceid");
            plugins.put(serviceId, row.getString("pluginclass"));
            serviceConfig.put(serviceId, readRow(row, SERVICE_FIELDS));
        }

        Map<String, Map<String, String>> dataConfig = new HashMap<>(4);
        // With a null config id, dataConfig stays empty and no service gets a template. Otherwise
        // the id must parse as a long.
        if (scDataConfigId != null) {
            DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("pbd_scdataconfig",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(scDataConfigId))});
            for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
                // Only rows whose scdatahandle equals the definition number are kept, so one
                // channel config can hold templates for several definitions.
                if (handleKey.equals(row.getString("scdatahandle"))) {
                    dataConfig.put(row.getString("serviceid"), readRow(row, TEMPLATE_FIELDS));
                }
            }
        }

        Map<String, Object> meta = new HashMap<>(16);
        meta.put("plugins", plugins);
        meta.put("scserviceconfig", serviceConfig);
        meta.put("scdataconfig", dataConfig);
        meta.put("handleconfig", handleKey);
        meta.put("scdatahandle", handle.getString("id"));
        meta.put("entitykey", handle.getString("entitykey"));
        meta.put("failstrategy", handle.getString("failstrategy"));
        meta.put("name", handle.getString("name"));
        return meta;
    }

    /**
     * Puts every listed field, so a field the row leaves empty still appears as a key with
     * whatever getString returns.
     */
    private static Map<String, String> readRow(DynamicObject row, String[] fields) {
        Map<String, String> values = new HashMap<>(16);
        for (String field : fields) {
            values.put(field, row.getString(field));
        }
        return values;
    }
}
