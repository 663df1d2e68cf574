package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Confirmation status of a mall return request (mal_returnreq.cfmstatus), as the e-commerce after-sale service
 * moves it on. A cancelled request ("E") is also voided.
 */
public enum ReturnStatusEnum {
	/**
	 * A to E are the stored cfmstatus letters. Compare with getVal(), since name is localized
	 * text.
	 */
	TO_BE_CONFIRM(ResManager.loadKDString("待确认", "ReturnStatusEnum_0", "scm-common"), "A"),
	CONFIRMED(ResManager.loadKDString("已确认", "ReturnStatusEnum_1", "scm-common"), "B"),
	REFUSE(ResManager.loadKDString("已拒绝", "ReturnStatusEnum_2", "scm-common"), "C"),
	FINISH(ResManager.loadKDString("已完成", "ReturnStatusEnum_3", "scm-common"), "D"),
	CANCEL(ResManager.loadKDString("已取消", "ReturnStatusEnum_4", "scm-common"), "E");

	private final String name;
	private final String val;

	ReturnStatusEnum(String name, String val) {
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
