package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Invoice state of an e-commerce order (pbd_jdorder.invoicestate) before JD has answered the invoice request.
 */
public enum PurEcInvoiceEnum {
	/**
	 * Only the state before JD's answer is listed. "0" is the stored value.
	 */
	PREREQUEST(ResManager.loadKDString("预申请", "PurEcInvoiceEnum_0", "scm-common"), "0");

	private final String name;
	private final String val;

	PurEcInvoiceEnum(String name, String val) {
		this.name = name;
		this.val = val;
	}

	public String getName() {
		return name;
	}

	public String getVal() {
		return val;
	}
}
