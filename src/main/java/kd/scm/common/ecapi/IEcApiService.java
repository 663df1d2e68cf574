package kd.scm.common.ecapi;

import java.util.Map;

/**
 * One e-commerce platform's API: runs the call that a context from
 * {@link kd.scm.common.ecapi.config.EcConfigration#getContext()} describes and answers the platform's response.
 */
public interface IEcApiService {

	/**
	 * The context keys are the EcConfigration constants; the result type depends on the platform's
	 * service.
	 */
	Object executeEcApi(Map<String, Object> context);
}
