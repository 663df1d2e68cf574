package kd.scm.common.helper.apiconnector.api.util;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * Parses JSON text into plain collections (maps and lists, nested as in the text).
 */
public final class JsonHandler {

	private JsonHandler() {
	}

	/**
	 * The result is fastjson's JSONArray; nested objects come back as JSONObject maps.
	 */
	public static List<Object> parseJson2List(String json) {
		return JSON.parseArray(json);
	}

	public static Map<String, Object> parseJson2Map(String json) {
		return JSON.parseObject(json);
	}
}
