package kd.scm.common.jd.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.JDOrderUtil;

import net.sf.json.JSONObject;

/**
 * The access token of the JD VOP API for a tenant, got from JD's OAuth service with the client credentials that
 * the settings kd.scm.ecapi.jd.clientid and kd.scm.ecapi.jd.clientsecret hold.
 */
public class JDAccessTokenUtil {

	public static final String CLIENT_ID = "kd.scm.ecapi.jd.clientid";
	public static final String CLIENT_SECRET = "kd.scm.ecapi.jd.clientsecret";

	private static final Log log = LogFactory.getLog(JDAccessTokenUtil.class);

	private JDAccessTokenUtil() {
	}

	/** The tenant's access token, or null when JD refuses the credentials (the answer is logged). */
	public static String getAccessTokenByKD(String tenantId) {
		// Each value is form-encoded. An unset setting or a null tenant id is sent as an empty
		// value, so a missing setting shows up as JD's refusal rather than as an exception here.
		String body = "grant_type=access_token&client_id=" + encode(System.getProperty(CLIENT_ID, ""))
				+ "&client_secret=" + encode(System.getProperty(CLIENT_SECRET, "")) + "&username=" + encode(tenantId);
		String json = JDHttpsUtil.httpsJDPost(JDOrderUtil.getJdHost() + "/oauth2/accessToken", body);
		JSONObject node = JSONObject.fromObject(json);
		if (!node.optBoolean("success")) {
			log.error("@@获取京东token失败:" + json);
			return null;
		}
		// Only success is checked. A successful answer that lacks result or access_token throws
		// here instead of returning null.
		return node.getJSONObject("result").getString("access_token");
	}

	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
