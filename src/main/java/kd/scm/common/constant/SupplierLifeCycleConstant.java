/*
 * Supplier status codes 1 to 5, stored as boxed Long values; compare them with equals against
 * supplier_status values that are read back.
 */
package kd.scm.common.constant;

/**
 * 供应商生命周期常量：供应商状态（supplier_status）的编码
 */
public class SupplierLifeCycleConstant {

    /** 注册 */
    public static final Long SUPSTATUS_REGISTER = 1L;

    /** 潜在 */
    public static final Long SUPSTATUS_POTENTIAL = 2L;

    /** 合格 */
    public static final Long SUPSTATUS_NORMAL = 3L;

    /** 退出 */
    public static final Long SUPSTATUS_QUIT = 4L;

    /** 作废 */
    public static final Long SUPSTATUS_INVALID = 5L;

    private SupplierLifeCycleConstant() {
    }
}
