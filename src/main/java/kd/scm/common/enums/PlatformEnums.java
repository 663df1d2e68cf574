/*
 * Mall order platforms; JD is stored as code 2 and read through getValue, not the getVal used by
 * the other enums here.
 */
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Mall order platforms (mal_order/mal_returnreq platform).
 */
public enum PlatformEnums {
	JD(ResManager.loadKDString("京东", "PlatformEnums_0", "scm-common"), "2");

	private final String name;
	private final String val;

	PlatformEnums(String name, String val) {
		this.name = name;
		this.val = val;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return val;
	}
}
