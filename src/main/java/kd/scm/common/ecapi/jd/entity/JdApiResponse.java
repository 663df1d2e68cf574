package kd.scm.common.ecapi.jd.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * One answer of the JD VOP API: the envelope {success, resultCode, resultMessage, result} of the response body.
 * {@link #getResult()} gives the result as text: JSON text for an object or array, the plain text of a scalar, and
 * null when there is none.
 */
public class JdApiResponse {

	private final String responseData;
	private final boolean success;
	private final String resultCode;
	private final String resultMessage;
	private final String result;

	public JdApiResponse(String responseData) {
		// The raw body is kept for any field this class does not map.
		this.responseData = responseData;
		JSONObject node = JSON.parseObject(responseData);
		// A missing or null success reads as false.
		this.success = node.getBooleanValue("success");
		this.resultCode = node.getString("resultCode");
		this.resultMessage = node.getString("resultMessage");
		Object value = node.get("result");
		// A string result comes back without JSON quotes. A number or boolean becomes its text,
		// e.g. true gives "true". Objects and arrays are written back as JSON text.
		if (value == null) {
			this.result = null;
		} else if (value instanceof String) {
			this.result = (String) value;
		} else if (value instanceof Number || value instanceof Boolean) {
			this.result = String.valueOf(value);
		} else {
			this.result = JSON.toJSONString(value);
		}
	}

	public String getResult() {
		return result;
	}

	public String getResponseData() {
		return responseData;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	@Override
	public String toString() {
		return "JdApiResponse{success=" + success + ", resultCode=" + resultCode + ", resultMessage=" + resultMessage
				+ ", result=" + result + '}';
	}
}
