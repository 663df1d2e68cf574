/*
 * Resolves data-channel records ("pbd_scdatachannel") into ScDataMultiJointChannelInfo objects,
 * either for one channel id or for each bill id, and finds, updates or creates the channel record
 * bound to an ISC data source. For bills, the ids are split by whether a channel id is present.
 * Bills with an id load their enabled channel records. Bills without one are matched against the
 * entity's filter rules from MultiSystemJointStrategyMatchHelper, and any bill left unmatched gets
 * the default channel from SystemJointChannelHelper. Each converted channel info is stored in
 * ScDataMultiJointChannelMetaHelper's cache under its channel number, and the batch lookup reads
 * that cache before converting again. A reference check against three purchase entities tells
 * callers whether a channel may be deleted.
 */
package kd.scm.common.helper.multisystemjoint.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.multisystemjoint.exception.MultiSystemJointError;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

/**
 * 多协同数据渠道实体数据获取执行帮助类
 */
public final class MultiDataChannelHelper {

    private static final Log log = LogFactory.getLog(MultiDataChannelHelper.class);

    /**
     * 获取标准默认的数据渠道，如果没有取到这个数据渠道，则抛出异常
     *
     * @return
     * @throws MultiSystemJointError
     */
    public static ScDataMultiJointChannelInfo getSingleStableChannelInfo() throws MultiSystemJointError {
        ScDataMultiJointChannelInfo scDataMultiJointChannelInfo = null;
        // The default channel is converted and cached under its channel number, so a later batch
        // lookup of the same number reuses it instead of converting it again.
        DynamicObject scDataChannelCache = SystemJointChannelHelper.getDefaultJointChannelData();
        if (scDataChannelCache != null) {
            scDataMultiJointChannelInfo = ScDataMultiJointChannelMetaHelper.convertScDataChannelInfoCache(scDataChannelCache);
            ScDataMultiJointChannelMetaHelper.putScDataChannelInfoCache(scDataMultiJointChannelInfo.getChannelNumber(), scDataMultiJointChannelInfo);
        }
        // Reached only when SystemJointChannelHelper returns no default record. The failure
        // surfaces as a KDException with code "multisystemjointexception".
        if (scDataMultiJointChannelInfo == null) {
            String errorMessage = "协同无法处理当前数据，请联系管理员检查系统对接信息。";
            ErrorCode errorCode = new ErrorCode("multisystemjointexception", errorMessage);
            throw new KDException(errorCode);
        }
        return scDataMultiJointChannelInfo;
    }

    /**
     * 获取联总系统的渠道ID
     *
     * @return
     */
    public static String getCosmicJointDataChannelId() {
        // Stays null when no cosmic joint channel record exists, so callers must handle a null id.
        String jointDataChannelId = null;
        DynamicObject scDataChannelCache = SystemJointChannelHelper.getCosmicJointDataChannel();
        if (scDataChannelCache != null) {
            jointDataChannelId = scDataChannelCache.getString("id");
        }
        return jointDataChannelId;
    }

    /**
     * 获取多协同数据的配置信息
     * 如果渠道ID为空，则直接获取标准默认的渠道对接服务类，如果默认的找不到，则抛出异常
     *
     * @param channelId
     * @return
     */
    public static ScDataMultiJointChannelInfo getMultiScDataChannelInfo(String channelId) throws MultiSystemJointError {
        ScDataMultiJointChannelInfo scDataMultiJointChannelInfo = null;
        // channelId must not be null, because isEmpty is called on it directly. Only the empty
        // string falls back to the default channel; a blank string such as " " still goes to the
        // query.
        if (!channelId.isEmpty()) {
            // Only enabled records (enable "1") match, so a disabled channel id is treated the
            // same as an unknown one.
            Map<Object, DynamicObject> channelInfoCache = BusinessDataServiceHelper.loadFromCache("pbd_scdatachannel",
                    new QFilter[]{new QFilter("id", "=", channelId).and(new QFilter("enable", "=", "1"))});
            // A given but unusable id is an error here rather than a reason to fall back to the
            // default channel.
            if (channelInfoCache.isEmpty()) {
                String errorMessage = ResManager.loadKDString("没有获取到有效的渠道对接信息，对接系统无法处理本次请求。", "", "", new Object[0]);
                ErrorCode errorCode = new ErrorCode("multisystemjointexception", errorMessage);
                throw new KDException(errorCode);
            }
            // Every record found is converted and cached. The value returned is the last non-null
            // record in the map's iteration order.
            for (Map.Entry<Object, DynamicObject> entry : channelInfoCache.entrySet()) {
                DynamicObject scDataChannelCache = entry.getValue();
                if (scDataChannelCache != null) {
                    scDataMultiJointChannelInfo = ScDataMultiJointChannelMetaHelper.convertScDataChannelInfoCache(scDataChannelCache);
                    ScDataMultiJointChannelMetaHelper.putScDataChannelInfoCache(scDataMultiJointChannelInfo.getChannelNumber(), scDataMultiJointChannelInfo);
                }
            }
        } else {
            scDataMultiJointChannelInfo = getSingleStableChannelInfo();
        }
        return scDataMultiJointChannelInfo;
    }

