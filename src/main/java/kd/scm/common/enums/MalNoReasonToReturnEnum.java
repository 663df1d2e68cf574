package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * JD no-reason return types of a product (noReasonToReturn of the product check answer).
 */
public enum MalNoReasonToReturnEnum {
	/**
	 * Values 2 to 5 all allow a return, each with a condition. Only "0" allows none.
	 */
	NOT_SUPPORT(ResManager.loadKDString("不支持7天无理由退货", "MalNoReasonToReturnEnum_0", "scm-common"), "0"),
	SUPPORT(ResManager.loadKDString("支持7天无理由退货", "MalNoReasonToReturnEnum_1", "scm-common"), "1"),
	NOT_AFTER_OPEN(ResManager.loadKDString("支持7天无理由退货（拆封后不支持）", "MalNoReasonToReturnEnum_2", "scm-common"), "2"),
	NOT_AFTER_ACTIVATE(ResManager.loadKDString("支持7天无理由退货（激活后不支持）", "MalNoReasonToReturnEnum_3", "scm-common"), "3"),
	NOT_AFTER_USE(ResManager.loadKDString("支持7天无理由退货（使用后不支持）", "MalNoReasonToReturnEnum_4", "scm-common"), "4"),
	NOT_AFTER_INSTALL(ResManager.loadKDString("支持7天无理由退货（安装后不支持）", "MalNoReasonToReturnEnum_5", "scm-common"), "5");

	private final String name;
	private final String val;

	MalNoReasonToReturnEnum(String name, String val) {
		this.name = name;
		this.val = val;
	}

	public String getName() {
		return name;
	}

	public String getVal() {
		return val;
	}

	/** The type of a JD value, or null for a value JD has not defined. */
	public static MalNoReasonToReturnEnum fromVal(String val) {
		for (MalNoReasonToReturnEnum type : values()) {
			// Compares as text, so a numeric noReasonToReturn must become text first, e.g. 2 as
			// "2". A null value matches nothing.
			if (type.val.equals(val)) {
				return type;
			}
		}
		return null;
	}
}
