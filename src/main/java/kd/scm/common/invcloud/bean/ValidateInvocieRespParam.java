/*
 * Holds the check result for a single invoice: whether it passed, a message, its numbers, three
 * amounts, buyer and seller names with tax numbers, and a check code.
 */
package kd.scm.common.invcloud.bean;

import java.math.BigDecimal;

/**
 * 单张发票的查验结果
 */
public class ValidateInvocieRespParam {
    /**
     * Primitive, so a result whose pass flag was never set reads as not passed.
     */
    private boolean pass;
    /**
     * Free text with no fixed format, and null until set.
     */
    private String msg;
    private String invoiceNo;
    private String serialNo;
    // 不含税金额
    private BigDecimal invoiceAmount;
    /**
     * Names differ from InvoiceData (invoiceAmount and totalTaxAmount here, amount and taxAmount
     * there), so copying between the two needs each field mapped by hand.
     */
    private BigDecimal totalTaxAmount;
    // 价税合计
    private BigDecimal totalAmount;
    /**
     * Buyer and seller each have a name and a tax number as plain strings.
     */
    private String buyerName;
    private String buyerTaxNo;
    private String salerName;
    private String salerTaxNo;
    private String checkCode;

    /**
     * Follows the boolean getter form isPass, not getPass.
     */
    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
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

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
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