    /**
     * 获取多个数据的渠道配置信息
     *
     * @param defaultStrategy
     * @return
     * @throws MultiSystemJointError
     */
    public static Map<Long, ScDataMultiJointChannelInfo> getMultiScDataChannelInfo(Map<Long, String> defaultStrategy) throws MultiSystemJointError {
        // 业务数据的渠道配置信息，稳定的数据，单据ID和渠道ID并非一一对应的关系。
        Map<Long, ScDataMultiJointChannelInfo> billOfChannelMap = new LinkedHashMap<>();
        // 该数据渠道信息为稳定数据，仅仅为了保证取到的单据ID和渠道ID的数据关系是正确的，属于中间数据，可以不返回。
        Map<String, ScDataMultiJointChannelInfo> dataChannelInfoMap = new HashMap<>(16);
        // An empty input map skips the query entirely and returns an empty map.
        if (!defaultStrategy.isEmpty()) {
            // Several bills may share one channel, so the "in" filter loads each referenced
            // channel once, however many bills point at it.
            Map<Object, DynamicObject> channelInfoCache = BusinessDataServiceHelper.loadFromCache("pbd_scdatachannel",
                    new QFilter[]{new QFilter("id", "in", defaultStrategy.values()).and(new QFilter("enable", "=", "1"))});
            if (channelInfoCache.isEmpty()) {
                String errorMessage = ResManager.loadKDString("没有获取到有效的渠道对接信息，对接系统无法处理本次请求。", "", "", new Object[0]);
                ErrorCode errorCode = new ErrorCode("multisystemjointexception", errorMessage);
                throw new KDException(errorCode);
            }
            for (Map.Entry<Object, DynamicObject> entry : channelInfoCache.entrySet()) {
                DynamicObject scDataChannelCache = entry.getValue();
                // A cache hit by channel number skips conversion. Either way the info is indexed
                // by channel id, which is the form the bill map holds.
                String channelNumber = scDataChannelCache.getString("number");
                ScDataMultiJointChannelInfo scDataMultiJointChannelInfo = ScDataMultiJointChannelMetaHelper.getScDataChannelInfo(channelNumber);
                if (scDataMultiJointChannelInfo != null) {
                    dataChannelInfoMap.put(scDataMultiJointChannelInfo.getChannelId(), scDataMultiJointChannelInfo);
                    continue;
                }
                scDataMultiJointChannelInfo = ScDataMultiJointChannelMetaHelper.convertScDataChannelInfoCache(scDataChannelCache);
                ScDataMultiJointChannelMetaHelper.putScDataChannelInfoCache(scDataMultiJointChannelInfo.getChannelNumber(), scDataMultiJointChannelInfo);
                dataChannelInfoMap.put(scDataMultiJointChannelInfo.getChannelId(), scDataMultiJointChannelInfo);
            }
            // Output order follows the input map's order. A bill whose channel is disabled or
            // missing maps to null, because get finds nothing for it. Example: {101→"7", 102→"7",
            // 103→"9"} with channel 9 disabled gives 101 and 102 channel 7's info and 103 null. If
            // every channel is unusable, the exception above fires instead.
            for (Map.Entry<Long, String> entry : defaultStrategy.entrySet()) {
                Long billId = entry.getKey();
                String entryValue = entry.getValue();
                billOfChannelMap.put(billId, dataChannelInfoMap.get(entryValue));
            }
        }
        return billOfChannelMap;
    }

