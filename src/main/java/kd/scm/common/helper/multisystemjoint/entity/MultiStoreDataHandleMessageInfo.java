/*
 * Serializable carrier of a failure id, fixed at construction, and the multi-system call
 * arguments, set afterwards. It defines no equals or hashCode, so instances compare by identity.
 */
package kd.scm.common.helper.multisystemjoint.entity;

import java.io.Serializable;

import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * <p>存储数据同步处理的信息</p>
 *
 */
public final class MultiStoreDataHandleMessageInfo implements Serializable {

    /**
     * <p>针对处理失败的Id</p>
     */
    private final String scDataHandleFailId;
    /**
     * <p>数据同步的参数</p>
     */
    private ScMultiParamArgs multiParamArgs;


    public MultiStoreDataHandleMessageInfo(String scDataHandleFailId) {
        this.scDataHandleFailId = scDataHandleFailId;
    }

    public String getScDataHandleFailId() {
        return scDataHandleFailId;
    }

    public ScMultiParamArgs getMultiParamArgs() {
        return multiParamArgs;
    }


    /**
     * May be called any number of times; the last value set wins.
     */
    public void setMultiParamArgs(ScMultiParamArgs multiParamArgs) {
        this.multiParamArgs = multiParamArgs;
    }

    
}
