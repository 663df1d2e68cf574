/*
 * Defines four rectification states, each pairing a localized description with a one-letter code
 * from A to D. The private static loaders below supply the descriptions while the enum class
 * initializes, so each text is resolved once. No method here maps a code back to its constant.
 */
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum QualityRectificEnum {

	/**
	 * 待反馈
	 */
	PENDINGFEEDBACK(getPendingFeedback(), "A"),

	/**
	 * 待确认
	 */
	PENDINGCONFIRMATION(getPendingConfirmation(), "B"),

	/**
	 * 已确认
	 */
	CONFIRMED(getConfirmed(), "C"),
	
	/**
	 * 待重新反馈
	 */
	PENDINGREFEEDBACK(getPendingRefeedback(), "D");
	

	private String value;
	private String desc;

	/**
	 * Takes the description first and the code second, the reverse of the field order; swapping
	 * the arguments at a constant would store the label as the code.
	 */
	private QualityRectificEnum(String desc, String value) {
		this.desc = desc;
		this.value = value;
	}

	/**
	 * These loaders are called only from the constant list above, so each runs once, during class
	 * initialization, and reads from the scm-pur-common resource group.
	 */
	private static String getPendingFeedback() {
		return ResManager.loadKDString("待反馈", "QualityRectificEnum_0", "scm-pur-common");
	}
	
	private static String getPendingConfirmation() {
		return ResManager.loadKDString("待确认", "QualityRectificEnum_1", "scm-pur-common");
	}
	
	private static String getConfirmed() {
		return ResManager.loadKDString("已确认", "QualityRectificEnum_2", "scm-pur-common");
	}
	
	private static String getPendingRefeedback() {
		return ResManager.loadKDString("待重新反馈", "QualityRectificEnum_3", "scm-pur-common");
	}
	
	public String getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * Renders desc:value, so CONFIRMED gives its localized label, a colon and C.
	 */
	public String toString() {
		return desc + ":" + value;
	}

}
