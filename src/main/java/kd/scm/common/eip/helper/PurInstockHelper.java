/*
 * Binds the EIP import to entity pur_instock, matched on billno.
 */
package kd.scm.common.eip.helper;

/**
 * ERP采购入库单导入（pur_instock，按billno匹配）
 */
public class PurInstockHelper extends AbstractEipDataHelper {

    public PurInstockHelper() {
        super("pur_instock", "billno");
    }
}
