package kd.scm.common.helper.scdatahandle.handleverify;

import java.util.Map;
import java.util.Set;

/**
 * 协同数据处理操作校验服务：查找给定单据经转换关联的交易单据
 */
public interface ScHandleDataVerifyService {

    /**
     * @param handleEntity 单据实体标识
     * @param pkIds        单据ID集合
     * @return 单据ID -> 关联单据ID集合（无关联的单据不在其中）
     */
    Map<Long, Set<Long>> execute(String handleEntity, Set<Long> pkIds);
}
