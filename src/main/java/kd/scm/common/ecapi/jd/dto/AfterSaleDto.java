/*
 * Collects the flat fields of one application. toString nests them into asCustomerDto,
 * asPickwareDto and asDetailDto and serialises the result with fastjson, so the field names there
 * form the wire format.
 */
package kd.scm.common.ecapi.jd.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * An after-sale application for one product of a JD (child) order. {@link #toString()} gives the JSON "param" of
 * the createAfsApply call.
 */
public class AfterSaleDto {

	private Long jdOrderId;
	/** Service type wanted, see AfterSaleServiceTypeEnum (10 return, 20 exchange, 30 repair). */
	private Integer customerExpect;
	private String questionDesc;
	private String customerContactName;
	private String customerMobilePhone;
	/** How the product goes back to JD, see ComponentExportEnum (4 pick-up, 7 customer brings, 40 customer sends). */
	private Integer pickwareType;
	private Long skuId;
	private Integer skuNum;

	public Long getJdOrderId() {
		return jdOrderId;
	}

	public void setJdOrderId(Long jdOrderId) {
		this.jdOrderId = jdOrderId;
	}

	public Integer getCustomerExpect() {
		return customerExpect;
	}

	public void setCustomerExpect(Integer customerExpect) {
		this.customerExpect = customerExpect;
	}

	public String getQuestionDesc() {
		return questionDesc;
	}

	public void setQuestionDesc(String questionDesc) {
		this.questionDesc = questionDesc;
	}

	public String getCustomerContactName() {
		return customerContactName;
	}

	public void setCustomerContactName(String customerContactName) {
		this.customerContactName = customerContactName;
	}

	public String getCustomerMobilePhone() {
		return customerMobilePhone;
	}

	public void setCustomerMobilePhone(String customerMobilePhone) {
		this.customerMobilePhone = customerMobilePhone;
	}

	public Integer getPickwareType() {
		return pickwareType;
	}

	public void setPickwareType(Integer pickwareType) {
		this.pickwareType = pickwareType;
	}

	public Long getSkuId() {
		return skuId;
	}

	public void setSkuId(Long skuId) {
		this.skuId = skuId;
	}

	public Integer getSkuNum() {
		return skuNum;
	}

	public void setSkuNum(Integer skuNum) {
		this.skuNum = skuNum;
	}

	/**
	 * This is the request body, not a debug string, so any change to the keys or the nesting
	 * changes what the createAfsApply call sends.
	 */
	@Override
	public String toString() {
		// LinkedHashMap keeps keys in the order they are put, which gives the JSON a fixed field
		// order, for example jdOrderId before customerExpect before questionDesc.
		Map<String, Object> customer = new LinkedHashMap<>();
		customer.put("customerContactName", customerContactName);
		customer.put("customerMobilePhone", customerMobilePhone);
		Map<String, Object> pickware = new LinkedHashMap<>();
		pickware.put("pickwareType", pickwareType);
		Map<String, Object> detail = new LinkedHashMap<>();
		detail.put("skuId", skuId);
		detail.put("skuNum", skuNum);
		// Example: with jdOrderId 123, customerExpect 10, pickwareType 4, skuId 456, skuNum 1 and
		// nothing else set, the result is
		// {"jdOrderId":123,"customerExpect":10,"asCustomerDto":{},"asPickwareDto":{"pickwareType":4},"asDetailDto":{"skuId":456,"skuNum":1}}.
		Map<String, Object> param = new LinkedHashMap<>();
		param.put("jdOrderId", jdOrderId);
		param.put("customerExpect", customerExpect);
		param.put("questionDesc", questionDesc);
		param.put("asCustomerDto", customer);
		param.put("asPickwareDto", pickware);
		param.put("asDetailDto", detail);
		// By default fastjson drops map entries whose value is null, so an unset field is left out
		// rather than sent as null, while a nested object whose fields are all null still appears
		// as {}.
		return JSON.toJSONString(param);
	}
}
