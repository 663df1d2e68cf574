/*
 * Order confirmation states stored as codes A pending, B confirmed and C rejected. Each constant
 * loads its localized display name from scm-common once, when the enum class is initialized.
 */
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 订单确认状态
 */
public enum ConfirmStatusEnum {
    UNCONFIRM(ResManager.loadKDString("待确认", "ConfirmStatusEnum_0", "scm-common"), "A"),
    CONFIRM(ResManager.loadKDString("已确认", "ConfirmStatusEnum_1", "scm-common"), "B"),
    REJECT(ResManager.loadKDString("已拒绝", "ConfirmStatusEnum_2", "scm-common"), "C");

    private final String name;
    private final String val;

    ConfirmStatusEnum(String name, String val) {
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
