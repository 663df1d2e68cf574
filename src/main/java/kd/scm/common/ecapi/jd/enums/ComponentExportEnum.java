package kd.scm.common.ecapi.jd.enums;

/**
 * Ways a product goes back to JD in an after-sale service (pickwareType codes).
 */
public enum ComponentExportEnum {
	PICKUP(4, "上门取件"),
	CUSTOMER_DELIVERY(7, "客户送货"),
	CUSTOMER_SEND(40, "客户发货");

	private final int val;
	private final String name;

	ComponentExportEnum(int val, String name) {
		this.val = val;
		this.name = name;
	}

	public int getVal() {
		return val;
	}

	public String getName() {
		return name;
	}

	/**
	 * Matches the pickwareType code, not the ordinal. A code that is not listed, such as 5, gives
	 * null.
	 */
	public static ComponentExportEnum fromVal(int val) {
		for (ComponentExportEnum e : values()) {
			if (e.val == val) {
				return e;
			}
		}
		return null;
	}
}
