package kd.scm.common.helper.multisystemjoint.scene;

import java.util.Map;
import java.util.Set;

/**
 * 多系统对接场景校验服务：按执行单据找出协同生成或关联的单据
 */
public interface MultiJointSceneVerifyService {

    /**
     * @param executeEntityNumber 执行单据标识
     * @param pkIds               执行单据主键
     * @return 执行单据主键 -> 关联单据主键集合
     */
    Map<Long, Set<Long>> execute(String executeEntityNumber, Set<Long> pkIds);
}
