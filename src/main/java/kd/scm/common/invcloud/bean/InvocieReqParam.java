/*
 * Carries a bill's number, id and org id together with the invoices to link to it; a plain bean
 * with no logic.
 */
package kd.scm.common.invcloud.bean;

import java.util.List;

/**
 * 保存单据与发票关系的请求参数
 */
public class InvocieReqParam {
    private String billNo;
    private String billId;
    private String orgId;
    /**
     * The setter stores the given list itself, so later changes to that list show here.
     */
    private List<InvoiceData> invoiceData;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public List<InvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<InvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }
}
