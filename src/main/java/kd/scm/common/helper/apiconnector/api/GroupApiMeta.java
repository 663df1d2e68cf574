/*
 * Represents an API set: a list of member APIs, each paired with the class name of a handler that
 * prepares its input and converts its output. The constructor reads the valid rows of the set's
 * entry table into an insertion-ordered map from member API number to handler class. The three
 * call methods walk that map and load each member's IscApiMeta through ApiMetaManager. They run
 * only members whose type appears as a key in params, and collect each member's result, or the
 * caught Throwable, under its type. They differ only in which ApiAccessor method makes the actual
 * call.
 */
package kd.scm.common.helper.apiconnector.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.apiconnector.IApiHandleProcessor;
import kd.scm.common.helper.apiconnector.api.util.StringUtil;

public class GroupApiMeta extends AbstractApiMeta {

	private static final long serialVersionUID = 2112021841495034304L;

	private static final Log logger = LogFactory.getLog(GroupApiMeta.class);

	private Map<String, String> groupApiMap;

	public GroupApiMeta() {
	}

	public GroupApiMeta(DynamicObject cfg) {
		super(cfg);
		// Only a configuration of the API set entity is accepted. Any other entity throws
		// IllegalArgumentException.
		if (cfg.getDataEntityType().getName().equalsIgnoreCase("pbd_extsys_apiset")) {
			DynamicObjectCollection entryCol = cfg.getDynamicObjectCollection("entryentity");
			// Sizes the map for the default 0.75 load factor, so 6 rows give a capacity of 8. An
			// empty table falls back to 16.
			final int size = entryCol.size() > 0 ? (int) (entryCol.size() / 0.75) : 16;
			groupApiMap = new LinkedHashMap<String, String>(size);
			for (DynamicObject entry : entryCol) {
				if (!entry.getBoolean("valid")) {
					continue;
				}
				String number = entry.getString("extsysapi.number");
				String handleClass = entry.getString("handleclass");
				// Rows with the valid flag unset are skipped above. If two rows name the same API,
				// the first row's handler class is kept.
				groupApiMap.putIfAbsent(number, handleClass);
			}
		} else {
			throw new IllegalArgumentException("Illegal Config DynamicObject, GroupApiMeta Construct faild");
		}

	}

