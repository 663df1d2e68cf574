/*
 * Builds a channel info object from an enabled channel record, and can store such an object as
 * JSON in the application cache. getScDataChannelInfo goes through getDbScDataChannelInfo, which
 * loads the record by number and enable flag and converts it with convertScDataChannelInfoCache.
 * putScDataChannelInfoCache writes a given object under a key derived from the channel number. The
 * lookup path reads the record store on each call rather than the application cache.
 */
package kd.scm.common.helper.multisystemjoint.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.scdatahandle.util.CacheKeyUtil;

/**
 * <p>通道元模型缓存相关操作</p>
 */
public class ScDataMultiJointChannelMetaHelper {


    private static IAppCache getAppCache() {
        return AppCache.get("scdatachannelmeta");
    }

    /**
     * Returns null when no enabled channel has this number. A channel whose type cannot be
     * resolved throws from the conversion instead.
     */
    public static ScDataMultiJointChannelInfo getScDataChannelInfo(String channelNumber) {
        ScDataMultiJointChannelInfo scDataMultiJointChannelInfo;

        scDataMultiJointChannelInfo = getDbScDataChannelInfo(channelNumber);
        return scDataMultiJointChannelInfo;
    }


    /**
     * <p>把单据转换为缓存对象</p>
     */
    public static ScDataMultiJointChannelInfo convertScDataChannelInfoCache(DynamicObject scdatachannelcache) {
        ScDataMultiJointChannelInfo scDataMultiJointChannelInfo = new ScDataMultiJointChannelInfo();
        scDataMultiJointChannelInfo.setChannelId(scdatachannelcache.getString("id"));//通道Id
        scDataMultiJointChannelInfo.setChannelNumber(scdatachannelcache.getString("number"));//通道 number

        String channelclass = scdatachannelcache.getString("channelclass");
        if (channelclass != null) {
            scDataMultiJointChannelInfo.setChannelClass(channelclass);
        }
        String connecterp =  scdatachannelcache.getString("connecterp");
        if (connecterp != null) {
            scDataMultiJointChannelInfo.setConnecterp(connecterp);
        }
        // Link and data-source references are optional. When one is absent, its id and number, and
        // for the link the database type, stay null on the result.
        DynamicObject isclink = scdatachannelcache.getDynamicObject("isclink");
        if (isclink != null) {
            scDataMultiJointChannelInfo.setIscLink(isclink.getLong("id"));//通道连接
            scDataMultiJointChannelInfo.setDatabaseType(isclink.getString("database_type"));
            scDataMultiJointChannelInfo.setIscLinkNumber(isclink.getString("number"));
        }
        DynamicObject iscdatasource = scdatachannelcache.getDynamicObject("iscdatasource");
        if (iscdatasource != null) {
            scDataMultiJointChannelInfo.setIscDataSource(iscdatasource.getLong("id"));//第三方数据库
            scDataMultiJointChannelInfo.setIscDataSourceNumber(iscdatasource.getString("number"));
        }

        DynamicObject jointchanneltype = scdatachannelcache.getDynamicObject("jointchanneltype");

        // 通道类型未带出对接系统字段时，重新加载完整的通道类型
        DynamicProperty isclinktypeproperty = jointchanneltype == null ? null : jointchanneltype.getDynamicObjectType().getProperty("jointsystemtype");
        if (jointchanneltype != null && isclinktypeproperty == null) {
            jointchanneltype = BusinessDataServiceHelper.loadSingleFromCache(jointchanneltype.getString("id"), "pbd_datachanneltype");
        }

        // A channel without a type, or whose type id no longer loads, is rejected with an
        // exception rather than returned as partial info.
        if (jointchanneltype == null) {
            // 通道类型不存在
            throw new KDException(new ErrorCode("", ""));
        }
        scDataMultiJointChannelInfo.setChannelTypeId(jointchanneltype.getString("id"));//通道类型
        scDataMultiJointChannelInfo.setChannelTypeNumber(jointchanneltype.getString("number"));//通道类型
        scDataMultiJointChannelInfo.setJointSystemType(jointchanneltype.getString("jointsystemtype"));
        // 设置默认通道标志
        scDataMultiJointChannelInfo.setIsDefault(scdatachannelcache.getBoolean("isdefault"));
        return scDataMultiJointChannelInfo;
    }


    /**
     * <p>把对象放入缓存</p>
     */
    public static void putScDataChannelInfoCache(String channelNumber, ScDataMultiJointChannelInfo scDataMultiJointChannelInfo) {
        // The key combines the fixed "pur" argument with the channel number through CacheKeyUtil,
        // so each channel number maps to one cache entry and a later put overwrites the earlier
        // one.
        String makeCacheKey = getCacheKey(channelNumber);
        getAppCache().put(makeCacheKey, SerializationUtils.toJsonString(scDataMultiJointChannelInfo));
    }


    private static String getCacheKey(String channelNumber) {
        return CacheKeyUtil.makeCacheKey("pur", channelNumber);
    }


    private static ScDataMultiJointChannelInfo getDbScDataChannelInfo(String channelNumber) {
        ScDataMultiJointChannelInfo scDataMultiJointChannelInfo = null;
        // Only records with enable equal to "1" match, so a disabled channel yields null just as
        // an unknown number does.
        DynamicObject scdatachannel = BusinessDataServiceHelper.loadSingleFromCache("pbd_scdatachannel", new QFilter[]{new QFilter("number", "=", channelNumber)
                .and(new QFilter("enable", "=", "1"))});
        if (scdatachannel != null) {
            scDataMultiJointChannelInfo = convertScDataChannelInfoCache(scdatachannel);
        }
        return scDataMultiJointChannelInfo;
    }
}
