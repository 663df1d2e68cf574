/*
 * Binds the EIP import to entity pur_request, matched on billno.
 */
package kd.scm.common.eip.helper;

/**
 * ERP采购申请单导入（pur_request，按billno匹配）
 */
public class PurRequestHelper extends AbstractEipDataHelper {

    public PurRequestHelper() {
        super("pur_request", "billno");
    }
}
