/*
 * Describes one invoice returned by the invoice cloud: its serial and invoice numbers, the amount
 * without tax, the tax and the total, buyer and seller names with tax numbers, and a check code. A
 * plain bean with no logic; every field is null until set.
 */
package kd.scm.common.invcloud.bean;

import java.math.BigDecimal;

/**
 * 发票云返回的发票信息
 */
public class InvoiceData {
    /**
     * ShowInvoiceUrlReqParam and ValidateInvocieReqParam carry a field of the same name.
     */
    private String serialNo;
    private String invoiceNo;
    // 不含税金额
    private BigDecimal amount;
    /**
     * Stored apart from amount and totalAmount; nothing here derives one amount from the others.
     */
    private BigDecimal taxAmount;
    // 价税合计
    private BigDecimal totalAmount;
    /**
     * Buyer and seller each have a name and a tax number, all plain strings.
     */
    private String buyerName;
    private String buyerTaxNo;
    private String salerName;
    private String salerTaxNo;
    /**
     * Kept as text like the other identifiers here.
     */
    private String checkCode;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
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
