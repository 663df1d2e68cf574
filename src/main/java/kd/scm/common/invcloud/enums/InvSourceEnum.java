package kd.scm.common.invcloud.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Source of an invoice line on a purchase invoice (entry field invsource).
 */
public enum InvSourceEnum {

    /**
     * 手工录入
     */
    MANUAL("1", getManual()),

    /**
     * 发票云导入
     */
    INVOICECLOUD("2", getInvoiceCloud());

    /**
     * val is the stored code "1" or "2". name is loaded once, when the constants are built.
     */
    private final String val;
    private final String name;

    InvSourceEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    private static String getManual() {
        return ResManager.loadKDString("手工录入", "InvSourceEnum_0", "scm-sccore-common");
    }

    private static String getInvoiceCloud() {
        return ResManager.loadKDString("发票云", "InvSourceEnum_1", "scm-sccore-common");
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /**
     * A line with no recorded source, or one that is not from the invoice cloud, was entered by hand.
     */
    public static InvSourceEnum fromVal(String val) {
        for (InvSourceEnum value : values()) {
            // Called on the constant's non-null val, so a null argument just matches nothing.
            if (value.val.equals(val)) {
                return value;
            }
        }
        return MANUAL;
    }
}
