/*
 * Binds the EIP import to entity pur_order, matched on billno.
 */
package kd.scm.common.eip.helper;

/**
 * ERP采购订单导入（pur_order，按billno匹配）
 */
public class PurOrderHelper extends AbstractEipDataHelper {

    public PurOrderHelper() {
        super("pur_order", "billno");
    }
}
