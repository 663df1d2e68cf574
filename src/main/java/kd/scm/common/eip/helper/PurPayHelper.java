/*
 * Binds the EIP import to entity pur_pay, matched on billno.
 */
package kd.scm.common.eip.helper;

/**
 * ERP付款单导入（pur_pay，按billno匹配）
 */
public class PurPayHelper extends AbstractEipDataHelper {

    public PurPayHelper() {
        super("pur_pay", "billno");
    }
}
