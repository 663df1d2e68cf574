/*
 * Plain get/set holder with no validation. The primitive ids, the step and the cancel flag default
 * to 0 until they are set, so a 0 cannot be told apart from a value that was never filled.
 * porderId, returnAmount and the return address, phone and contact stay null until something sets
 * them.
 */
package kd.scm.common.ecapi.jd.dto;

import java.math.BigDecimal;

/**
 * Summary of one JD after-sale service of a customer's order (getServiceListPage), completed from the service
 * detail (return amount and return address) and marked with the return request that claimed it.
 */
public class AfsServicebyCustomerPin {

	private String afsApplyTime;
	/**
	 * Held as an int, so an id above Integer.MAX_VALUE cannot be stored here, unlike orderId and
	 * wareId, which are longs.
	 */
	private int afsServiceId;
	private int afsServiceStep;
	private String afsServiceStepName;
	private int cancel;
	/**
	 * AfterSaleServiceTypeEnum.fromVal maps this code to a constant, for example 10 to RETURN; any
	 * other value, including the default 0, gives null.
	 */
	private int customerExpect;
	private String customerExpectName;
	private long orderId;
	/**
	 * Boxed, unlike orderId, so null can stand for a parent order that is not known.
	 */
	private Long porderId;
	private long wareId;
	private String wareName;
	/**
	 * Stays null until it is set; a non-null value is what marks the service as claimed by a
	 * return request.
	 */
	private String returnReqBillNo;
	private String returnAddress;
	private String returnPhone;
	private String returnContact;
	/**
	 * Null until the service detail supplies it; toString then prints "returnAmount=null".
	 */
	private BigDecimal returnAmount;

	public String getAfsApplyTime() {
		return afsApplyTime;
	}

	public void setAfsApplyTime(String afsApplyTime) {
		this.afsApplyTime = afsApplyTime;
	}

	public int getAfsServiceId() {
		return afsServiceId;
	}

	public void setAfsServiceId(int afsServiceId) {
		this.afsServiceId = afsServiceId;
	}

	public int getAfsServiceStep() {
		return afsServiceStep;
	}

	public void setAfsServiceStep(int afsServiceStep) {
		this.afsServiceStep = afsServiceStep;
	}

	public String getAfsServiceStepName() {
		return afsServiceStepName;
	}

	public void setAfsServiceStepName(String afsServiceStepName) {
		this.afsServiceStepName = afsServiceStepName;
	}

	public int getCancel() {
		return cancel;
	}

	public void setCancel(int cancel) {
		this.cancel = cancel;
	}

	public int getCustomerExpect() {
		return customerExpect;
	}

	public void setCustomerExpect(int customerExpect) {
		this.customerExpect = customerExpect;
	}

	public String getCustomerExpectName() {
		return customerExpectName;
	}

	public void setCustomerExpectName(String customerExpectName) {
		this.customerExpectName = customerExpectName;
	}

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	/** The parent order of {@link #getOrderId()}, when it is known. */
	public Long getPorderId() {
		return porderId;
	}

	public void setPorderId(Long porderId) {
		this.porderId = porderId;
	}

	public long getWareId() {
		return wareId;
	}

	public void setWareId(long wareId) {
		this.wareId = wareId;
	}

	public String getWareName() {
		return wareName;
	}

	public void setWareName(String wareName) {
		this.wareName = wareName;
	}

	public String getReturnReqBillNo() {
		return returnReqBillNo;
	}

	public void setReturnReqBillNo(String returnReqBillNo) {
		this.returnReqBillNo = returnReqBillNo;
	}

	public String getReturnAddress() {
		return returnAddress;
	}

	public void setReturnAddress(String returnAddress) {
		this.returnAddress = returnAddress;
	}

	public String getReturnPhone() {
		return returnPhone;
	}

	public void setReturnPhone(String returnPhone) {
		this.returnPhone = returnPhone;
	}

	public String getReturnContact() {
		return returnContact;
	}

	public void setReturnContact(String returnContact) {
		this.returnContact = returnContact;
	}

	public BigDecimal getReturnAmount() {
		return returnAmount;
	}

	public void setReturnAmount(BigDecimal returnAmount) {
		this.returnAmount = returnAmount;
	}

	/**
	 * Prints only the ids, the step, the cancel flag, the claiming request and the amount; names,
	 * times and the return address, phone and contact are left out.
	 */
	@Override
	public String toString() {
		return "AfsServicebyCustomerPin{afsServiceId=" + afsServiceId + ", afsServiceStep=" + afsServiceStep
				+ ", cancel=" + cancel + ", orderId=" + orderId + ", wareId=" + wareId + ", returnReqBillNo="
				+ returnReqBillNo + ", returnAmount=" + returnAmount + '}';
	}
}
