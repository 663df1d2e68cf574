/*
 * Sends bills to other systems through joint channels. Both paths map each bill id to a channel
 * info, drop bills without one, group the rest by channel id in first-seen order, load that
 * channel's execute schemes, and hand the group to the IScChannelHandleService built for the
 * channel, calling initialize before execute. The manual path passes one custom param object to
 * every channel and folds the results into one; the operate path gives each channel a fresh custom
 * param and returns a list.
 */
package kd.scm.common.helper.multisystemjoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.helper.multisystemjoint.business.MultiDataChannelHelper;
import kd.scm.common.helper.multisystemjoint.business.MultiDataExecuteSchemeConfigHelper;
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamHelper;
import kd.scm.common.helper.multisystemjoint.business.MultiSystemJointStrategyMatchHelper;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.multisystemjoint.jointchannel.IScChannelHandleService;
import kd.scm.common.helper.multisystemjoint.jointchannel.ScMultiDataHandleChannelServiceTypes;
import kd.scm.common.helper.multisystemjoint.param.MultiCustomParam;

/**
 * 多系统协同数据处理入口：按单据解析对接渠道，取渠道的执行方案，由渠道服务构造请求参数并推送。
 */
public final class ScMultiDataHandleServiceHelper {

    private static final Log log = LogFactory.getLog(ScMultiDataHandleServiceHelper.class);

    private ScMultiDataHandleServiceHelper() {
    }

    /**
     * 手动触发场景：单据按对接渠道分组，每个渠道执行该场景启用的执行方案。
     *
     * @param sceneNumber       执行场景编码
     * @param bills             执行数据（单据或行数据）
     * @param keyField          数据主键字段
     * @param jointChannelField 对接渠道字段，为空时按匹配规则或默认渠道
     * @param customParamMap    自定义参数，传给执行插件和日志
     * @return 执行结果；多个渠道时合并：各渠道返回的JSON对象合并为一个
     */
    public static MultiDataHandleResult executeManualSceneHandle(String sceneNumber, List<DynamicObject> bills,
                                                                 String keyField, String jointChannelField,
                                                                 Map<String, String> customParamMap) {
        // The same instance is passed to every channel's initialize below.
        MultiCustomParam multiCustomParam = new MultiCustomParam();
        if (customParamMap != null) {
            multiCustomParam.putAll(customParamMap);
        }
        // Put after the caller's map is copied in, so the keyField argument is written last.
        multiCustomParam.put("keyField", keyField);
        List<MultiDataHandleResult> results = new ArrayList<>(4);
        // Null or empty bills skip all work; mergeResults then gets an empty list and returns a
        // fresh result whose start and finish are now and whose success is null.
        if (bills != null && !bills.isEmpty()) {
            // The entity is read from the first bill only, so the list must hold rows of a single
            // entity type.
            String entityNumber = bills.get(0).getDataEntityType().getName();
            Map<Long, String> billJointMap = MultiSystemJointStrategyMatchHelper.getDefaultStrategy(bills, keyField, jointChannelField);
            Map<Long, ScDataMultiJointChannelInfo> billChannelMap = MultiDataChannelHelper.getMultiChannelInfoJointChannelData(entityNumber, billJointMap);
            Map<String, ScDataMultiJointChannelInfo> channels = new LinkedHashMap<>(4);
            Map<String, List<DynamicObject>> channelBills = new LinkedHashMap<>(4);
            for (DynamicObject bill : bills) {
                // Looked up by the bill's keyField value as a Long, so billChannelMap has to be
                // keyed by that same value.
                ScDataMultiJointChannelInfo channelInfo = billChannelMap.get(bill.getLong(keyField));
                // A bill whose channel is disabled or unknown maps to no channel and is not sent.
                if (channelInfo != null) {
                    // Both maps are LinkedHashMaps keyed by channel id: the first bill met fixes a
                    // channel's place, so the results, and the last-wins fields in mergeResults,
                    // follow that order.
                    channels.putIfAbsent(channelInfo.getChannelId(), channelInfo);
                    channelBills.computeIfAbsent(channelInfo.getChannelId(), key -> new ArrayList<>()).add(bill);
                }
            }
            for (Map.Entry<String, List<DynamicObject>> entry : channelBills.entrySet()) {
                ScDataMultiJointChannelInfo channelInfo = channels.get(entry.getKey());
                List<DynamicObject> schemes = MultiDataExecuteSchemeConfigHelper.getUniqueManualExecuteSchemeConfig(sceneNumber, channelInfo.getChannelId());
                // A channel with no manual scheme for this scene is only logged; its bills produce
                // no result.
                if (schemes.isEmpty()) {
                    log.info("no execute scheme of scene {} for channel {}", sceneNumber, channelInfo.getChannelNumber());
                    continue;
                }
                IScChannelHandleService channelHandleService = ScMultiDataHandleChannelServiceTypes.createEntityOperate(channelInfo);
                channelHandleService.initialize(channelInfo, schemes, multiCustomParam);
                results.add(channelHandleService.execute(entry.getValue()));
            }
        }
        return mergeResults(results);
    }

