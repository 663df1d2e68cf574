/*
 * An immutable line read once from a JSON node in the constructor; only the order id, the SKU and
 * the number have getters, and skuName shows up only in toString.
 */
package kd.scm.common.ecapi.jd.entity;

import java.math.BigDecimal;

import net.sf.json.JSONObject;

/**
 * One product line of a JD invoice: the order and SKU it invoices and the invoiced number.
 */
public class JdInvoiceSkuDetail {

	private final String jdOrderId;
	private final String skuId;
	private final String skuName;
	private final BigDecimal num;

	public JdInvoiceSkuDetail(JSONObject skuDetail) {
		this.jdOrderId = skuDetail.optString("jdOrderId");
		this.skuId = skuDetail.optString("skuId");
		this.skuName = skuDetail.optString("skuName");
		// A missing num becomes 0, while a num that is present but not numeric, such as "abc",
		// makes BigDecimal throw NumberFormatException, and the whole line fails to build.
		this.num = new BigDecimal(skuDetail.optString("num", "0"));
	}

	public String getJdOrderId() {
		return jdOrderId;
	}

	public String getSkuId() {
		return skuId;
	}

	public BigDecimal getNum() {
		return num;
	}

	@Override
	public String toString() {
		return "JdInvoiceSkuDetail{jdOrderId=" + jdOrderId + ", skuId=" + skuId + ", skuName=" + skuName + ", num="
				+ num + '}';
	}
}
