/*
 * Lists bill states with localized names from scm-common and their stored codes: audited C, closed
 * D and cancelled E. getVal gives the code to compare with or write to the field.
 */
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    AUDIT(ResManager.loadKDString("已审核", "BillStatusEnum_0", "scm-common"), "C"),
    CLOSED(ResManager.loadKDString("已关闭", "BillStatusEnum_1", "scm-common"), "D"),
    CANCELED(ResManager.loadKDString("已作废", "BillStatusEnum_2", "scm-common"), "E");

    private final String name;
    private final String val;

    BillStatusEnum(String name, String val) {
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
