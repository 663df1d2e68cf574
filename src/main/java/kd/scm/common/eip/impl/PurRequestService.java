/*
 * Extends EipApiService with a fixed interface id and sends handleResult through PurRequestHelper.
 */
package kd.scm.common.eip.impl;

import kd.bos.api.client.ApiResult;
import kd.scm.common.eip.EipApiService;
import kd.scm.common.eip.helper.PurRequestHelper;

public class PurRequestService extends EipApiService {

    @Override
    protected String getInterfaceId() {
        return "NEXT_PurReturns_Query";
    }

    /**
     * Converts the ApiResult to a map with the inherited handResult2Map and returns what a new
     * helper's addEntity returns.
     */
    @Override
    protected String handleResult(ApiResult result) {
        return new PurRequestHelper().addEntity(handResult2Map(result));
    }

}
