package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Mall (e-commerce ordering) parameters of the current organization.
 */
public class MalOrderUtil {

	/** The mall application, whose parameters these are. */
	public static final String MAL_APP_ID = "mal";

	private MalOrderUtil() {
	}

	/** Which e-commerce price the mall shows: "1" the tax-inclusive price (the default), otherwise the platform price. */
	public static String getDefaultPrice() {
		Object value = ParamUtil.getParamObj(MAL_APP_ID, "defaultprice");
		// A missing or empty parameter falls back to "1". Any other value is returned as its text.
		return value == null || "".equals(value.toString()) ? "1" : value.toString();
	}

	/** The id of the mall orders' default currency, or null when none is set. */
	public static String getDefaultCurrency() {
		Object value = ParamUtil.getParamObj(MAL_APP_ID, "currency");
		// A currency set as a reference arrives as the referenced object, so its primary key is
		// returned. Any other value is returned as text, and an unset parameter gives null.
		if (value instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) value).getPkValue());
		}
		return value == null ? null : value.toString();
	}

	/**
	 * The mall order's business flow: "1" the mall order is approved in its own workflow (the default), "2" it goes
	 * on as a brand purchase order of the supply chain.
	 */
	public static String getBizFlowParam() {
		Object value = ParamUtil.getParamObj(MAL_APP_ID, "bizflow");
		// Same fallback as getDefaultPrice: missing or empty gives "1".
		return value == null || "".equals(value.toString()) ? "1" : value.toString();
	}
}
