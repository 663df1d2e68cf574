/*
 * Mutable holder that keeps every state and amount as text, so callers parse and compare the
 * values themselves. skuList starts empty and can be replaced as a whole through setSkuList.
 */
package kd.scm.common.ecapi.jd.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One JD order as selectJdOrder answers it (a parent order or one of its child orders), all values as text.
 */
public class JdOrderInfo {

	private String pOrder;
	private String jdOrderId;
	private String type;
	private String state;
	private String submitState;
	private String orderState;
	private String jdOrderState;
	/**
	 * Prices stay strings with no rounding or scale, so "0" and "0.00" differ as text while being
	 * the same amount; compare them as BigDecimal, not with equals.
	 */
	private String orderPrice;
	private String freight;
	private String orderNakedPrice;
	private String orderTaxPrice;
	/**
	 * Starts as an empty list, so getSkuList returns null only after setSkuList(null); the setter
	 * keeps the caller's list by reference, so later changes the caller makes show up here.
	 */
	private List<String> skuList = new ArrayList<>();

	public String getpOrder() {
		return pOrder;
	}

	public void setpOrder(String pOrder) {
		this.pOrder = pOrder;
	}

	public String getJdOrderId() {
		return jdOrderId;
	}

	public void setJdOrderId(String jdOrderId) {
		this.jdOrderId = jdOrderId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSubmitState() {
		return submitState;
	}

	public void setSubmitState(String submitState) {
		this.submitState = submitState;
	}

	public String getOrderState() {
		return orderState;
	}

	public void setOrderState(String orderState) {
		this.orderState = orderState;
	}

	public String getJdOrderState() {
		return jdOrderState;
	}

	public void setJdOrderState(String jdOrderState) {
		this.jdOrderState = jdOrderState;
	}

	public String getOrderPrice() {
		return orderPrice;
	}

	public void setOrderPrice(String orderPrice) {
		this.orderPrice = orderPrice;
	}

	public String getFreight() {
		return freight;
	}

	public void setFreight(String freight) {
		this.freight = freight;
	}

	public String getOrderNakedPrice() {
		return orderNakedPrice;
	}

	public void setOrderNakedPrice(String orderNakedPrice) {
		this.orderNakedPrice = orderNakedPrice;
	}

	public String getOrderTaxPrice() {
		return orderTaxPrice;
	}

	public void setOrderTaxPrice(String orderTaxPrice) {
		this.orderTaxPrice = orderTaxPrice;
	}

	public List<String> getSkuList() {
		return skuList;
	}

	public void setSkuList(List<String> skuList) {
		this.skuList = skuList;
	}

	@Override
	public String toString() {
		return "JdOrderInfo{pOrder=" + pOrder + ", jdOrderId=" + jdOrderId + ", type=" + type + ", state=" + state
				+ ", submitState=" + submitState + ", orderState=" + orderState + ", jdOrderState=" + jdOrderState
				+ ", orderPrice=" + orderPrice + ", freight=" + freight + ", orderNakedPrice=" + orderNakedPrice
				+ ", orderTaxPrice=" + orderTaxPrice + ", skuList=" + skuList + '}';
	}
}
