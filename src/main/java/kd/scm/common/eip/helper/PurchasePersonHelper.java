/*
 * Binds the EIP import to entity bd_operator, matched on number.
 */
package kd.scm.common.eip.helper;

/**
 * ERP采购员导入（bd_operator，按number匹配）
 */
public class PurchasePersonHelper extends AbstractEipDataHelper {

    public PurchasePersonHelper() {
        super("bd_operator", "number");
    }
}
