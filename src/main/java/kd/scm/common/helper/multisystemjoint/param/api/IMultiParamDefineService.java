/*
 * Contract for a service that turns business DynamicObjects into request arguments for one
 * execution scheme entry, and supplies the push handler that sends them. Implementations must
 * provide the handler, the scheme entry, dynamic object storage and lookup, and
 * assembleMultiParamArgs. The error-initialisation hook, reference loading flag, group keys,
 * callback and idempotence check have defaults that do nothing, return FALSE, return null or let
 * every request pass.
 */
package kd.scm.common.helper.multisystemjoint.param.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.multisystemjoint.entity.ScMultiExecuteSchemeEntryInfo;
import kd.scm.common.helper.multisystemjoint.exception.MultiSystemJointError;
import kd.scm.common.helper.multisystemjoint.param.MultiCustomParam;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.engine.AbstractMultiPushHandler;

/**
 * @Title IMultiParamDefineService
 */
public interface IMultiParamDefineService {


    /**
     * 推送数据具体处理类
     */
    AbstractMultiPushHandler getMultiPushDataHandler();

    /**
     * MultiCosmicParamService returns itself here.
     */
    IMultiParamDefineService getInstance();


    /***
     *  获取业务执行方案
     */
    ScMultiExecuteSchemeEntryInfo getExecuteServiceConfig();

    /**
     * Pairs with getDynamicObject as a store for loaded business objects.
     */
    void addAllDynamicObject(List<DynamicObject> dynamicObjects);

    List<DynamicObject> getDynamicObject();


    /***
     *  通过具体业务ID获取到业务动态对象
     */
    List<DynamicObject> queryDynamicObject(Long[] entityIds);

    /**
     * 当出现异常时，初始化异常数据
     */
    default void initializeOperationResult(ScDataMultiJointChannelInfo operationEntityInfo, MultiDataHandleResult result,MultiCustomParam customParam) {

    }

    /**
     * 需要加载引用对象
     */
    default Boolean needLoadRefEntity() {
        // By default no referenced entities are loaded.
        return Boolean.FALSE;
    }

    /**
     * The default returns null rather than an empty array.
     */
    default String[] getGroupKeys() {
        return null;
    }
    /**
     * 构造请求参数类
     */
    ScMultiParamArgs assembleMultiParamArgs(List<DynamicObject> dynamicObjects) throws RuntimeException, MultiSystemJointError;

    /**
     * 请求数据回调
     */
    default void callBack(MultiDataHandleResult result) throws RuntimeException {
    }

    /**
     * 幂等性检查
     * @return 通过性
     */
    default Boolean callIdempotentCheck(ScMultiParamArgs scMultiParamArgs) throws RuntimeException {
        // The default lets every request pass.
        return Boolean.TRUE;
    }

}
