/*
 * Joins two channel contracts in one type. The handle-key pair is initialize followed by excute,
 * and the execute-scheme group is initialize followed by an execute by key or by object. Every
 * method has a default that throws UnsupportedOperationException, so an implementation overrides
 * only the group it serves. A call into the other group then fails at once.
 */
package kd.scm.common.helper.multisystemjoint.jointchannel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.multisystemjoint.param.MultiCustomParam;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;

/**
 * @Description :通道接口
 * Each generation implements its own pair: the old template (ScChannelHandleService) the
 * handle-key methods, the new one (ScMultiChannelHandleService) the execute-scheme methods.
 */
public interface IScChannelHandleService {

    /**
     * 按协同处理标识初始化（旧协同数据处理）
     */
    default void initialize(ScDataMultiJointChannelInfo scDataChannelInfo, String handleKey, DynamicObject[] dataEntities) {
        // The message names the class at runtime, so the failure shows which implementation was
        // asked for a contract it does not provide.
        throw new UnsupportedOperationException(this.getClass().getName() + " does not handle by handle key");
    }

    /**
     * 执行协同数据处理（旧协同数据处理）
     */
    default ScDataHandleResult excute(DynamicObject[] dataEntities) throws Exception {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not handle by handle key");
    }

    /**
     * 按执行方案初始化（多系统对接）
     */
    default void initialize(ScDataMultiJointChannelInfo scDataChannelInfo, List<DynamicObject> dataExecuteConfigs,
                            MultiCustomParam multiCustomParam) {
        // This overload differs from the handle-key initialize only in its parameter list, so the
        // arguments a caller passes decide which contract it reaches.
        throw new UnsupportedOperationException(this.getClass().getName() + " does not handle execute schemes");
    }

    /**
     * 按主键执行（多系统对接）
     */
    default MultiDataHandleResult execute(Long[] pkIds) {
        // Neither execute overload delegates to the other, so a channel that overrides only one
        // still throws from the other.
        throw new UnsupportedOperationException(this.getClass().getName() + " does not handle execute schemes");
    }

    /**
     * 按数据对象执行（多系统对接）
     */
    default MultiDataHandleResult execute(List<DynamicObject> dynamicObjects) {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not handle execute schemes");
    }
}
