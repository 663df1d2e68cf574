/*
 * Keeps a registry, in an application cache, that maps a service definition number to the class
 * name of its IMultiParamDefineService implementation. Three built-in implementations are
 * registered when the class loads. Any other number is resolved on first request from its
 * pbd_servicedefine record and then registered, so later requests read the cache. The name is then
 * turned into a Class through TypesContainer.
 */
package kd.scm.common.helper.multisystemjoint.business;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.api.IMultiParamDefineService;
import kd.scm.common.helper.multisystemjoint.param.engine.MultiCosmicParamService;
import kd.scm.common.helper.multisystemjoint.param.engine.MultiCustomPluginParamService;
import kd.scm.common.helper.multisystemjoint.param.engine.MultiIscCosmicParamService;
import kd.scm.common.helper.scdatahandle.util.CacheKeyUtil;

public final class MultiJointParamServiceHelper {

    static {
        register("613CA21E", MultiCustomPluginParamService.class.getName());
        register("CAB64757", MultiCosmicParamService.class.getName());
        register("5E88E793", MultiIscCosmicParamService.class.getName());
    }

    private static IAppCache getAppCache() {
        return AppCache.get("SCM_PUR_PARAMSERVICE");
    }

    public static void register(String serviceDefineNumber, String className) {
        String makeCacheKey = getCacheKey(serviceDefineNumber);
        getAppCache().put(makeCacheKey, className);
    }

    private static String getCacheKey(String serviceDefineNumber) {
        // Register and lookup both build their key here with the "pur" prefix, so the two agree on
        // the cache entry.
        return CacheKeyUtil.makeCacheKey("pur", serviceDefineNumber);
    }

    public static Class<IMultiParamDefineService> getParamDefineService(String serviceDefineNumber) {
        String makeCacheKey = getCacheKey(serviceDefineNumber);
        String paramClassSting = getAppCache().get(makeCacheKey, String.class);
        // A missing or blank cache entry triggers the fallback. The definition record's
        // implementation field supplies the class name, and that name is registered so the next
        // call finds it in the cache.
        if (paramClassSting == null || paramClassSting.trim().isEmpty()) {
            DynamicObject chache =
                    BusinessDataServiceHelper.loadSingleFromCache("pbd_servicedefine",
                            new QFilter[]{new QFilter("number", QCP.equals, serviceDefineNumber)});
            paramClassSting = chache.getString("implementation");
            register(serviceDefineNumber, paramClassSting);
        }
        return TypesContainer.getOrRegister(paramClassSting);
    }


}