    /**
     * 获取多数据中配置的多渠道信息
     *
     * @param entityNumber
     * @param billJointDataMap
     * @return
     * @throws MultiSystemJointError
     */
    public static Map<Long, ScDataMultiJointChannelInfo> getMultiChannelInfoJointChannelData(String entityNumber,
                                                                                             Map<Long, String> billJointDataMap) throws MultiSystemJointError {
        Map<Long, ScDataMultiJointChannelInfo> defaultStrategyMap = new HashMap<>(56);

        // 判断全部数据是不是存在没有渠道id
        boolean containEmptyJointChannelId = billJointDataMap.values().stream().anyMatch(row -> row.isEmpty() || row.trim().isEmpty());
        // When every bill carries a channel id, the batch lookup alone resolves them.
        if (!containEmptyJointChannelId) {
            // 全部数据都有渠道id
            defaultStrategyMap.putAll(MultiDataChannelHelper.getMultiScDataChannelInfo(billJointDataMap));
        } else {
            // 区分为渠道id为空的单据主键和渠道id不为空的单据主键
            List<Long> emptyJointChannelBillIds = new ArrayList<>();
            Map<Long, String> billJointMap = new HashMap<>();
            // The two conditions are complements, so each bill lands in exactly one group: blank
            // ids go to the rule matching, and the others go to the batch lookup.
            billJointDataMap.forEach((key, value) -> {
                if (value.trim().isEmpty()) {
                    emptyJointChannelBillIds.add(key);
                }
                if (!value.isEmpty() && !value.trim().isEmpty()) {
                    billJointMap.put(key, value);
                }
            });
            // 添加渠道ID非空的数据
            defaultStrategyMap.putAll(MultiDataChannelHelper.getMultiScDataChannelInfo(billJointMap));
            if (!emptyJointChannelBillIds.isEmpty()) {
                // 添加渠道ID空值的数据
                defaultStrategyMap.putAll(MultiDataChannelHelper.calStrategyConfigJointChannel(entityNumber, emptyJointChannelBillIds));
            }
        }
        return defaultStrategyMap;
    }

    /**
     * 获取匹配规则配置的对接信息
     *
     * @param entityNumber
     * @param emptyJointBillIds
     * @return
     * @throws MultiSystemJointError
     */
    public static Map<Long, ScDataMultiJointChannelInfo> calStrategyConfigJointChannel(String entityNumber,
                                                                                       List<Long> emptyJointBillIds) throws MultiSystemJointError {
        Map<Long, ScDataMultiJointChannelInfo> scDataChannelInfoMap = new HashMap<>();
        // The default channel is resolved before any rule runs. Its absence therefore throws even
        // when every bill would have matched a rule.
        ScDataMultiJointChannelInfo scDataMultiJointChannelInfo = MultiDataChannelHelper.getSingleStableChannelInfo();

        // 获取数据处理匹配的规则
        Map<String, String> filterStrategy = MultiSystemJointStrategyMatchHelper.getFilterStrategy(entityNumber);
        if (!filterStrategy.isEmpty()) {
            List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
            // The full bills are loaded once by id and reused for evaluating every rule.
            dynamicObjects.addAll(Arrays.asList(BusinessDataServiceHelper.load(emptyJointBillIds.toArray(), EntityMetadataCache.getDataEntityType(entityNumber))));
            for (Map.Entry<String, String> entry : filterStrategy.entrySet()) {
                String filterExpression = entry.getValue();
                String configJointId = entry.getKey();
                // 使用方案中的渠道对接信息和数据添加
                ScDataMultiJointChannelInfo multiScDataMultiJointChannelInfo = MultiDataChannelHelper.getMultiScDataChannelInfo(configJointId);
                List<Long> filterData = MultiSystemJointStrategyMatchHelper.filterData(entityNumber, dynamicObjects, filterExpression);
                // 循环遍历匹配规则的数据，单一数据满足多个规则时抛出异常
                for (Long billId : filterData) {
                    // Rules must not overlap on these bills. Example: if bill 5 matches rule A and
                    // then rule B, the check on rule B finds A's entry and throws.
                    ScDataMultiJointChannelInfo dataChannelInfo = scDataChannelInfoMap.get(billId);
                    if (dataChannelInfo != null) {
                        String errorMessage = ResManager.loadKDString("根据匹配规则，单一数据满足多个规则，系统对接渠道无法处理。", "", "", new Object[0]);
                        ErrorCode errorCode = new ErrorCode("multisystemjointexception", errorMessage);
                        throw new KDException(errorCode);
                    }
                    // Because of the check above, this always inserts.
                    scDataChannelInfoMap.putIfAbsent(billId, multiScDataMultiJointChannelInfo);
                }
            }

            // Bills that no rule matched are collected here. Example: ids [1, 2, 3] where a rule
            // matches only 2 leaves [1, 3], and both get the default channel.
            List<Long> notMatchBillIds = null;
            if (scDataChannelInfoMap.isEmpty()) {
                notMatchBillIds = emptyJointBillIds;
            } else {
                notMatchBillIds = emptyJointBillIds.stream().filter(row -> !scDataChannelInfoMap.containsKey(row)).collect(Collectors.toList());
            }

            if (!notMatchBillIds.isEmpty()) {
                for (Long billId : notMatchBillIds) {
                    scDataChannelInfoMap.put(billId, scDataMultiJointChannelInfo);
                }
            }
        } else {
            // 没有匹配规则时全部使用默认渠道
            for (Long billId : emptyJointBillIds) {
                scDataChannelInfoMap.put(billId, scDataMultiJointChannelInfo);
            }
        }
        return scDataChannelInfoMap;
    }