    /**
     * 操作触发：系统参数开启且单据操作配置了执行方案时，单据按对接渠道分组，每个渠道执行该操作的执行方案。
     *
     * @param entityNumber     操作单据
     * @param operateKey       操作标识
     * @param executeInterface 执行接口
     * @param pkIds            操作成功的单据主键
     * @return 每个渠道一个执行结果；未开启或无执行方案时为空
     */
    public static List<MultiDataHandleResult> executeOperateEventHandle(String entityNumber, String operateKey,
                                                                        String executeInterface, Long[] pkIds) {
        List<MultiDataHandleResult> results = new ArrayList<>(4);
        // Returns the empty list, without any query, when there are no ids, the parameter is off,
        // or the operation has no verified scheme; the checks short-circuit in that order.
        if (pkIds == null || pkIds.length == 0 || !MultiJointParamHelper.getBooleanBillParam()
                || !MultiDataExecuteSchemeConfigHelper.verifyExecuteScheme(entityNumber, operateKey, executeInterface)) {
            return results;
        }
        // Each id starts with an empty value so every id is in the map even when the query below
        // returns no row for it; putAll then replaces the entries the query does return.
        Map<Long, String> billJointMap = new LinkedHashMap<>(pkIds.length);
        for (Long pkId : pkIds) {
            billJointMap.put(pkId, "");
        }
        if (MultiSystemJointStrategyMatchHelper.isContainJointDataChannelFiled(entityNumber)) {
            // Reads the channel field for the ids, aliased to JOINTDATACHANNELID so the column has
            // the same name whether the field sits on the header or on an entry.
            billJointMap.putAll(MultiSystemJointStrategyMatchHelper.getDefaultStrategy(QueryServiceHelper.query(entityNumber,
                    "id," + getJointChannelFieldPath(entityNumber) + " " + MultiSystemJointStrategyMatchHelper.JOINTDATACHANNELID,
                    new QFilter[]{new QFilter("id", QCP.in, pkIds)})));
        }
        Map<Long, ScDataMultiJointChannelInfo> billChannelMap = MultiDataChannelHelper.getMultiChannelInfoJointChannelData(entityNumber, billJointMap);
        Map<String, ScDataMultiJointChannelInfo> channels = new LinkedHashMap<>(4);
        Map<String, List<Long>> channelBillIds = new LinkedHashMap<>(4);
        // Ids whose channel info is null are skipped, the same as bills without a channel in the
        // manual path.
        for (Map.Entry<Long, ScDataMultiJointChannelInfo> entry : billChannelMap.entrySet()) {
            ScDataMultiJointChannelInfo channelInfo = entry.getValue();
            if (channelInfo != null) {
                channels.putIfAbsent(channelInfo.getChannelId(), channelInfo);
                channelBillIds.computeIfAbsent(channelInfo.getChannelId(), key -> new ArrayList<>()).add(entry.getKey());
            }
        }
        for (Map.Entry<String, List<Long>> entry : channelBillIds.entrySet()) {
            ScDataMultiJointChannelInfo channelInfo = channels.get(entry.getKey());
            // Unlike the manual path, the schemes are chosen by entity, operation and interface; a
            // channel with none is skipped without logging.
            List<DynamicObject> schemes = MultiDataExecuteSchemeConfigHelper.getExecuteSchemeConfig(entityNumber, operateKey,
                    executeInterface, channelInfo.getChannelId());
            if (schemes.isEmpty()) {
                continue;
            }
            IScChannelHandleService channelHandleService = ScMultiDataHandleChannelServiceTypes.createEntityOperate(channelInfo);
            // Each channel gets a new, empty custom param, since this path takes none from the
            // caller.
            channelHandleService.initialize(channelInfo, schemes, new MultiCustomParam());
            results.add(channelHandleService.execute(entry.getValue().toArray(new Long[0])));
        }
        return results;
    }

