package kd.scm.common.helper.multisystemjoint.param.api;

import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * @Title IMultiPushDataHandler
 * @Description
 * 数据执行器
 */
public interface IMultiPushDataHandler {


    /**
     * 执行本次请求，包括但不限于：
     * 是否要保持数据到指定数据实体、
     * 是否主动失败抛出异常、
     * 失败后是否还要主动回写其他实体或做业务形操作、
     * 请求方式以什么约定的格式解析、
     * 如何代理用户或权限转移
     */
    void executePush(MultiDataHandleResult scDataHandleResult, ScMultiParamArgs scDataHandleArgs);

    /**
     * 幂等性检验
     */
    default void callIdempotentCheck(ScMultiParamArgs scDataHandleArgs) {
    }

}
