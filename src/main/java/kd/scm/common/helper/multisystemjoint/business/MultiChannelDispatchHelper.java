/*
 * Works out which external-system data channel configuration applies to a batch of bills, and
 * whether any bill refers to a configured channel. The public lookups gather channel ids into a
 * set in one of two ways: by grouping a query over the given bill ids, or by reading the first
 * entry row of each bill already in memory. A private resolver then accepts at most one distinct
 * id. It returns that channel's cached configuration, or the default channel when the id is
 * absent, null or blank. hasDefaultJointChannel and getJointSystemType build on the lookup over
 * "materialentry" rows. checkMultiJointSystem works on its own and asks whether any entity's
 * material entries point at a configured channel.
 */
package kd.scm.common.helper.multisystemjoint.business;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

/**
 * 异构系统数据处理辅助类
 * 包含工具类的一些常见操作
 * 
 */
public final class MultiChannelDispatchHelper {

    /**
     * Used only to warn when a bill's first entry row cannot be read.
     */
    private static final Log log = LogFactory.getLog( MultiChannelDispatchHelper.class);

    /**
     * 检查实体的物料明细中是否存在已配置的异构渠道数据
     * @param verifyEntityNumbers 待检查的实体标识
     * @return 任一实体存在异构渠道数据时返回true
     */
    public static boolean checkMultiJointSystem(Collection<String> verifyEntityNumbers) {
        // An empty collection leaves this false and runs no query.
        boolean multiJointFlag = Boolean.FALSE;
        // 通过缓存全量加载多渠道数据配置
        Map<Object, DynamicObject> channelCacheMap = BusinessDataServiceHelper.loadFromCache( "pbd_scdatachannel", "id", new QFilter[] { QFilter.of( "1=1", new Object[0] ) } );
        for ( String entityNumber : verifyEntityNumbers ) {
            // One exists query per entity, in iteration order; the loop stops at the first hit, so
            // later entities are never queried.
            multiJointFlag = QueryServiceHelper.exists( entityNumber, new QFilter[] { new QFilter( "materialentry.jointdatachannelid", "in", channelCacheMap.keySet() ) } );
            if ( multiJointFlag ) {
                break;
            }
        }
        return multiJointFlag;
    }

    /**
     * 获取单据对应的异构系统渠道信息<br>
     * 仅支持单据-单条唯一的渠道配置查询
     * @param billEntity    单据实体
     * @param billIds       单据ID
     * @param queryStr       查询字段串
     * @return 异构渠道缓存对象
     */
    public static DynamicObject getBillJointChannelCache(String billEntity, Object[] billIds, String queryStr) {
        Set<String> jointDataChannelIds = new HashSet<>( 23);
        // queryStr must select a jointdatachannelid field, because the grouping below reads it.
        // The outer data set is closed by try-with-resources.
        try ( DataSet dataSet = QueryServiceHelper.queryDataSet( "", billEntity, queryStr, new QFilter[] { new QFilter( "id", "in", billIds ) }, "id" ); ) {
            // Grouping collapses rows to one per distinct channel id, so five entry rows on the
            // same channel add a single id to the set.
            DataSet groupDataSet = dataSet.groupBy( new String[] { "jointdatachannelid" } ).finish();
            while ( groupDataSet.hasNext() ) {
                Row row = groupDataSet.next();
                String jointdatachannelid = row.getString( "jointdatachannelid" );
                jointDataChannelIds.add( jointdatachannelid );
            }
            groupDataSet.close();
        } 
        // Runs after the data set is closed. Zero ids gives the default channel, and two or more
        // ids throw.
        return getSingleJointChannelId(jointDataChannelIds);
    }
    
    /**
     * 获取单据对应的异构系统渠道信息<br>
     * 仅支持单据-单条唯一的渠道配置查询
     * @param billEntity    单据实体
     * @param billIds       单据ID
     * @param queryStr       查询字段串
     * @return 异构渠道缓存对象
     */
    public static DynamicObject getBillJointChannelCache(String billEntity,Set<Long> billIds, String queryStr) {
        Set<String> jointDataChannelIds = new HashSet<>( 23);
        // Identical to the array overload except that the ids arrive as a Set of Long.
        try ( DataSet dataSet = QueryServiceHelper.queryDataSet( "", billEntity, queryStr, new QFilter[] { new QFilter( "id", "in", billIds ) }, "id" ); ) {
            DataSet groupDataSet = dataSet.groupBy( new String[] { "jointdatachannelid" } ).finish();
            while ( groupDataSet.hasNext() ) {
                Row row = groupDataSet.next();
                String jointdatachannelid = row.getString( "jointdatachannelid" );
                jointDataChannelIds.add( jointdatachannelid );
            }
            groupDataSet.close();
        } 
        return getSingleJointChannelId(jointDataChannelIds);
    }
    
