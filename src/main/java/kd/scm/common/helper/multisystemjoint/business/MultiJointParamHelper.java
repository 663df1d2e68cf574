/*
 * Reads the system control parameter that decides whether the multi-system parameter service runs,
 * and falls back to false when the read fails.
 */
package kd.scm.common.helper.multisystemjoint.business;

import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ParamUtil;

public final class MultiJointParamHelper {

    /**
     * 读取系统控制参数：是否执行多系统参数服务
     *
     * @return 是否执行
     */
    public static Boolean getBooleanBillParam() {
        Boolean result = Boolean.FALSE;
        try {
            // Boolean.valueOf gives true only for "true", ignoring case. A RuntimeException is
            // stored as warning data, and the method returns FALSE.
            result = Boolean.valueOf(ParamUtil
                    .getSysCtrlParam("eae607fb000143ac", "executemultiparamservice"));
        } catch (RuntimeException exception) {
            SRMStoreExceptionTraceHelper.saveWarnData(exception);
        }
        return result;
    }
}
