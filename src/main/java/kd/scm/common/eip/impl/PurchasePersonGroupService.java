/*
 * Extends EipApiService with a fixed interface id and sends handleResult through
 * PurchasePersonGroupHelper.
 */
package kd.scm.common.eip.impl;

import kd.bos.api.client.ApiResult;
import kd.scm.common.eip.EipApiService;
import kd.scm.common.eip.helper.PurchasePersonGroupHelper;

public class PurchasePersonGroupService extends EipApiService {

    @Override
    protected String getInterfaceId() {
        return "NEXT_PurchaseGroup_Query";
    }

    /**
     * Converts the ApiResult to a map with the inherited handResult2Map and returns what a new
     * helper's addEntity returns for that map.
     */
    @Override
    protected String handleResult(ApiResult result) {
        return new PurchasePersonGroupHelper().addEntity(handResult2Map(result));
    }

}