    /**
     * 获取单据对应的异构系统渠道信息<br>
     * 注：直接读取各单据明细首行的渠道字段，无需根据ID重新加载，适用DynamicObject对象为简单表头表体的场景
     * @param dynamicObjects    单据对象
     * @param entryKey 明细标识
     * @return 异构渠道缓存对象
     */
    public static DynamicObject getBillSingleJointChannelCache(DynamicObject[] dynamicObjects,String entryKey) {
        Set<String> jointDataChannelIds = new HashSet<>( 23);
        DynamicObjectCollection rows;
        // Each bill adds exactly one id. For example, bills whose first rows hold "100" and null
        // give {"100", ""}, two ids, and resolution throws.
        for (DynamicObject bill : dynamicObjects) {
            rows = bill.getDynamicObjectCollection(entryKey);
            // The property is looked up on the entry type, so an entry without the field adds ""
            // instead of failing. This works even when the collection is empty.
            DynamicProperty jointChannelProperty  = rows.getDynamicObjectType().getProperty("jointdatachannelid");
            String jointChannelId = "";
            if(jointChannelProperty != null) {
                try {
                    if(!rows.isEmpty()) {
                        DynamicObject row = rows.get(0);
                        Object jointChannelIdValue = jointChannelProperty.getValue(row);
                        if(jointChannelIdValue != null) {
                            jointChannelId = String.valueOf(jointChannelIdValue);
                        }
                    }
                }catch(RuntimeException runtimeException) {
                    // A failed read is only logged. The id stays "", so the bill counts as using
                    // the default channel.
                    log.warn(String.valueOf(runtimeException.getMessage()));
                }
                jointDataChannelIds.add(jointChannelId);
            }else {
                jointDataChannelIds.add(jointChannelId);
            }
        }
      
        return getSingleJointChannelId(jointDataChannelIds);
    }
    
    /**
     * 是否存在启用中的异构系统
     * @param dynamicObjects 单据对象
     * @param systemJointTypeParam 异构系统类型
     */
    public static boolean hasDefaultJointChannel(DynamicObject[] dynamicObjects, String systemJointTypeParam) {
        // Reads the "materialentry" rows through the single-argument lookup, then checks the
        // resolved channel's type.
        DynamicObject jointChannelData = getBillSingleJointChannelCache(dynamicObjects);
        return hasDefaultJointChannel(jointChannelData, systemJointTypeParam);
    }

    /**
     * 获取单据物料明细上配置的异构渠道缓存
     * @param dynamicObjects 单据对象
     * @return 异构渠道缓存对象
     */
    public static DynamicObject getBillSingleJointChannelCache(DynamicObject[] dynamicObjects) {
        return getBillSingleJointChannelCache(dynamicObjects,"materialentry");
    }
    
    /**
     * 是否存在启用中的异构系统
     * @param jointChannelCache
     * @param systemJointTypeParam
     */
    public static boolean hasDefaultJointChannel(DynamicObject jointChannelCache, String systemJointTypeParam) {
        return SystemJointChannelHelper.hasSpecJointType(jointChannelCache,systemJointTypeParam);
    }

    /**
     * 获取异构系统类型
     * @param dynamicObjects 单据对象
     * @return 异构系统类型，未取到渠道时为null
     */
    public static String getJointSystemType(DynamicObject[] dynamicObjects) {
        DynamicObject dynamicObject = getBillSingleJointChannelCache(dynamicObjects);
        String jointSystemType = null;
        if (dynamicObject != null) {
            // Reads the system type through the channel's type reference. It stays null only when
            // no channel record was resolved.
            jointSystemType = dynamicObject.getString("jointchanneltype.jointsystemtype");
        }
        return jointSystemType;
    }

    /**
     *从标识异构渠道ID的集合中获取对应的异构渠道对象，渠道ID为空时取默认渠道
     * @param jointDataChannelIds 异构渠道ID集合
     * @return 异构渠道缓存对象
     */
    private static DynamicObject getSingleJointChannelId(Set<String> jointDataChannelIds) {
        // An empty set, for instance when no bill ids matched, keeps this "" and leads to the
        // default channel.
        String singleJointChannelId = "";
        if ( !jointDataChannelIds.isEmpty() ) {
            // Two or more distinct ids, including a real id alongside "", raise a KDException
            // instead of choosing one.
            if ( jointDataChannelIds.size() != 1 ) {
                throw new KDException( new ErrorCode( "", ResManager.loadKDString( "与异构系统同步单据场景中，单次输出同步请求不支持多个渠道数据处理。", "", "", new Object[0] ) ), new Object[0] );
            } else {
                // A single null id, as grouping yields for rows with no channel, maps to "" so the
                // default channel is used.
                singleJointChannelId = jointDataChannelIds.contains( null ) ? "" : jointDataChannelIds.iterator().next();
            }
        }
        DynamicObject jointDataCache = null;
        // trim makes a whitespace-only id count as blank as well.
        if ( singleJointChannelId.trim().isEmpty() ) {
            jointDataCache = SystemJointChannelHelper.getDefaultJointChannelData();
        } else {
            jointDataCache = SystemJointChannelHelper.getJointChannelData( singleJointChannelId );
        }
        return jointDataCache;
    }

}