    /**
     * 获取数据属于哪一个数据架构的渠道ID
     *
     * @param iscDataSourceId
     * @return
     */
    public static String getChannelDataId(Long iscDataSourceId, Long iscDataLinkId) {
        // Looks up the channel by ISC data source. If the stored link already equals
        // iscDataLinkId, the id is returned as is. Otherwise the link and modifier fields are
        // rewritten and saved. If no record exists, a new one is created. iscDataLinkId must be
        // non-null, because equals is called on it.
        String dataChannelId = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("pbd_scdatachannel",
                new QFilter[]{new QFilter("iscdatasource", "=", iscDataSourceId)});
        if (dynamicObject != null) {
            Long channelIscLink = dynamicObject.getLong("isclink.id");
            if (iscDataLinkId.equals(channelIscLink)) {
                dataChannelId = dynamicObject.getString("id");
            } else {
                // Without a usable request context, getCurrUserId throws a RuntimeException and
                // the user id 1 is used instead.
                Long currUserId = null;
                try {
                    currUserId = RequestContext.get().getCurrUserId();
                } catch (RuntimeException e) {
                    currUserId = 1L;
                }
                // The changed fields are persisted by updateChannelData, and the existing id is
                // returned.
                dynamicObject.set("isclink_id", iscDataLinkId);
                dynamicObject.set("modifier_id", currUserId);
                dynamicObject.set("modifytime", TimeServiceHelper.now());

                dataChannelId = MultiDataChannelHelper.updateChannelData(dynamicObject);
            }
        } else {
            dataChannelId = MultiDataChannelHelper.saveChannelData(iscDataSourceId);
        }
        return dataChannelId;
    }

    /**
     * 获取数据属于哪一个数据架构的渠道ID
     *
     * @param iscDataSourceId
     * @return
     */
    public static String getChannelDataId(Long iscDataSourceId) {
        // Unlike the two-argument form, an existing record is returned without comparing or
        // updating its link. Only the id, iscdatasource and iscdatalink fields are loaded.
        String dataChannelId = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("pbd_scdatachannel", "id,iscdatasource,iscdatalink",
                new QFilter[]{new QFilter("iscdatasource", "=", iscDataSourceId)});
        if (dynamicObject != null) {
            dataChannelId = dynamicObject.getString("id");
        } else {
            dataChannelId = MultiDataChannelHelper.saveChannelData(iscDataSourceId);
        }
        return dataChannelId;
    }

