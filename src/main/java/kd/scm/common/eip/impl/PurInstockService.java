/*
 * Extends EipApiService with a fixed interface id and sends handleResult through PurInstockHelper.
 */
package kd.scm.common.eip.impl;

import kd.bos.api.client.ApiResult;
import kd.scm.common.eip.EipApiService;
import kd.scm.common.eip.helper.PurInstockHelper;

public class PurInstockService extends EipApiService {

    @Override
    protected String getInterfaceId() {
        return "NEXT_PurInWarehsBill_Query";
    }

    /**
     * Converts the ApiResult to a map with the inherited handResult2Map and returns what a new
     * helper's addEntity returns.
     */
    @Override
    protected String handleResult(ApiResult result) {
        return new PurInstockHelper().addEntity(handResult2Map(result));
    }

}
