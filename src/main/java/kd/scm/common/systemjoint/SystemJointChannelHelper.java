/*
 * Looks up data-channel records of the pbd_scdatachannel entity through the cached loader, by id,
 * by joint system type, by default flag or by number, and resolves a channel's integration
 * database link. The default lookup tries the isdefault flag first and falls back to the
 * connecterp system parameter. The Cosmic lookup tries the channel numbered cosmichandleservice,
 * then that default.
 */
package kd.scm.common.systemjoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.ParamUtil;

public final class SystemJointChannelHelper {
    public static DynamicObject getJointChannelData(String channelId) {
        return BusinessDataServiceHelper.loadSingleFromCache("pbd_scdatachannel"
                , new QFilter[]{new QFilter("id", QCP.equals, channelId)});

    }

    /**
     * Both conditions must hold: the channel type's joint system type equals the argument and
     * isdefault is "1".
     */
    public static DynamicObject getDefaultChannel(String jointSystemType) {
        return BusinessDataServiceHelper.loadSingleFromCache("pbd_scdatachannel"
                , new QFilter[]{new QFilter("jointchanneltype.jointsystemtype", QCP.equals, jointSystemType)
                        .and(new QFilter("isdefault", QCP.equals, "1"))
        });
    }

    public static DynamicObject getJointChannelSystemType(String jointSystemType) {
        return BusinessDataServiceHelper.loadSingleFromCache("pbd_scdatachannel"
                , new QFilter[]{new QFilter("jointchanneltype.jointsystemtype", QCP.equals, jointSystemType)
        });
    }


    /**
     * Gives the id of the channel from getDefaultJointChannelData as a string, or null when no
     * default channel is found.
     */
    public static String getDefaultJointChannelId() {
        String jointChannelId = null;
        DynamicObject dynamicObject = getDefaultJointChannelData();
        if (dynamicObject != null) {
            jointChannelId = dynamicObject.getString("id");
        }
        return jointChannelId;
    }

    /**
     * True only when the channel's joint system type equals the given type; a null channel leaves
     * the type null and so gives false. The type argument must not be null, since equals is called
     * on it.
     */
    public static boolean hasSpecJointType(DynamicObject jointChannelCache, String jointSystemTypeParam) {
        String jointSystemType = null;
        if (jointChannelCache != null) {
            jointSystemType = jointChannelCache.getString("jointchanneltype.jointsystemtype");
        }
        return jointSystemTypeParam.equals(jointSystemType);
    }

    /**
     * Loads the channel by id first, then applies the record-based check.
     */
    public static boolean hasSpecJointType(String jointChannelData, String jointSystemTypeParam) {
        DynamicObject jointChannelCache = getJointChannelData(jointChannelData);
        return hasSpecJointType(jointChannelCache, jointSystemTypeParam);
    }

    /**
     * Prefers the "dblink" under the channel's data source. Only when the channel has no data
     * source does it read the link field chosen directly on the channel. The link record is loaded
     * with loadSingle rather than the cached loader. Returns null for a null channel or when the
     * chosen path holds no link.
     */
    public static DynamicObject getJointDataIscLink(DynamicObject jointChannelCache) {
        DynamicObject iscLinkData = null;
        if (jointChannelCache != null) {
            DynamicObject iscDataSource = jointChannelCache.getDynamicObject(SystemJointConstant.ISCDATASOURCE);
            if (iscDataSource != null) {
                DynamicObject dblink = iscDataSource.getDynamicObject("dblink");
                if (dblink != null) {
                    iscLinkData = BusinessDataServiceHelper.loadSingle(dblink.getPkValue(), SystemJointConstant.ISCMETA_ISCDATABASELINK);
                }
            } else {
                //本底之前的渠道，可能直接选择了数据连接字段
                DynamicObject iscLinkJointData = jointChannelCache.getDynamicObject("iscblink");
                if (iscLinkJointData != null) {
                    iscLinkData = BusinessDataServiceHelper.loadSingle(iscLinkJointData.getPkValue(), SystemJointConstant.ISCMETA_ISCDATABASELINK);
                }
            }
        }
        return iscLinkData;
    }

    public static DynamicObject getDefaultJointChannelData() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("pbd_scdatachannel"
                , new QFilter[]{new QFilter("isdefault", QCP.equals, "1")});
        // Reads the connecterp value from the application parameters and finds the channel whose
        // connecterp field equals it; a null or empty value leaves the result null.
        if (dynamicObject == null) {
            //无默认渠道时，按系统参数connecterp查找
            Object connecterp = ParamUtil.getParamObj("eae607fb000143ac", SystemJointConstant.CONNECTERPPARAMKEY);
            if (connecterp != null && !connecterp.toString().isEmpty()) {
                dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("pbd_scdatachannel"
                        , new QFilter[]{new QFilter(SystemJointConstant.CONNECTERPPARAMKEY, QCP.equals, connecterp)});
            }
        }
        return dynamicObject;
    }

    public static DynamicObject getCosmicJointDataChannel() {
        DynamicObject scdatachannelcache = BusinessDataServiceHelper.loadSingleFromCache("pbd_scdatachannel"
                , new QFilter[]{new QFilter(SystemJointConstant.NUMBERPARAMKEY, QCP.equals, "cosmichandleservice")});
        if (scdatachannelcache == null) {
            scdatachannelcache = getDefaultJointChannelData();
        }
        return scdatachannelcache;
    }
}
