/*
 * Maps each discount type to a localized display name and a short code, and resolves a code back
 * to its constant.
 */
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DiscountTypeEnum {
	

	/**
	 * Each name is fetched through ResManager once, when the enum class initializes; NULL's code
	 * is the literal text NULL.
	 */
	NULL(ResManager.loadKDString("空", "DiscountTypeEnum_0", "scmc-plat-common"), "NULL"),
	DISRATE(ResManager.loadKDString("折扣率", "DiscountTypeEnum_1", "scmc-plat-common"), "A"),
	UNITDIS(ResManager.loadKDString("单位折扣", "DiscountTypeEnum_2", "scmc-plat-common"), "B");

	private String name;
    private String val; // 枚举值

    DiscountTypeEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    /**
     * Scans constants in declaration order for a matching code: fromVal("A") gives DISRATE, an
     * unknown code such as "Z" falls back to NULL, and a null argument throws
     * NullPointerException.
     */
    public static DiscountTypeEnum fromVal(String val) {
        for (DiscountTypeEnum status : values()) {
            if (val.equals(String.valueOf(status.getVal()))) {
                return status;
            }
        }
        return DiscountTypeEnum.NULL;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }
    
    /**
     * Joins name and code with a colon, so DISRATE prints its localized name followed by :A.
     */
    public String toString() {
        return name + ":" + val;
    }
    
}
