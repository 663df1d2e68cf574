package kd.scm.common.ecapi.jd;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.scm.common.ecapi.IEcApiService;
import kd.scm.common.ecapi.config.EcConfigration;
import kd.scm.common.ecapi.errorcode.EcApiErrorCode;
import kd.scm.common.ecapi.exception.EcApiException;
import kd.scm.common.ecapi.jd.entity.JdApiResponse;
import kd.scm.common.jd.util.JDAccessTokenUtil;
import kd.scm.common.jd.util.JDHttpsUtil;
import kd.scm.common.util.JDOrderUtil;

/**
 * The JD VOP API: POSTs the call's parameters (URL-encoded) with the tenant's access token to the JD host and
 * answers the JdApiResponse. An unsuccessful answer is returned as it is; a call that gets no token or no answer
 * throws EcApiException.
 */
public class JDApiService implements IEcApiService {

	@Override
	@SuppressWarnings("unchecked")
	public Object executeEcApi(Map<String, Object> context) {
		String apiPath = (String) context.get(EcConfigration.API_PATH);
		Map<String, String> params = (Map<String, String>) context.get(EcConfigration.PARAMS);
		// A token is fetched for the current tenant on every call. A null token stops the call
		// before any HTTP request.
		String token = JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId());
		if (token == null) {
			throw new EcApiException(EcApiErrorCode.API_ERROR, "京东拒绝了访问令牌的申请");
		}
		// The body is form-encoded with the token first. For example, {sku=1,2} becomes
		// "token=…&sku=1%2C2", and a null key or value is sent as empty.
		StringBuilder body = new StringBuilder("token=").append(encode(token));
		// params is never null when the context comes from EcConfigration.getContext.
		for (Map.Entry<String, String> param : params.entrySet()) {
			body.append('&').append(encode(param.getKey())).append('=').append(encode(param.getValue()));
		}
		// The URL is the JD host plus apiPath, so every apiPath starts with "/".
		return new JdApiResponse(JDHttpsUtil.httpsJDPost(JDOrderUtil.getJdHost() + apiPath, body.toString()));
	}

	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
