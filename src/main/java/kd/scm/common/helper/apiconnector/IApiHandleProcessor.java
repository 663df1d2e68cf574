package kd.scm.common.helper.apiconnector;

import java.util.Map;

/**
 * Per-platform handling around a member API of an API set (GroupApiMeta): picks the platform's
 * params out of the call's params before the call, and shapes the answer after it.
 */
public interface IApiHandleProcessor {

	/**
	 * @param params the set's params, keyed by platform type
	 * @return the params sent to this platform's API; an empty map skips the call
	 */
	Map<String, Object> beforeInvoke(Map<String, Object> params, String type);

	/**
	 * Gets this platform's raw result and returns what the caller receives in its place.
	 */
	Object afterInvoke(Object result, String type);
}
