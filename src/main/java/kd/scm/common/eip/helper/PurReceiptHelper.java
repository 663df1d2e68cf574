/*
 * Binds the EIP import to entity pur_receipt, matched on billno.
 */
package kd.scm.common.eip.helper;

/**
 * ERP收货单导入（pur_receipt，按billno匹配）
 */
public class PurReceiptHelper extends AbstractEipDataHelper {

    public PurReceiptHelper() {
        super("pur_receipt", "billno");
    }
}
