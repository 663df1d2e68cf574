/*
 * Translates between the identifiers used to connect to external systems. A data-source connect
 * type maps to a channel system type and its cached pbd_datachanneltype record. A channel type
 * number maps to a factory class name configured on that record. A system type maps to the
 * built-in handler and channel service class names, and to the integration connect type. Most
 * methods are pure switch lookups that log the mapping and return null on no match. Only the first
 * two read cached records. Because every method switches on a String, a null argument throws
 * NullPointerException.
 */
package kd.scm.common.helper.multisystemjoint.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.multisystemjoint.jointchannel.ScMultiCosmicChannelHandleService;
import kd.scm.common.helper.multisystemjoint.jointchannel.ScMultiEASChannelHandleService;
import kd.scm.common.helper.multisystemjoint.jointchannel.ScMultiRemoteCosmicChannelHandleService;
import kd.scm.common.helper.multisystemjoint.jointchannel.ScMultiXkChannelHandleService;
import kd.scm.common.helper.scdatahandle.channel.CosmicChannelService;
import kd.scm.common.helper.scdatahandle.channel.EASChannelService;
import kd.scm.common.helper.scdatahandle.channel.XKChannelService;

public final class MultiChannelTypeFactoryHelper {

    private static final Log log = LogFactory.getLog(MultiChannelTypeFactoryHelper.class);

    /**
     * 根据数据源连接类型获取对应的标准渠道类型
     * @param dataSourceConnectType pbd_datasource数据源连接类型
     * @return DynamicObject datachanneltype
     */
    public static DynamicObject getStdJointSystemType(String dataSourceConnectType) { 
        String channelType = null;
        // "k3cloud" becomes "xkcloud"; the other values pass through unchanged. getIscConnectType
        // applies the reverse mapping.
        switch(dataSourceConnectType) {
            case "eas":
                channelType = "eas";
                break;
            case "k3cloud":
                channelType = "xkcloud";
                break;
            case "ierp":
                channelType = "ierp";
                break;
            case "self":
                channelType = "self";
                break;  
            // An unmatched type leaves channelType null, and the cache query below still runs with
            // that value.
            default:;
        }
        log.info("dataSourceConnectType:{},channelType:{}",dataSourceConnectType,channelType);
        // Returns the single cached channel-type record whose jointsystemtype equals the mapped
        // value.
        return BusinessDataServiceHelper.loadSingleFromCache("pbd_datachanneltype",
                new QFilter[] {new QFilter("jointsystemtype", "=",channelType)});
    }

    /**
     * 根据渠道类型编码获取业务配置的工厂类名称
     * @param channelTypeNumber pbd_datachanneltype number
     * @return 工厂类名称
     */
    public static String getChannelTypeFactoryClass(String channelTypeNumber) {
        String channelTypeClass = null;
        DynamicObject datachanneltypecache = BusinessDataServiceHelper.loadSingleFromCache("pbd_datachanneltype",
                new QFilter[] {new QFilter("number", "=",channelTypeNumber)});
        // The class name comes from the record's jointchannelfactoryclass field, so it is set per
        // channel type in configuration rather than in this switch.
        channelTypeClass = datachanneltypecache.getString("jointchannelfactoryclass");
        log.info("channelTypeNumber:{},channelTypeClass:{}",channelTypeNumber,channelTypeClass);
        return channelTypeClass;
    }
    
    /**
     * 根据枚举-jointsystemtype 获取工厂的class
     * @param jointsystemtype
     * @return 工厂类名称，未匹配时为null
     */
    public static String getStdJointSystemTypeFactoryClass(String jointsystemtype) {
        String channelTypeClass = null;
        // All four system types, ierp included, have a handler class here.
        switch(jointsystemtype) {
            case "eas":
                channelTypeClass = ScMultiEASChannelHandleService.class.getName();
                break;
            case "xkcloud":
                channelTypeClass = ScMultiXkChannelHandleService.class.getName();
                break;
            case "self":
                channelTypeClass = ScMultiCosmicChannelHandleService.class.getName();
                break;
            case "ierp":
                channelTypeClass = ScMultiRemoteCosmicChannelHandleService.class.getName();
                break;
            default:;
        }
        log.info("jointsystemtype:{},channelTypeClass:{}",jointsystemtype,channelTypeClass);
        return channelTypeClass;
    }
    
    /**
     * 根据枚举-jointsystemtype 获取渠道服务类class
     * @param jointsystemtype
     * @return 渠道服务类名称，未匹配时为null
     */
    public static String getStdJointSystemTypeChannelClass(String jointsystemtype) {
        String channelClass = null;
        // Unlike the factory lookup, there is no "ierp" case, so "ierp" returns null here.
        switch(jointsystemtype) {
            case "eas":
                channelClass = EASChannelService.class.getName();
                break;
            case "xkcloud":
                channelClass = XKChannelService.class.getName();
                break;
            case "self":
                channelClass = CosmicChannelService.class.getName();
                break;
            default:;
        }
        log.info("jointsystemtype:{},channelClass:{}",jointsystemtype,channelClass);
        return channelClass;
    }

    /**
     * 根据渠道类型（枚举jointsystemtype）获取集成连接类型
     * @param channelType pbd_datachanneltype jointsystemtype
     * @return 集成连接类型，未匹配时为null
     */
    public static String getIscConnectType(String channelType) {
        String iscConnectType = null;
        // Inverse of getStdJointSystemType's mapping: "xkcloud" gives "k3cloud", and the other
        // known values map to themselves.
        switch(channelType) {
            case "eas":
                iscConnectType = "eas";
                break;
            case "xkcloud":
                iscConnectType = "k3cloud";
                break;
            case "self":
                iscConnectType = "self";
                break;  
            case "ierp":
                iscConnectType = "ierp";
                break;
            default:;
        }
        log.info("channelType:{},iscConnectType:{}",channelType,iscConnectType);
        return iscConnectType;
    }

  
}
