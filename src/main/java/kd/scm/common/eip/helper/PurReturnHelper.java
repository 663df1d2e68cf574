/*
 * Binds the EIP import to entity pur_return, matched on billno.
 */
package kd.scm.common.eip.helper;

/**
 * ERP采购退货单导入（pur_return，按billno匹配）
 */
public class PurReturnHelper extends AbstractEipDataHelper {

    public PurReturnHelper() {
        super("pur_return", "billno");
    }
}
