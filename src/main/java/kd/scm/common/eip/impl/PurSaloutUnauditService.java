/*
 * Extends EipApiService, adding only a public getInterfaceId that returns a fixed id.
 */
package kd.scm.common.eip.impl;

import kd.scm.common.eip.EipApiService;

public class PurSaloutUnauditService extends EipApiService {
	 public String getInterfaceId() {
		return "NEXT_PurSalout_UnAudit_Rec";
	}

}
