/*
 * Reconciliation check states: A when no difference is found and B when there is one, each with a
 * localized display name loaded from scm-common.
 */
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 对账核对状态
 */
public enum CheckStatusEnum {
    NODIFFERENCE(ResManager.loadKDString("无差异", "CheckStatusEnum_0", "scm-common"), "A"),
    DIFFERENCE(ResManager.loadKDString("有差异", "CheckStatusEnum_1", "scm-common"), "B");

    private final String name;
    private final String val;

    CheckStatusEnum(String name, String val) {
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
