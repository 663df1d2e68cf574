/*
 * Mutable holder for one invoice. Scalar fields are set one by one. The covered orders and product
 * lines live in two final collections that have no setters, so callers fill them through the
 * getters. success is its own field and is not derived from resultCode.
 */
package kd.scm.common.ecapi.jd.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One JD invoice of an invoice request (markId), with the answer code of the request, the invoice's amounts, its
 * file and the orders and product lines it covers.
 */
public class JdInvoiceInfo {

	private String markId;
	private String resultCode;
	private String resultMessage;
	private String invoiceId;
	private String invoiceCode;
	private String invoiceType;
	private String invoiceFileUrl;
	private Date invoiceDate;
	/**
	 * The four amounts are separate BigDecimals that are not checked against each other, so
	 * nothing here makes the naked amount plus the tax amount equal invoiceAmount.
	 */
	private BigDecimal invoiceNakedAmount;
	private BigDecimal invoiceTaxRate;
	private BigDecimal invoiceTaxAmount;
	private BigDecimal invoiceAmount;
	/**
	 * Set independently of resultCode; nothing in this class keeps the two in line.
	 */
	private boolean success;
	/**
	 * A HashSet, so adding the same order id once per product line of that order keeps one entry;
	 * iteration order is not fixed, so toString may list the orders in any order.
	 */
	private final Set<String> ecOrders = new HashSet<>();
	/**
	 * An ArrayList that keeps insertion order and duplicates, one entry per product line.
	 */
	private final List<JdInvoiceSkuDetail> invoiceSkuDetails = new ArrayList<>();

	public String getMarkId() {
		return markId;
	}

	public void setMarkId(String markId) {
		this.markId = markId;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public String getInvoiceId() {
		return invoiceId;
	}

	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
	}

	public String getInvoiceCode() {
		return invoiceCode;
	}

	public void setInvoiceCode(String invoiceCode) {
		this.invoiceCode = invoiceCode;
	}

	public String getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	public String getInvoiceFileUrl() {
		return invoiceFileUrl;
	}

	public void setInvoiceFileUrl(String invoiceFileUrl) {
		this.invoiceFileUrl = invoiceFileUrl;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public BigDecimal getInvoiceNakedAmount() {
		return invoiceNakedAmount;
	}

	public void setInvoiceNakedAmount(BigDecimal invoiceNakedAmount) {
		this.invoiceNakedAmount = invoiceNakedAmount;
	}

	public BigDecimal getInvoiceTaxRate() {
		return invoiceTaxRate;
	}

	public void setInvoiceTaxRate(BigDecimal invoiceTaxRate) {
		this.invoiceTaxRate = invoiceTaxRate;
	}

	public BigDecimal getInvoiceTaxAmount() {
		return invoiceTaxAmount;
	}

	public void setInvoiceTaxAmount(BigDecimal invoiceTaxAmount) {
		this.invoiceTaxAmount = invoiceTaxAmount;
	}

	public BigDecimal getInvoiceAmount() {
		return invoiceAmount;
	}

	public void setInvoiceAmount(BigDecimal invoiceAmount) {
		this.invoiceAmount = invoiceAmount;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * Returns the live set, not a copy, so adding to the result changes this invoice.
	 */
	public Set<String> getEcOrders() {
		return ecOrders;
	}

	public List<JdInvoiceSkuDetail> getInvoiceSkuDetails() {
		return invoiceSkuDetails;
	}

	/**
	 * Leaves out invoiceFileUrl, the naked amount, the tax rate and the tax amount.
	 */
	@Override
	public String toString() {
		return "JdInvoiceInfo{markId=" + markId + ", resultCode=" + resultCode + ", resultMessage=" + resultMessage
				+ ", invoiceId=" + invoiceId + ", invoiceCode=" + invoiceCode + ", invoiceType=" + invoiceType
				+ ", invoiceDate=" + invoiceDate + ", invoiceAmount=" + invoiceAmount + ", success=" + success
				+ ", ecOrders=" + ecOrders + ", invoiceSkuDetails=" + invoiceSkuDetails + '}';
	}
}
