/*
 * Holds the invoice cloud's check result for one invoice, with a success flag, a description,
 * identifying numbers, two amounts as text, buyer and seller data and a check code. Unlike
 * ValidateInvocieRespParam it has no amount without tax.
 */
package kd.scm.common.invcloud.bean.aws;

/**
 * 发票云查验接口中单张发票的结果，金额以文本返回
 */
public class AwsCheckInvoiceData {
    /**
     * Primitive, so a missing flag reads as false.
     */
    private boolean success;
    private String description;
    private String invoiceNo;
    /**
     * The same field name appears in InvoiceData and ValidateInvocieRespParam.
     */
    private String serialNo;
    /**
     * Text, not BigDecimal; new BigDecimal(text) throws NumberFormatException on empty or
     * non-numeric text and NullPointerException on null.
     */
    private String totalAmount;
    /**
     * Text like totalAmount, with the same conversion rules.
     */
    private String totalTaxAmount;
    private String buyerName;
    private String buyerTaxNo;
    private String salerName;
    private String salerTaxNo;
    private String checkCode;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(String totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }
}
