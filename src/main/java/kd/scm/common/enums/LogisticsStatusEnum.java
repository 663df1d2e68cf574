/*
 * Logistics states of orders and delivery notes, kept as single-letter codes A through J. They run
 * from confirmed through partial and full shipping, receipt and stock-in, then rejected, awaiting
 * confirmation and confirmed. getName gives the localized label from scm-common and getVal the
 * stored code.
 */
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 物流状态（订单、送货单表头及行；商城订单的ERP物流状态）
 */
public enum LogisticsStatusEnum {
    CONFIRM(ResManager.loadKDString("已确认", "LogisticsStatusEnum_0", "scm-common"), "A"),
    PARTOUTSTOCK(ResManager.loadKDString("部分发货", "LogisticsStatusEnum_1", "scm-common"), "B"),
    ALLOUTSTOCK(ResManager.loadKDString("全部发货", "LogisticsStatusEnum_2", "scm-common"), "C"),
    PARTRECIPT(ResManager.loadKDString("部分收货", "LogisticsStatusEnum_3", "scm-common"), "D"),
    ALLRECIPT(ResManager.loadKDString("全部收货", "LogisticsStatusEnum_4", "scm-common"), "E"),
    PARTINSTOCK(ResManager.loadKDString("部分入库", "LogisticsStatusEnum_5", "scm-common"), "F"),
    ALLINSTOCK(ResManager.loadKDString("全部入库", "LogisticsStatusEnum_6", "scm-common"), "G"),
    REJECT(ResManager.loadKDString("已拒绝", "LogisticsStatusEnum_7", "scm-common"), "H"),
    BECONFIRMING(ResManager.loadKDString("待确认", "LogisticsStatusEnum_8", "scm-common"), "I"),
    /**
     * Its code J differs from CONFIRM's A, so the two constants never match the same stored value
     * even though their labels are close.
     */
    CONFIRMED(ResManager.loadKDString("确认", "LogisticsStatusEnum_9", "scm-common"), "J");

    private final String name;
    private final String val;

    LogisticsStatusEnum(String name, String val) {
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
