/*
 * Serializable message describing one data-handling record for multi-system jointing. The failure
 * id is fixed at construction, while the call arguments and the handling configuration are set
 * later through setters. equals and hashCode cover all three fields, and the fixed
 * serialVersionUID keeps serialized forms compatible as long as it stays unchanged.
 */
package kd.scm.common.helper.multisystemjoint.entity;

import java.io.Serializable;
import java.util.Objects;

import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * <p>存储数据同步处理的信息</p>
 *
 */
public final class MultiJointStoreDataHandleMessageInfo implements Serializable {

    private static final long serialVersionUID = -8736529374485015485L;

    /**
     * <p>针对处理失败的Id</p>
     */
    private final String scDataHandleFailId;
    /**
     * <p>多系统对接的参数</p>
     */
    private ScMultiParamArgs multiParamArgs;
    /**
     * <p>多系统对接的处理配置</p>
     */
    private MultiDataHandleConfig multiDataHandleConfig;

    public MultiDataHandleConfig getMultiDataHandleConfig() {
        return multiDataHandleConfig;
    }

    public void setMultiDataHandleConfig(MultiDataHandleConfig multiDataHandleConfig) {
        this.multiDataHandleConfig = multiDataHandleConfig;
    }

    public MultiJointStoreDataHandleMessageInfo(String scDataHandleFailId) {
        this.scDataHandleFailId = scDataHandleFailId;
    }

    public String getScDataHandleFailId() {
        return scDataHandleFailId;
    }

    public ScMultiParamArgs getMultiParamArgs() {
        return multiParamArgs;
    }

    public void setMultiParamArgs(ScMultiParamArgs multiParamArgs) {
        this.multiParamArgs = multiParamArgs;
    }

    @Override
    public String toString() {
        // The printed labels use the names ScStoreDataHandleMessageInfo, scDataHandleArgs and
        // scDataHandleConfig for this class and its two settable fields.
        return "ScStoreDataHandleMessageInfo{" +
                "scDataHandleFailId='" + scDataHandleFailId + '\'' +
                ", scDataHandleArgs=" + multiParamArgs +
                ", scDataHandleConfig=" + multiDataHandleConfig +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MultiJointStoreDataHandleMessageInfo that = (MultiJointStoreDataHandleMessageInfo) o;
        return Objects.equals(scDataHandleFailId, that.scDataHandleFailId)
                && Objects.equals(multiParamArgs, that.multiParamArgs)
                && Objects.equals(multiDataHandleConfig, that.multiDataHandleConfig);
    }

    @Override
    public int hashCode() {
        // The hash includes the two settable fields. Changing them after the object is placed in a
        // hash-based collection makes it unfindable there, so set them before inserting.
        return Objects.hash(scDataHandleFailId, multiParamArgs, multiDataHandleConfig);
    }
}
