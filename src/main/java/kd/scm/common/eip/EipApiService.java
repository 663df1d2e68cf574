/*
 * Subclasses supply only the interface id. execute posts the parameters as JSON to
 * /easportal/eip/api/ plus that id, using the value ApiUtil.Login() returns on each call, and
 * wraps the reply's success, data, message and errorCode into an ApiResult. It logs the outcome
 * and passes the result to handleResult, which subclasses may override.
 */
package kd.scm.common.eip;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.api.client.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.ApiUtil;

/**
 * EIP接口服务：按接口标识调用采购方ERP门户（easportal/eip）的接口，查询类服务覆盖 handleResult 处理返回数据
 */
public abstract class EipApiService {

    private static final Log log = LogFactory.getLog(EipApiService.class);

    /**
     * EIP接口标识，须与门户中的接口编码一致
     */
    protected abstract String getInterfaceId();

    /**
     * 登录门户后调用本接口，参数以JSON提交
     *
     * @param param 接口参数（推送类为单据数据，查询类为查询条件）
     * @return handleResult 的结果
     */
    public String execute(Map<String, Object> param) {
        String interfaceId = getInterfaceId();
        String answer = ApiUtil.post("/easportal/eip/api/" + interfaceId, ApiUtil.Login(), JSON.toJSONString(param));
        JSONObject json = JSON.parseObject(answer);
        // Only a JSON true counts as success; a missing success field reads as false, so the reply
        // becomes a failure carrying its message and errorCode, either of which may be null.
        ApiResult result = json.getBooleanValue("success") ? ApiResult.success(json.get("data"))
                : ApiResult.fail(json.getString("message"), json.getString("errorCode"));
        log.info("EIP接口{}调用结束，success:{}", interfaceId, result.getSuccess());
        return handleResult(result);
    }

    /**
     * 默认：失败时抛出异常，成功时返回数据的JSON
     */
    protected String handleResult(ApiResult result) {
        checkResult(result);
        return JSON.toJSONString(result.getData());
    }

    /**
     * 返回数据转为Map（查询类接口的数据为 {data: [记录...]}）
     */
    protected Map<String, Object> handResult2Map(ApiResult result) {
        checkResult(result);
        Object data = result.getData();
        // Data that is not a JSON object, such as a list or null, gives an empty map instead of an
        // error; a map is copied into a new HashMap, so edits to the result do not reach the
        // ApiResult.
        return data instanceof Map ? new HashMap<>((Map<String, Object>) data) : new HashMap<>();
    }

    private void checkResult(ApiResult result) {
        // handleResult and handResult2Map both call this first, so a failed reply throws
        // KDBizException with its error code and message before any data is read.
        if (!result.getSuccess()) {
            throw new KDBizException("EIP接口" + getInterfaceId() + "调用失败[" + result.getErrorCode() + "]：" + result.getMessage());
        }
    }
}
