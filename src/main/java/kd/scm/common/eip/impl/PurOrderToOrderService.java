/*
 * Extends EipApiService and overrides only getInterfaceId to return a fixed id.
 */
package kd.scm.common.eip.impl;

import kd.scm.common.eip.EipApiService;

public class PurOrderToOrderService extends EipApiService {

    @Override
    protected String getInterfaceId() {
        return "NEXT_IerpToPurOrder_Add_Rec";
    }

}
