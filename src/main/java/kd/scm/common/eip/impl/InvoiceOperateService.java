/*
 * Extends EipApiService and overrides only getInterfaceId with a fixed id.
 */
package kd.scm.common.eip.impl;

import kd.scm.common.eip.EipApiService;

public class InvoiceOperateService extends EipApiService {

    @Override
    protected String getInterfaceId() {
        return "NEXT_InvoiceOperate_Rec";
    }
}
