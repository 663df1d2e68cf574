package kd.scm.common.helper.multisystemjoint.jointchannel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;

/**
 * @Description :通道接口
 */
public interface IScChannelHandleService {

    /**
     * 旧版协同数据处理（scdatahandle 渠道服务）：按处理标识初始化
     */
    default void initialize(ScDataMultiJointChannelInfo scDataChannelInfo, String handleKey, DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /**
     * 旧版协同数据处理：执行并返回处理结果
     */
    default ScDataHandleResult excute(DynamicObject[] dataEntities) throws Exception {
        throw new UnsupportedOperationException(getClass().getName());
    }
}
