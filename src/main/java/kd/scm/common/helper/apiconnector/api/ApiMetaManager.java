package kd.scm.common.helper.apiconnector.api;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.ReadLockFreeMap;

/**
 * Builds and caches API metadata per entity, value and account; only the two registered entities
 * resolve to a concrete metadata class.
 */
public class ApiMetaManager {
	/**
	 * Maps entity name to the class used to read cached metadata back; an unregistered entity
	 * yields a null class for the cache lookup.
	 */
	private static final ReadLockFreeMap<String, Class<?>> clazzCache = new ReadLockFreeMap<String, Class<?>>(8);
	private static final IAppCache metaCache = AppCache.get("scm-" + ApiMetaManager.class.getSimpleName());
	
	private static Log log = LogFactory.getLog(ApiMetaManager.class);
	static {
		clazzCache.put("pbd_extsys_api", IscApiMeta.class);
		clazzCache.put("pbd_extsys_apiset", GroupApiMeta.class);			
	}

	/**
	 * 获取指定接口的元信息
	 * @param id
	 * @param entity
	 * @return
	 * @throws Exception 
	 */
	public static AbstractApiMeta getById(Long id,String entity) throws Exception {
		return get("id", id, entity);
	}

	/***
	 * 获取指定接口的元信息
	 * @param number
	 * @param entity
	 * @return
	 */
	public static AbstractApiMeta getByNumber(String number,String entity) {
		return get("number", number, entity);
	}
	
	/**
	 * Synchronized so that a cache miss loads and stores one object at a time. The id and number
	 * of the same API produce different keys, so one API may be cached twice.
	 */
	static private synchronized AbstractApiMeta get(String field, Object value, String entity) {
		// generate unique key for api meta
		String key = generateCacheKey(value, entity);
		// load API meta from cache
		AbstractApiMeta meta = (AbstractApiMeta) metaCache.get(key, clazzCache.get(entity));

		// create missing object if needed
		if (null == meta) {
			// Throws IllegalArgumentException when no config row matches, so a miss never leaves a
			// null in the cache.
			meta = createObject(field, value, entity);
			putInCache(meta, value, entity);
		}
		return meta;
	}

	/**
	 * generate the key by api number and its entity
	 * @param value
	 * @param entity
	 * @return
	 */
	private static String generateCacheKey(Object value, String entity) {
		// The account id keeps tenants apart, e.g. "pbd_extsys_api_X01_1001" for number X01 in
		// account 1001.
		return entity + "_" + value+ "_" + RequestContext.get().getAccountId();
	}

	/**
	 * create api meta object by field and api entity
	 * @param field
	 * @param value
	 * @param entity
	 * @return
	 */
	private static AbstractApiMeta createObject(String field,
			Object value, String entity) {
		DynamicObject cfg = null;
		// An id goes through a primary-key load; any other field value is matched against
		// "number", whatever the field name is.
		if ("id".equals(field)) {
			cfg = BusinessDataServiceHelper.loadSingleFromCache(value, entity);
		} else {
			QFilter filter = new QFilter("number", "=", value);
			cfg = BusinessDataServiceHelper.loadSingleFromCache(entity,
					new QFilter[] { filter });
		}
		if(cfg==null){
			throw new IllegalArgumentException("init config dynamicObject faild, please check whether the entity["+entity+"] exisits number["+value+"]");
		}
		log.info("field:"+field+",value:"+value+",entity:"+entity);
		// Any entity other than pbd_extsys_api builds a GroupApiMeta, whose constructor rejects
		// entities other than pbd_extsys_apiset.
		return StringUtils.equalsIgnoreCase("pbd_extsys_api", entity) ? new IscApiMeta(cfg)
				: new GroupApiMeta(cfg);
	}

	/**
	 *     put the api meta into the cache
	 * @param meta
	 * @param value
	 * @param entity
	 */
	private static void putInCache(AbstractApiMeta meta, Object value,
			String entity) {
		String key = generateCacheKey(value, entity);
		if (meta != null) {
			metaCache.put(key, meta);
		}
	}
	
	/**
	 *  remove all cache
	 */
	public static void clearAllCache(){
		metaCache.clear();
	}
	
	/***
	 * remove some with given value in global cache
	 * @param key
	 */
	public static void clearCacheByKey(Object key,String entity){
		// Must use the same value form as the caller did when loading (id or number), or the key
		// misses and nothing is removed.
		String cacheKey=generateCacheKey(key,entity);
		metaCache.remove(cacheKey);
	}
}
