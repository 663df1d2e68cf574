/*
 * Builds error codes by joining the "biz.es" prefix straight onto a name, so esException's code is
 * "biz.esesException".
 */
package kd.scm.common.es.storage;

import kd.bos.exception.ErrorCode;

public class BizEsErrorCode {
    public static final String BIZ_ES_ERROR_CODE_PREFIX = "biz.es";

    private static final ErrorCode biz(String errorCode, String message) {
        return new ErrorCode(BIZ_ES_ERROR_CODE_PREFIX + errorCode, message);
    }

    private BizEsErrorCode() {

    }

    public static final ErrorCode esException = biz("esException", "%s");
}
