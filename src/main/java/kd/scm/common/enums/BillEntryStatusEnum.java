/*
 * Holds the closed state of a bill entry row, pairing a localized display name from the scm-common
 * resources with the stored code B.
 */
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据分录行状态
 */
public enum BillEntryStatusEnum {
    CLOSED(ResManager.loadKDString("关闭", "BillEntryStatusEnum_0", "scm-common"), "B");

    private final String name;
    private final String val;

    BillEntryStatusEnum(String name, String val) {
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
