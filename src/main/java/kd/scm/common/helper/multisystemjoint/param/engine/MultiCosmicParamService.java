/*
 * Builds ScMultiCosmicStdParamArgs for a standard platform service call from the JSON
 * configuration held by one execution scheme entry. assembleMultiParamArgs deserializes that JSON,
 * then turns each configured parameter row into an entry of the parameter map, which
 * MultiCosmicPushHandler later sends. The push handler is created with the service and shared by
 * all of its calls. The dynamic-object methods store nothing and return null, so this service
 * works only from configuration.
 */
package kd.scm.common.helper.multisystemjoint.param.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.multisystemjoint.entity.ScMultiExecuteSchemeEntryInfo;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.api.IMultiParamDefineService;

/**
 * @Title MultiCosmicParamService
 * @Description
 * 苍穹服务请求参数构建类：
 * 根据执行方案配置构建服务请求参数
 */
public final class MultiCosmicParamService implements IMultiParamDefineService {

    private final ScMultiExecuteSchemeEntryInfo schemeEntryInfo;
    private final AbstractMultiPushHandler multiPushHandler;

    public MultiCosmicParamService(ScMultiExecuteSchemeEntryInfo schemeEntryInfo) {
        // A single handler instance serves every request built by this service.
        this.multiPushHandler = new MultiCosmicPushHandler();
        this.schemeEntryInfo = schemeEntryInfo;
    }
    @Override
    public ScMultiParamArgs assembleMultiParamArgs(List<DynamicObject> dynamicObjects) {
        // The dynamicObjects argument is not used. Every value comes from the JSON string in the
        // scheme entry, so each call rebuilds a fresh argument object from the same configuration.
        ScMultiCosmicStdParamArgs scMultiCosmicIscParamArgs = SerializationUtils.fromJsonString(this.getExecuteServiceConfig().getExecuteServiceConfig(), ScMultiCosmicStdParamArgs.class);
        List<Map<String, String>> paramArgsParamEntry = scMultiCosmicIscParamArgs.getParamEntry();
        Map<String, Object> customMap = new HashMap<>(paramArgsParamEntry.size());
        for (Map<String, String> map : paramArgsParamEntry) {
            // An entry whose type is not string, listlong or setlong and whose value is a
            // placeholder gets a null value.
            Object customParamValue = null;
            String paramname = map.get("paramname");
            String paramtype = map.get("paramtype");
            // For a placeholder value, the declared type picks an empty default: "" for string, an
            // empty ArrayList for listlong and an empty HashSet for setlong.
            if ("string".equals(paramtype)) {
                customParamValue = "";
            } else if ("listlong".equals(paramtype)) {
                customParamValue = new ArrayList<>();
            } else if ("setlong".equals(paramtype)) {
                customParamValue = new HashSet<>();
            }

            String paramvalue = map.get("paramvalue");
            //固定值就传固定值
            if (!(paramvalue.startsWith("${") && paramvalue.endsWith("}"))) {
                customParamValue = paramvalue;
            }
            // If two rows share a paramname, the later row's value replaces the earlier one.
            customMap.put(paramname, customParamValue);
        }
        // Replaces whatever paramMap the deserialized JSON carried with the one built here.
        scMultiCosmicIscParamArgs.setParamMap(customMap);
        return scMultiCosmicIscParamArgs;
    }

    @Override
    public ScMultiExecuteSchemeEntryInfo getExecuteServiceConfig() {
        return this.schemeEntryInfo;
    }

    @Override
    public void addAllDynamicObject(List<DynamicObject> dynamicObjects) {

    }

    @Override
    public List<DynamicObject> getDynamicObject() {
        // Returns null, not an empty list, because this service keeps no dynamic objects.
        return null;
    }

    @Override
    public List<DynamicObject> queryDynamicObject(Long[] ids) {
        return null;
    }

    @Override
    public AbstractMultiPushHandler getMultiPushDataHandler() {
        return this.multiPushHandler;
    }

    @Override
    public IMultiParamDefineService getInstance() {
        return this;
    }

}
