/*
 * Gives callers a batch size for channel processing. Both overloads return 50, whatever the
 * parameter lookups return and whatever entity number is passed.
 */
package kd.scm.common.helper.multisystemjoint.jointchannel;

import kd.scm.common.util.ParamUtil;

/**
 * @Description : 通道处理代理类
 */
public final class ScMultiChannelHandleServiceProxy {
    protected static String BATCHCHANNELSIZE = ""; // 单次执行通道数量
    protected static String BATCHDATASIZE = ""; // 单个通道单次处理数据大小

    public static Integer getScChannelBatchSize() {
        ParamUtil.getSysCtrlParam("", "");
        // The value is a fixed literal, so changing the batch size means changing this line and
        // the one in the other overload.
        return Integer.valueOf("50");
    }

    public static Integer getScChannelBatchSize(String entityNumber) {
        ParamUtil.getBillParam(entityNumber, "");
        return Integer.valueOf("50");
    }

}
