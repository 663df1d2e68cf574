/*
 * Turns a stored link bill node config into a flat map of strings. It loads the config object by
 * id from the cache, reads its source, target and link definition, and rebuilds the relation
 * parameter from the stored JSON using the class named by the link definition. The parameter
 * subtype decides the join keys: BillLinkRelationParam gives its own field keys and their full
 * paths, BillBotpRelationParam gives id on both sides, and any other subtype adds no join keys.
 */
package kd.scm.common.helper.businesstracking.runtime;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.businesstracking.SRMLinkBillNodeHelper;
import kd.scm.common.helper.businesstracking.domain.BillBotpRelationParam;
import kd.scm.common.helper.businesstracking.domain.BillLinkRelationParam;
import kd.scm.common.helper.businesstracking.domain.BillRelationParam;

final class BusinessTrackingDataService {

    /**
     * Returns an empty map, not null, when no config is found for the id, so callers can read from
     * the result without a null check.
     */
    public Map<String, String> parseLinkBillConfigMap(String linkConfigId) {
        Map<String, String> linkBillNodeConfigMap = new HashMap<>(64);
        DynamicObject linkBillNodeCache = loadLinkBillConfigCache(linkConfigId);
        if (linkBillNodeCache != null) {
            linkBillNodeConfigMap.putAll(parseLinkBillConfigMap(linkBillNodeCache));
        }
        return linkBillNodeConfigMap;
    }

    /**
     * The config must not be null, and its definelink must be set, or the calls below throw
     * NullPointerException.
     */
    public Map<String, String> parseLinkBillConfigMap(DynamicObject linkBillConfigCache) {
        Map<String, String> linkBillNodeConfigMap = new HashMap<>(64);
        linkBillNodeConfigMap.put("id", linkBillConfigCache.getString("id"));
        // The number entry is filled from the id field as well, so it holds the same value as id.
        linkBillNodeConfigMap.put("number", linkBillConfigCache.getString("id"));
        String sourceEntityNumber = linkBillConfigCache.getString("sourceentity.id");
        // The source and target entity metadata are looked up once and used only in the
        // BillLinkRelationParam branch, to build the full-path keys.
        MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(sourceEntityNumber);
        linkBillNodeConfigMap.put("sourceentity", sourceEntityNumber);
        String targetEntityNumber = linkBillConfigCache.getString("targetentity.id");
        MainEntityType targetEntityType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        linkBillNodeConfigMap.put("targetentity", targetEntityNumber);
        linkBillNodeConfigMap.put("definelink", linkBillConfigCache.getString("definelink.id"));
        DynamicObject definelink = linkBillConfigCache.getDynamicObject("definelink");
        String executelinkconfig = linkBillConfigCache.getString("executelinkconfig");

        // The link definition names the concrete parameter class; the config's executelinkconfig
        // field holds its JSON and is read as that class.
        String paramTypeClass = definelink.getString("paramtypeclass");
        Class<?> billRelationParamClass = TypesContainer.getOrRegister(paramTypeClass);
        // Throws ClassCastException if paramtypeclass names a class that does not extend
        // BillRelationParam.
        BillRelationParam billRelationParam = (BillRelationParam) SerializationUtils.fromJsonString(executelinkconfig, billRelationParamClass);

        // For example, originLinkFiledKey billno becomes sourceFiledKey billno, and fullSourceKey
        // holds whatever path SRMLinkBillNodeHelper builds for that key from the source entity's
        // metadata.
        if (billRelationParam instanceof BillLinkRelationParam) {
            String originLinkFiledKey = ((BillLinkRelationParam) billRelationParam).getOriginLinkFiledKey();
            linkBillNodeConfigMap.put("sourceFiledKey", originLinkFiledKey);
            String targetLinkFiledKey = ((BillLinkRelationParam) billRelationParam).getTargetLinkFiledKey();
            linkBillNodeConfigMap.put("targetLinkFiledKey", targetLinkFiledKey);
            String fullOriginFiledKey = SRMLinkBillNodeHelper.getFullFiledKey(sourceEntityType, originLinkFiledKey);
            String fullTargetFiledKey = SRMLinkBillNodeHelper.getFullFiledKey(targetEntityType, targetLinkFiledKey);
            linkBillNodeConfigMap.put("fullSourceKey", fullOriginFiledKey);
            linkBillNodeConfigMap.put("fullTargetKey", fullTargetFiledKey);
        } else if (billRelationParam instanceof BillBotpRelationParam) {
            linkBillNodeConfigMap.put("sourceFiledKey", "id");
            linkBillNodeConfigMap.put("targetLinkFiledKey", "id");
            linkBillNodeConfigMap.put("fullSourceKey", "id");
            linkBillNodeConfigMap.put("fullTargetKey", "id");
        }
        return linkBillNodeConfigMap;
    }

    /**
     * Reads the pbd_linkbillnode object by id through the cached loader; the null case is handled
     * by the caller above.
     */
    public DynamicObject loadLinkBillConfigCache(String linkConfigId) {
        return BusinessDataServiceHelper.loadSingleFromCache(linkConfigId, "pbd_linkbillnode");
    }
}
