/*
 * Wraps a check answer: an error code and a description around a nested InvoiceCloudResp whose
 * data holds the invoices.
 */
package kd.scm.common.invcloud.bean;

/**
 * 发票云查验返回，data 中带发票列表
 */
public class ValidateInvocieCloudResp {
    private String errcode;
    private String description;
    /**
     * This outer object has no success flag, so success is read from errcode or from the nested
     * object's isSuccess.
     */
    private InvoiceCloudResp data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public InvoiceCloudResp getData() {
        return data;
    }

    public void setData(InvoiceCloudResp data) {
        this.data = data;
    }
}
