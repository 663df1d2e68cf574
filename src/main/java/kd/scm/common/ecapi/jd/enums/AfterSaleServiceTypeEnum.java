/*
 * Maps JD's numeric after-sale service codes to constants with display names.
 */
package kd.scm.common.ecapi.jd.enums;

/**
 * JD after-sale service types (customerExpect codes).
 */
public enum AfterSaleServiceTypeEnum {
	RETURN(10, "退货"),
	EXCHANGE(20, "换货"),
	REPAIR(30, "维修");

	private final int val;
	private final String name;

	AfterSaleServiceTypeEnum(int val, String name) {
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
	 * A linear search over the three constants; a code other than 10, 20 or 30, such as 0, returns
	 * null.
	 */
	public static AfterSaleServiceTypeEnum fromVal(int val) {
		for (AfterSaleServiceTypeEnum e : values()) {
			if (e.val == val) {
				return e;
			}
		}
		return null;
	}
}
