/*
 * Binds the EIP import to entity bd_operatorgroup, matched on its number.
 */
package kd.scm.common.eip.helper;

/**
 * ERP采购组导入（bd_operatorgroup，按number匹配）
 */
public class PurchasePersonGroupHelper extends AbstractEipDataHelper {

    public PurchasePersonGroupHelper() {
        super("bd_operatorgroup", "number");
    }
}
