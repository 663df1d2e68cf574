package kd.scm.common.systemjoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.k3cloud.util.InvokeHelper;
import kd.scm.common.k3cloud.util.K3CloudUtil;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ExceptionUtil;

import org.json.JSONArray;

public final class HttpJointSystemHelper {
    /**
     * Entries are logged under the K3CloudUtil class name, not this class.
     */
    private static final Log log = LogFactory.getLog(K3CloudUtil.class);
    private static final String DATA_CENTER = "data_center";
    private static final String USER = "user";
    private static final String CONTENT = "newpwd";
    private static final String PROTOCAL = "http_protocal";
    private static final String K3CLOUD = "/K3Cloud/";
    private static final String IP = "server_ip";
    private static final String PORT = "server_port";


    public static Object sendCustomRequest(Map<String, Object> param, DynamicObject iscLinkData) {
        //登录K3
        String ip = String.valueOf(iscLinkData.get(IP));
        String protocal = String.valueOf(iscLinkData.get(PROTOCAL));
        String port = String.valueOf(iscLinkData.get(PORT));
        String url = protocal + "://" + ip + ":" + port + K3CLOUD;
        Object returnMsg = null;
        log.info("sendRequesturl=" + url);
        if (doLogin(iscLinkData)) {
            try {
                JSONArray paramStr = InvokeHelper.getJsonParam(param);
                log.info("paramStr=" + paramStr);
                returnMsg = InvokeHelper.Custome(null, paramStr, url);
                log.info("returnMsg=" + returnMsg);
            } catch (Exception e) {
                log.warn("@@@星空登录异常" + ExceptionUtil.getStackTrace(e));
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        } else {
            log.info("@@@星空登录异常fail");
        }
        return returnMsg;
    }

    /**
     * Runs the standard operation named by opr against the form formid with the given payload,
     * after the same login step as sendCustomRequest.
     */
    public static Object sendStandardRequest(Object param, String opr, String formid, DynamicObject iscLinkData) {
        //登录K3
        String ip = String.valueOf(iscLinkData.get(IP));
        String protocal = String.valueOf(iscLinkData.get(PROTOCAL));
        String port = String.valueOf(iscLinkData.get(PORT));
        String url = protocal + "://" + ip + ":" + port + K3CLOUD;
        Object returnMsg = null;
        log.info("sendRequesturl=" + url);
        if (doLogin(iscLinkData)) {
            try {
                returnMsg = InvokeHelper.invokeStandardOperation(opr, formid, param, url);
                log.info("returnMsg=" + returnMsg);
            } catch (Exception e) {
                log.warn("@@@星空登录异常" + ExceptionUtil.getStackTrace(e));
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        } else {
            log.info("@@@星空登录异常fail");
        }
        return returnMsg;
    }


    /**
     * Logs in against the same base URL the send methods use, with the data center and user fields
     * of the link record and the "newpwd" field as the password. Returns the boolean from
     * InvokeHelper.Login. Any exception is recorded as exception data and turned into a
     * KDBizException whose localized text is followed by the stack trace.
     */
    public static boolean doLogin(DynamicObject iscLinkData) {
        boolean loginResult = false;
        try{
            String ip = String.valueOf(iscLinkData.get(IP));
            String protocal = String.valueOf(iscLinkData.get(PROTOCAL));
            String data_center = String.valueOf(iscLinkData.get(DATA_CENTER));
            String user = String.valueOf(iscLinkData.get(USER));
            String password = String.valueOf(iscLinkData.get(CONTENT));
            String port = String.valueOf(iscLinkData.get(PORT));
            String url = protocal + "://" + ip + ":" + port + K3CLOUD;
            loginResult = InvokeHelper.Login(data_center, user, password, 2052, url);
            log.info("登录星空data" + loginResult);
            return loginResult;
        } catch (Exception e) {
            SRMStoreExceptionTraceHelper.saveExceptionData(e);
            throw new KDBizException(ResManager.loadKDString("登录星空失败",
                    "K3CloudUtil_0", "scm-common") + ExceptionUtil.getStackTrace(e));
        }
    }

}