	public final Map<String, String> getGroupApiMap() {
		return groupApiMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> invokeApi(AbstractApiMeta apiMeta, Map<String, Object> params) {
		// A null params returns an empty map without loading any member API.
		if (params == null) {
			return new HashMap<String, Object>();
		}

		Map<String, Object> invokeResult = new HashMap<String, Object>(this.groupApiMap.size());

		GroupApiMeta groupMeta = (GroupApiMeta) apiMeta;
		Map<String, String> groupApiMap = groupMeta.getGroupApiMap();
		logger.info("@@@groupApiMap" + groupApiMap);
		for (Map.Entry<String, String> entry : groupApiMap.entrySet()) {
			String number = entry.getKey();
			// Members are looked up by number in the single-API entity. ApiMetaManager caches the
			// result per account, so a changed configuration is seen only after its cache entry is
			// cleared.
			AbstractApiMeta meta = ApiMetaManager.getByNumber(number, "pbd_extsys_api");

			if (meta instanceof IscApiMeta) {
				IscApiMeta iscMeata = (IscApiMeta) meta;
				logger.info("@@@iscMeata" + iscMeata);

				Object result = null;
				// The member's type is both the key that selects it in params and the key of its
				// result. A member whose type is absent is skipped before the try, so the finally
				// block never runs and the result map gets no entry for it.
				if (!params.containsKey(iscMeata.getType())) {
					continue;
				}

				try {
					// The handler is fetched as a registered singleton per class name, so one
					// instance is reused across calls.
					IApiHandleProcessor processor = (IApiHandleProcessor) TypesContainer
							.getOrRegisterSingletonInstance(entry.getValue());

					// In debug mode the raw params go through unchanged. Otherwise the handler's
					// beforeInvoke shapes them for this type.
					Map<String, Object> handledParams = iscMeata.isDebug() ? params
							: processor.beforeInvoke(params, iscMeata.getType());

					// An empty prepared map means no call is made, and the type is still recorded,
					// with a null result.
					if (!handledParams.isEmpty()) {
						logger.info("@@@handledParams" + handledParams);
						Object value = ApiAccessor.invoke(iscMeata, handledParams);
						result = processor.afterInvoke(value, iscMeata.getType());
					}
				} catch (Throwable e) {
					logger.error("@@@GroupApiMeta.invokeApi" + StringUtil.toString(e));
					result = e;
				} finally {
					// Results are keyed by type, so if two members share a type, the later one in
					// map order replaces the earlier.
					invokeResult.put(iscMeata.getType(), result);
				}
			}
		}
		return invokeResult;
	}

	@Override
	public void test(DynamicObject config) {

	}

	@Override
	public ApiParam getInputs() {
		return null;
	}

	@Override
	public ApiParam getOutputs() {
		return null;
	}

	@SuppressWarnings("unchecked")
	public final IApiHandleProcessor getInvokerByName(String className)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class<IApiHandleProcessor> process = (Class<IApiHandleProcessor>) Class.forName(className);
		return process.newInstance();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object invokeApiChangeDataSource(String realDataSource,AbstractApiMeta apiMeta, Map<String, Object> params) {
		if (params == null) {
			return new HashMap<String, Object>();
		}

		Map<String, Object> invokeResult = new HashMap<String, Object>(this.groupApiMap.size());

		GroupApiMeta groupMeta = (GroupApiMeta) apiMeta;
		Map<String, String> groupApiMap = groupMeta.getGroupApiMap();
		logger.info("@@@groupApiMap" + groupApiMap);
		for (Map.Entry<String, String> entry : groupApiMap.entrySet()) {
			String number = entry.getKey();
			AbstractApiMeta meta = ApiMetaManager.getByNumber(number, "pbd_extsys_api");

			if (meta instanceof IscApiMeta) {
				IscApiMeta iscMeata = (IscApiMeta) meta;
				logger.info("@@@iscMeata" + iscMeata);

				Object result = null;
				if (!params.containsKey(iscMeata.getType())) {
					continue;
				}

				try {
					IApiHandleProcessor processor = (IApiHandleProcessor) TypesContainer
							.getOrRegisterSingletonInstance(entry.getValue());

					Map<String, Object> handledParams = iscMeata.isDebug() ? params
							: processor.beforeInvoke(params, iscMeata.getType());

					if (!handledParams.isEmpty()) {
						logger.info("@@@handledParams" + handledParams);
						Object value = ApiAccessor.invokeChangeDataSource(realDataSource,iscMeata, handledParams);
						result = processor.afterInvoke(value, iscMeata.getType());
					}
				} catch (Throwable e) {
					logger.error("@@@GroupApiMeta.invokeApi" + StringUtil.toString(e));
					result = e;
				} finally {
					invokeResult.put(iscMeata.getType(), result);
				}
			}
		}
		return invokeResult;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object callWebApi(AbstractApiMeta apiMeta, Map<String, Object> params) {
		if (params == null) {
			return new HashMap<String, Object>();
		}

		Map<String, Object> invokeResult = new HashMap<String, Object>(this.groupApiMap.size());

		GroupApiMeta groupMeta = (GroupApiMeta) apiMeta;
		Map<String, String> groupApiMap = groupMeta.getGroupApiMap();
		logger.info("@@@groupApiMap" + groupApiMap);
		for (Map.Entry<String, String> entry : groupApiMap.entrySet()) {
			String number = entry.getKey();
			AbstractApiMeta meta = ApiMetaManager.getByNumber(number, "pbd_extsys_api");

			if (meta instanceof IscApiMeta) {
				IscApiMeta iscMeata = (IscApiMeta) meta;
				logger.info("@@@iscMeata" + iscMeata);

				Object result = null;
				if (!params.containsKey(iscMeata.getType())) {
					continue;
				}

				try {
					IApiHandleProcessor processor = (IApiHandleProcessor) TypesContainer
							.getOrRegisterSingletonInstance(entry.getValue());

					Map<String, Object> handledParams = iscMeata.isDebug() ? params
							: processor.beforeInvoke(params, iscMeata.getType());

					if (!handledParams.isEmpty()) {
						logger.info("@@@handledParams" + handledParams);
						Object value = ApiAccessor.callWebApi(number,handledParams);
						result = processor.afterInvoke(value, iscMeata.getType());
					}
				} catch (Throwable e) {
					logger.error("@@@GroupApiMeta.invokeApi" + StringUtil.toString(e));
					result = e;
				} finally {
					invokeResult.put(iscMeata.getType(), result);
				}
			}
		}
		return invokeResult;
	}

}
