/*
 * Holds one call's platform, parameters, API path and org id, and turns them into a new context
 * map on each getContext call, stored under the four public key constants that readers look up.
 */
package kd.scm.common.ecapi.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The request of one e-commerce API call: platform, API path, parameters and the organization it is made for.
 */
public class EcConfigration {

	public static final String PLATFORM = "platform";
	public static final String PARAMS = "params";
	public static final String API_PATH = "apiPath";
	public static final String ORG_ID = "orgId";

	private final String platform;
	private final Map<String, String> params;
	private final String apiPath;
	private final String orgId;

	public EcConfigration(String platform, Map<String, String> params, String apiPath, String orgId) {
		this.platform = platform;
		this.params = params;
		this.apiPath = apiPath;
		this.orgId = orgId;
	}

	public Map<String, Object> getContext() {
		Map<String, Object> context = new HashMap<>(4);
		context.put(PLATFORM, platform);
		// A null params map is replaced by an empty map, so readers always get a map; a non-null
		// map is put in by reference, not copied.
		context.put(PARAMS, params == null ? new HashMap<String, String>(0) : params);
		context.put(API_PATH, apiPath);
		context.put(ORG_ID, orgId);
		return context;
	}
}
