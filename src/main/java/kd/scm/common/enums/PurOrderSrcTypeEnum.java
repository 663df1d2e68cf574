/*
 * Purchase order source types; the single constant marks orders from JD with code 2, alongside a
 * localized name from scm-common.
 */
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 采购订单来源类型
 */
public enum PurOrderSrcTypeEnum {
    PUR_ORDER_SRC_TYPE_JD(ResManager.loadKDString("京东", "PurOrderSrcTypeEnum_0", "scm-common"), "2");

    private final String name;
    private final String val;

    PurOrderSrcTypeEnum(String name, String val) {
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
