/*
 * Pairs each platform's lookup code with a display name; fromVal turns a code back into its
 * constant.
 */
package kd.scm.common.ecapi.enums;

/**
 * E-commerce platforms reached through the e-commerce API (value = system type of the platform).
 */
public enum EcPlatformEnum {
	ECPLATFORM_JD("jd", "京东"),
	ECPLATFORM_JDPRO("jdpro", "京东慧采"),
	ECPLATFORM_SN("sn", "苏宁"),
	ECPLATFORM_XY("xy", "西域"),
	ECPLATFORM_CG("cg", "晨光"),
	ECPLATFORM_DL("dl", "得力"),
	ECPLATFORM_XFS("xfs", "鑫方盛"),
	ECPLATFORM_ZKH("zkh", "震坤行");

	private final String val;
	private final String name;

	EcPlatformEnum(String val, String name) {
		this.val = val;
		this.name = name;
	}

	public String getVal() {
		return val;
	}

	public String getName() {
		return name;
	}

	/**
	 * The match ignores case, so "JD" gives ECPLATFORM_JD; an unknown code returns null instead of
	 * throwing, and so does null, because equalsIgnoreCase(null) is false.
	 */
	public static EcPlatformEnum fromVal(String val) {
		for (EcPlatformEnum e : values()) {
			if (e.val.equalsIgnoreCase(val)) {
				return e;
			}
		}
		return null;
	}
}
