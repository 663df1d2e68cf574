package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * JD order status as a mall order shows it (jdorderstatus holds the name).
 */
public enum JDOrderStatusEnum {
	/**
	 * jdorderstatus stores the name, so compare with getName(), not with "0".
	 */
	JDCANCEL(ResManager.loadKDString("已失效", "JDOrderStatusEnum_0", "scm-common"), "0");

	private final String name;
	private final String val;

	JDOrderStatusEnum(String name, String val) {
		this.name = name;
		this.val = val;
	}

	public String getName() {
		return name;
	}

	public String getVal() {
		return val;
	}
}
