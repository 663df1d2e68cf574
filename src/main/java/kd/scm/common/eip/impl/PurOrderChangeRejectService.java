/*
 * Extends EipApiService and overrides only getInterfaceId, which is public here, with a fixed id.
 */
package kd.scm.common.eip.impl;

import kd.scm.common.eip.EipApiService;

public class PurOrderChangeRejectService extends EipApiService {

	@Override
	public String getInterfaceId() {
		return "NEXT_PurOrderAlert_Reject_Rec";
	}

}
