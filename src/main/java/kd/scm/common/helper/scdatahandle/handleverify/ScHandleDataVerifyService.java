package kd.scm.common.helper.scdatahandle.handleverify;

import kd.scm.common.helper.multisystemjoint.scene.MultiJointSceneVerifyService;

/**
 * 协同数据处理操作校验服务：查找给定单据经转换关联的交易单据。
 * 与多系统对接的场景校验服务同一约定：execute(单据实体标识, 单据ID集合) 返回 单据ID -> 关联单据ID集合（无关联的单据不在其中）
 */
public interface ScHandleDataVerifyService extends MultiJointSceneVerifyService {
}
