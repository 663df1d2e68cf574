/*
 * Maps an integration source type key to the microservice name and method that serve it, returned
 * under the keys "servicename" and "methodname". The four constants are the only source types the
 * switch recognises.
 */
package kd.scm.common.helper.multisystemjoint.business;

import java.util.HashMap;
import java.util.Map;

public final class MultiIscSourceTypeServiceHelper {

    /**
     * 元数据合成
     */
    public static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    /**
     * 数据集成方案
     */
    public static final String ISC_DATA_COPY = "isc_data_copy";
    /**
     * 服务编排
     */
    public static final String ISC_SERVICE_FLOW = "isc_service_flow";
    /**
     * 数据复制触发方案
     */
    public static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";

    /**
     * A switch on a String throws NullPointerException when iscsourcetype is null. An unknown type
     * falls to default and yields an empty map, so callers must allow for both keys being absent.
     * Example: "isc_data_copy" gives servicename IscIntegrateSchemaService with methodname
     * execute, while only the metadata schema type maps to callService.
     */
    public static Map<String, String> getMServiceDefine(String iscsourcetype) {
        Map<String, String> iscMServiceDefineMap = new HashMap<>(2);
        switch (iscsourcetype) {
            case ISC_METADATA_SCHEMA:
                iscMServiceDefineMap.put("servicename", "IscMetaSchemaService");
                iscMServiceDefineMap.put("methodname", "callService");
                break;
            case ISC_DATA_COPY:
                iscMServiceDefineMap.put("servicename", "IscIntegrateSchemaService");
                iscMServiceDefineMap.put("methodname", "execute");
                break;
            case ISC_SERVICE_FLOW:
                iscMServiceDefineMap.put("servicename", "IscFlowService");
                iscMServiceDefineMap.put("methodname", "execute");
                break;
            case ISC_DATA_COPY_TRIGGER:
                iscMServiceDefineMap.put("servicename", "ISCDataCopyService");
                iscMServiceDefineMap.put("methodname", "execute");
                break;
            default:
                break;
        }
        return iscMServiceDefineMap;
    }
}