    /**
     * The channel field as a query path: on the header its name, on an entry "entry.field".
     */
    private static String getJointChannelFieldPath(String entityNumber) {
        // Only reached after isContainJointDataChannelFiled returned true. The parent counts as
        // the header when its name equals the entity number ignoring case; any other parent name
        // becomes the prefix.
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields()
                .get(MultiSystemJointStrategyMatchHelper.JOINTDATACHANNELID);
        String parentName = property.getParent().getName();
        return entityNumber.equalsIgnoreCase(parentName) ? MultiSystemJointStrategyMatchHelper.JOINTDATACHANNELID
                : parentName + "." + MultiSystemJointStrategyMatchHelper.JOINTDATACHANNELID;
    }

    /**
     * One channel's result is returned as it is. Several are joined: messages that are JSON objects
     * are merged, success only when all succeeded, the last log ids kept.
     */
    @SuppressWarnings("unchecked")
    private static MultiDataHandleResult mergeResults(List<MultiDataHandleResult> results) {
        // A single result is the same object returned, with its own times kept.
        if (results.size() == 1) {
            return results.get(0);
        }
        MultiDataHandleResult merged = new MultiDataHandleResult();
        // Starts at now; a channel's earlier start replaces it below.
        merged.setStartTime(TimeServiceHelper.now());
        if (results.isEmpty()) {
            merged.setFinishedTime(TimeServiceHelper.now());
            return merged;
        }
        Map<String, Object> messageMap = new LinkedHashMap<>(16);
        boolean success = true;
        StringBuilder exceptionMessage = new StringBuilder();
        for (MultiDataHandleResult result : results) {
            if (result.getStartTime() != null && result.getStartTime().before(merged.getStartTime())) {
                merged.setStartTime(result.getStartTime());
            }
            // Overwritten on each pass, so the last channel's finish time is kept, even when it is
            // null.
            merged.setFinishedTime(result.getFinishedTime());
            // Any false or null success makes the merge false; once false it stays false.
            success = success && Boolean.TRUE.equals(result.getSuccess());
            String message = result.getMessage();
            // Only messages whose trimmed text starts with '{' are parsed and merged; others are
            // dropped. With {"a":1} then {"a":2,"b":3} the merged message is {"a":2,"b":3}, since
            // a later channel's key overwrites an earlier one.
            if (message != null && message.trim().startsWith("{")) {
                messageMap.putAll(SerializationUtils.fromJsonString(message, Map.class));
            }
            if (result.getExceptionMessage() != null) {
                exceptionMessage.append(result.getExceptionMessage()).append(';');
            }
            // Null ids leave the previous value, so the last non-null log id and fail id win.
            if (result.getScDataLogId() != null) {
                merged.setScDataLogId(result.getScDataLogId());
            }
            if (result.getScDataFailId() != null) {
                merged.setScDataFailId(result.getScDataFailId());
            }
        }
        merged.setSuccess(success);
        // Set even when no message was a JSON object, giving the JSON of an empty map.
        merged.setMessage(SerializationUtils.toJsonString(messageMap));
        if (exceptionMessage.length() > 0) {
            merged.setExceptionMessage(exceptionMessage.toString());
        }
        return merged;
    }
}