    /**
     * 更新渠道实体
     *
     * @param dynamicObject
     * @return
     */
    public static String updateChannelData(DynamicObject dynamicObject) {
        // Persists through SRMStoreDataTraceHelper and returns the id already on the object; no
        // new id is produced.
        SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[]{dynamicObject});
        return dynamicObject.getString("id");
    }

    /**
     * 保存渠道实体
     *
     * @param iscDataSourceId
     * @return
     */
    public static String saveChannelData(Long iscDataSourceId) {
        // Returns null when the save reports failure without throwing.
        String dataChannelId = null;
        DynamicObject channelData = BusinessDataServiceHelper.newDynamicObject("pbd_scdatachannel");
        // The data source supplies the channel's name and its link (dblink) id.
        DynamicObject iscDataSource = BusinessDataServiceHelper.loadSingleFromCache(iscDataSourceId, "isc_data_source");
        channelData.set("name", iscDataSource.getString("name"));
        channelData.set("iscdatasource_id", iscDataSourceId);
        channelData.set("isclink_id", iscDataSource.getLong("dblink.id"));
        // New channels are created enabled, so the enable "1" filters in the lookups above find
        // them.
        channelData.set("enable", "1");

        //根据连接类型，自动获取到对应的渠道类型
        DynamicObject channelType = MultiChannelTypeFactoryHelper.getStdJointSystemType(iscDataSource.getString("connection_type"));
        if (channelType == null) {
            String errorMessage = ResManager.loadKDString("暂不支持此种连接类型的业务，请联系技术支持。", "", "", new Object[0]);
            ErrorCode errorCode = new ErrorCode("multisystemjointexception", errorMessage);
            throw new KDException(errorCode);
        }
        channelData.set("jointchanneltype", channelType.getString("id"));
        channelData.set("channelfactoryclass", channelType.getString("jointchannelfactoryclass"));

        // 获取对应系统标准默认的接口类
        String jointsystemtype = channelType.getString("jointsystemtype");
        // The channel class is the standard class for the type's jointsystemtype.
        channelData.set("channelclass", MultiChannelTypeFactoryHelper.getStdJointSystemTypeChannelClass(jointsystemtype));

        Long currUserId = null;
        try {
            currUserId = RequestContext.get().getCurrUserId();
        } catch (RuntimeException e) {
            currUserId = 1L;
        }
        channelData.set("creator", currUserId);
        channelData.set("createtime", TimeServiceHelper.now());
        try {
            // Only one record is saved, so the first success primary key is the new channel's id.
            OperationResult operationResult = SaveServiceHelper.saveOperate("pbd_scdatachannel", new DynamicObject[]{channelData}, OperateOption.create());
            if (operationResult != null && operationResult.isSuccess()) {
                dataChannelId = operationResult.getSuccessPkIds().get(0).toString();
            }
        } catch (RuntimeException exception) {
            SRMStoreExceptionTraceHelper.saveExceptionData(exception);
            throw new KDBizException(new ErrorCode("", String.valueOf(exception.getMessage())), new Object[]{exception});
        }
        return dataChannelId;
    }

    /**
     * 检查渠道是否被引用
     *
     * @param channelId
     * @return
     */
    public static String checkBillReference(String channelId) {
        // Returns an empty string when channelId is null or blank, or when no bill references the
        // channel. Otherwise it returns exactly one message.
        StringBuilder checkMessage = new StringBuilder();
        if (channelId != null && !channelId.trim().isEmpty()) {
            boolean exists = QueryServiceHelper.exists("pur_order", new QFilter[]{new QFilter("materialentry.jointdatachannelid", "=", channelId)});
            if (exists) {
                checkMessage.append(ResManager.loadKDString("渠道数据已经被采购订单引用，不允许删除。", "", "", new Object[0]));
            }
            // Purchase orders, receipts and in-stock bills are checked in that order, and checking
            // stops at the first entity that references the channel.
            if (checkMessage.length() == 0) {
                exists = QueryServiceHelper.exists("pur_receipt", new QFilter[]{new QFilter("materialentry.jointdatachannelid", "=", channelId)});
                if (exists) {
                    checkMessage.append(ResManager.loadKDString("渠道数据已经被采购收货单引用，不允许删除。", "", "", new Object[0]));
                }
            }
            if (checkMessage.length() == 0) {
                exists = QueryServiceHelper.exists("pur_instock", new QFilter[]{new QFilter("materialentry.jointdatachannelid", "=", channelId)});
                if (exists) {
                    checkMessage.append(ResManager.loadKDString("渠道数据已经被采购入库单引用，不允许删除。", "", "", new Object[0]));
                }
            }
        }
        return checkMessage.toString();
    }
}
