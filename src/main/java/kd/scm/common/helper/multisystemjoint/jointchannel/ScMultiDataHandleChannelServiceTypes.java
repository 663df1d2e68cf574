/*
 * Resolves the channel handler class for a channel and creates an instance of it. Class names are
 * kept in the application cache "SCM_PUR_SCMULTIJOINT" under keys built from the channel number
 * with the "pur" prefix, so all callers share one mapping. The static block registers four
 * standard system types when the class loads. On a cache miss, createEntityOperate falls back to
 * the channel's own factory class and then to the standard factory for its joint system type, and
 * caches the result.
 */
package kd.scm.common.helper.multisystemjoint.jointchannel;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.scm.common.helper.multisystemjoint.business.MultiChannelTypeFactoryHelper;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.scdatahandle.util.CacheKeyUtil;

/**
 * @Description : 多系统对接通道服务类型
 */
public final class ScMultiDataHandleChannelServiceTypes {

    private static IAppCache getAppCache() {
        return AppCache.get("SCM_PUR_SCMULTIJOINT");
    }

    public static void register(String channelNumber, String className) {
        String makeCacheKey = getCacheKey(channelNumber);
        getAppCache().put(makeCacheKey, className);
    }

    /**
     * Resolution order is the cache, then the channel's factory class, then the standard class for
     * its joint system type. Once a name is cached, any later change to the channel's factory
     * class for the same type number is ignored.
     */
    public static IScChannelHandleService createEntityOperate(ScDataMultiJointChannelInfo scDataMultiJointChannelInfo) {
        String channelTypeNumber = scDataMultiJointChannelInfo.getChannelTypeNumber();
        String jointSystemType = scDataMultiJointChannelInfo.getJointSystemType();
        String makeCacheKey = getCacheKey(channelTypeNumber);
        String channelTypeClass = getAppCache().get(makeCacheKey, String.class);
        // A blank cached value is treated as missing, so an entry of only spaces is resolved again
        // and overwritten.
        if (channelTypeClass == null || channelTypeClass.trim().isEmpty()) {
            channelTypeClass = scDataMultiJointChannelInfo.getChannelTypeFactoryClass();
            // A blank factory class counts as missing and is replaced by the standard one.
            if (channelTypeClass == null || channelTypeClass.trim().isEmpty()) {
                channelTypeClass = MultiChannelTypeFactoryHelper.getStdJointSystemTypeFactoryClass(jointSystemType);
            }
            // Caches whichever fallback was chosen, so the next call for this type number skips
            // both fallbacks.
            register(channelTypeNumber, channelTypeClass);
        }
        // Builds the instance through TypesContainer from the class name string, so the name must
        // point to a class that implements IScChannelHandleService.
        return TypesContainer.createInstance(channelTypeClass);
    }

    private static String getCacheKey(final String channelNumber) {
        return CacheKeyUtil.makeCacheKey("pur", channelNumber);
    }

    static {
        // Runs once when the class is initialised. Lookups use the channel type number, so these
        // entries are found only when a channel's type number is one of these four values.
        register("eas", MultiChannelTypeFactoryHelper.getStdJointSystemTypeFactoryClass("eas"));
        register("xkcloud", MultiChannelTypeFactoryHelper.getStdJointSystemTypeFactoryClass("xkcloud"));
        register("self", MultiChannelTypeFactoryHelper.getStdJointSystemTypeFactoryClass("self"));
        register("ierp", MultiChannelTypeFactoryHelper.getStdJointSystemTypeFactoryClass("ierp"));
    }
}
