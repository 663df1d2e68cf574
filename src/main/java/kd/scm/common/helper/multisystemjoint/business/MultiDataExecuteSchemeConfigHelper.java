/*
 * Queries execute-scheme records ("pbd_dataexecutescheme") through
 * BusinessDataServiceHelper.loadFromCache, always limited to enabled records and filtered by
 * entity, operation key, interface, channel or scene, and turns them into an
 * ScMultiDataExecuteSchemeInfo. verifyExecuteScheme only reports whether an operate-event scheme
 * exists for an entity, operation and interface. The two getters return the matching records as a
 * list, and getMultiDataExecuteSchemeInfo flattens such a list into one info object with an entry
 * for each scheme row.
 */
package kd.scm.common.helper.multisystemjoint.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.multisystemjoint.entity.ScMultiDataExecuteSchemeInfo;
import kd.scm.common.helper.multisystemjoint.entity.ScMultiExecuteSchemeEntryInfo;

public final class MultiDataExecuteSchemeConfigHelper {

    private static Log log = LogFactory.getLog(MultiDataExecuteSchemeConfigHelper.class);

    private static IAppCache getAppCache() {
        return AppCache.get("dataexecutescheme");
    }

    /**
     * 判断是否存在操作执行逻辑，触发协同接口调用操作
     *
     * @param entityNumber
     * @param operateKey
     * @param executeInterface
     * @return
     */
    public static Boolean verifyExecuteScheme(String entityNumber, String operateKey, String executeInterface) {
        // Only this check adds the executetype "operateevent" condition; getExecuteSchemeConfig
        // matches any execute type.
        Map<Object, DynamicObject> dataExecuteSchemeCaches = BusinessDataServiceHelper.loadFromCache("pbd_dataexecutescheme",
                new QFilter[]{
                        new QFilter("entity.number", "=", entityNumber)
                                .and(new QFilter("operatekey", "=", operateKey))
                                .and(new QFilter("executeinterface", "=", executeInterface))
                                .and(new QFilter("executetype", "=", "operateevent"))
                                .and("enable", "=", "1")});
        return !dataExecuteSchemeCaches.isEmpty();
    }

    /**
     * 获取当前操作、当前渠道、当前接口的配置方案数据
     *
     * @param operateKey
     * @param dataChannelId
     * @return
     */
    public static List<DynamicObject> getExecuteSchemeConfig(String entityNumber, String operateKey, String executeInterface,
                                                             String dataChannelId) {
        // Returns an empty list, not null, when nothing matches. The record order is that of the
        // cache map's values.
        List<DynamicObject> dynamicObjects = new ArrayList<>(56);
        Map<Object, DynamicObject> dataExecuteSchemeCaches = BusinessDataServiceHelper.loadFromCache("pbd_dataexecutescheme",
                new QFilter[]{
                        new QFilter("entity.number", "=", entityNumber)
                                .and(new QFilter("executechannel", "=", dataChannelId))
                                .and(new QFilter("operatekey", "=", operateKey))
                                .and(new QFilter("executeinterface", "=", executeInterface))
                                .and("enable", "=", "1")});
        if (!dataExecuteSchemeCaches.isEmpty()) {
            dynamicObjects.addAll(dataExecuteSchemeCaches.values());
        }
        return dynamicObjects;
    }

    /**
     * 获取手动触发的方案数据
     *
     * @param sceneNumber
     * @return
     */
    public static List<DynamicObject> getUniqueManualExecuteSchemeConfig(String sceneNumber, String executeChannelId) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(56);
        // Manual schemes are selected by scene and channel only, with no operation key or
        // interface condition.
        Map<Object, DynamicObject> dataExecuteSchemeCaches = BusinessDataServiceHelper.loadFromCache("pbd_dataexecutescheme",
                new QFilter[]{
                        new QFilter("executescene.number", "in", sceneNumber)
                                .and(new QFilter("executechannel", "=", executeChannelId))
                                .and(new QFilter("enable", "=", "1"))});
        if (!dataExecuteSchemeCaches.isEmpty()) {
            dynamicObjects.addAll(dataExecuteSchemeCaches.values());
        }
        return dynamicObjects;
    }

    /**
     * 转换执行方案数据为POJO
     *
     * @param dataExecuteConfigs
     * @return
     */
    public static ScMultiDataExecuteSchemeInfo getMultiDataExecuteSchemeInfo(List<DynamicObject> dataExecuteConfigs) {
        // The header fields (isv, operate key, entity number) are overwritten by each config in
        // turn, so with several configs the last one's values remain. Entries from all configs
        // accumulate in the result. An empty list yields an info object with no entries.
        ScMultiDataExecuteSchemeInfo multiDataExecuteSchemeInfo = new ScMultiDataExecuteSchemeInfo();
        for (DynamicObject dataExecuteConfig : dataExecuteConfigs) {
            multiDataExecuteSchemeInfo.setIsv(dataExecuteConfig.getString("isv"));
            multiDataExecuteSchemeInfo.setOperateKey(dataExecuteConfig.getString("operatekey"));
            multiDataExecuteSchemeInfo.setEntityNumber(dataExecuteConfig.getString("entity.number"));
            DynamicObjectCollection entryentity = dataExecuteConfig.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryentity) {
                ScMultiExecuteSchemeEntryInfo executeSchemeEntryInfo = new ScMultiExecuteSchemeEntryInfo();
                // Scene, service, fail strategy and scheme identity are read from the scheme
                // header, not from the row. Every row of one scheme therefore shares them, and
                // only the entry id and executeserviceconfig vary per row.
                DynamicObject executescene = dataExecuteConfig.getDynamicObject("executescene");
                if (executescene != null) {
                    executeSchemeEntryInfo.setExecuteSceneId(executescene.getString("id"));
                    executeSchemeEntryInfo.setExecuteSceneNumber(executescene.getString("number"));
                    executeSchemeEntryInfo.setSceneEntityNumber(executescene.getString("entity.number"));
                }
                DynamicObject executeservice = dataExecuteConfig.getDynamicObject("executeservice");
                if (executeservice != null) {
                    executeSchemeEntryInfo.setExecuteServiceId(executeservice.getString("id"));
                    executeSchemeEntryInfo.setExecuteServiceNumber(executeservice.getString("number"));
                    executeSchemeEntryInfo.setExecuteServiceType(executeservice.getString("servicetype"));
                }

                executeSchemeEntryInfo.setFailStrategy(dataExecuteConfig.getString("failstrategy"));
                executeSchemeEntryInfo.setExecuteSchemeId(dataExecuteConfig.getString("id"));
                executeSchemeEntryInfo.setExecuteSchemeName(dataExecuteConfig.getString("name"));
                executeSchemeEntryInfo.setExecuteSchemeNumber(dataExecuteConfig.getString("number"));

                String entryId = row.getString("id");
                executeSchemeEntryInfo.setExecuteEntryId(entryId);
                executeSchemeEntryInfo.setExecuteServiceConfig(row.getString("executeserviceconfig"));

                // Entries are keyed by the row's id.
                multiDataExecuteSchemeInfo.putExecuteSchemeEntryInfo(entryId, executeSchemeEntryInfo);
            }
        }
        return multiDataExecuteSchemeInfo;
    }
}
