/*
 * Holds the prices of one SKU as plain get/set fields with no checks or arithmetic between them,
 * so nothing here keeps taxPrice, tax, taxRate, price and showprice consistent; whoever fills the
 * object has to set each value.
 */
package kd.scm.common.ecapi.entity;

import java.math.BigDecimal;

/**
 * Prices of one e-commerce product: tax-inclusive price, platform (list) price, tax rate, tax, naked price, and the
 * price shown to the buyer, chosen by the mall's default-price parameter (priceParm).
 */
public class PriceInfo {

	/**
	 * JdProdUtil.setJdProductInfoPrice finds a PriceInfo by the product id used as the map key,
	 * not by this field, so this value does not affect that lookup.
	 */
	private String skuId;
	private BigDecimal taxPrice;
	private BigDecimal ecPrice;
	private BigDecimal taxRate;
	private BigDecimal tax;
	private BigDecimal price;
	private BigDecimal discountRate;
	private BigDecimal showprice;
	private String priceParm;

	public String getSkuId() {
		return skuId;
	}

	public void setSkuId(String skuId) {
		this.skuId = skuId;
	}

	public BigDecimal getTaxPrice() {
		return taxPrice;
	}

	public void setTaxPrice(BigDecimal taxPrice) {
		this.taxPrice = taxPrice;
	}

	public BigDecimal getEcPrice() {
		return ecPrice;
	}

	public void setEcPrice(BigDecimal ecPrice) {
		this.ecPrice = ecPrice;
	}

	public BigDecimal getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(BigDecimal taxRate) {
		this.taxRate = taxRate;
	}

	public BigDecimal getTax() {
		return tax;
	}

	public void setTax(BigDecimal tax) {
		this.tax = tax;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public BigDecimal getDiscountRate() {
		return discountRate;
	}

	public void setDiscountRate(BigDecimal discountRate) {
		this.discountRate = discountRate;
	}

	public BigDecimal getShowprice() {
		return showprice;
	}

	public void setShowprice(BigDecimal showprice) {
		this.showprice = showprice;
	}

	public String getPriceParm() {
		return priceParm;
	}

	public void setPriceParm(String priceParm) {
		this.priceParm = priceParm;
	}

	/**
	 * discountRate and priceParm are left out of this text, so a logged PriceInfo does not show
	 * which default-price setting chose showprice.
	 */
	@Override
	public String toString() {
		return "PriceInfo{skuId=" + skuId + ", taxPrice=" + taxPrice + ", ecPrice=" + ecPrice + ", price=" + price
				+ ", tax=" + tax + ", taxRate=" + taxRate + ", showprice=" + showprice + '}';
	}
}
