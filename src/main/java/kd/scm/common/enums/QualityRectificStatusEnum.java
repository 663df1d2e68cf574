/*
 * Defines five rectification stages, START through FINISH, each holding a localized description
 * and a lowercase code from a to e. The private static loaders resolve the descriptions while the
 * enum class initializes. These lowercase codes differ from QualityRectificEnum's uppercase A to D
 * codes, so values from the two enums never compare equal.
 */
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum QualityRectificStatusEnum {
	
	/**
	 * 整改开始
	 */
	START(getStart(), "a"),
	
	/**
	 * ICA阶段
	 */
	ICA(getICA(), "b"),
	
	/**
	 * PCA阶段
	 */
	PCA(getPCA(), "c"),
	
	/**
	 * 验证阶段
	 */
	VILIFY(getVilify(), "d"),
	
	/**
	 * 整改完成
	 */
	FINISH(getFinish(), "e");
	
	private String value;
	private String desc;
	
	/**
	 * Takes the description first and the code second; the two assignments are independent, so the
	 * order in which the body makes them does not matter.
	 */
	private QualityRectificStatusEnum(String desc, String value) {
		this.value = value;
		this.desc = desc;
	}
	
	/**
	 * Called only from the constant list, so each loader runs once at class initialization and
	 * reads from the scm-pur-common resource group.
	 */
	private static String getStart() {
		return ResManager.loadKDString("整改开始", "QualityRectificStatusEnum_0", "scm-pur-common");
	}
	
	private static String getICA() {
		return ResManager.loadKDString("ICA阶段", "QualityRectificStatusEnum_1", "scm-pur-common");
	}
	
	private static String getPCA() {
		return ResManager.loadKDString("PCA阶段", "QualityRectificStatusEnum_2", "scm-pur-common");
	}
	
	private static String getVilify() {
		return ResManager.loadKDString("验证阶段", "QualityRectificStatusEnum_3", "scm-pur-common");
	}
	
	private static String getFinish() {
		return ResManager.loadKDString("整改完成", "QualityRectificStatusEnum_4", "scm-pur-common");
	}
	
	public String getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * Renders desc:value, so ICA gives its localized label followed by :b.
	 */
	public String toString() {
		return desc + ":" + value;
	}

}
