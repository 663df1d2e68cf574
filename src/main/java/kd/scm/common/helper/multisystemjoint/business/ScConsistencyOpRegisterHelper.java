/*
 * Replaces the operation business-rule registration of one entity under the fixed rule key held in
 * SCCONSISTENCYDATADISPOSE. Any existing registration is deleted first, the given operation keys
 * are saved if there are any, and the rule-set cache is cleared afterwards. A runtime failure from
 * the delete or the save is only logged as a warning and never reaches the caller.
 */
package kd.scm.common.helper.multisystemjoint.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;

/**
 * <p>支持事务一致性操作注册(操作拦截开关的状态和注册一致性需要的操作分析上报)</p>
 *
 */
public final class ScConsistencyOpRegisterHelper {

    private static final Log log = LogFactory.getLog(ScConsistencyOpRegisterHelper.class);

    private static final String SCCONSISTENCYDATADISPOSE = "scconsistencydatadispose";


    public static void storeOpBizRuleSet(String entityNumber, List<String> opKeyList){
        try {
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityNumber, ScConsistencyOpRegisterHelper.SCCONSISTENCYDATADISPOSE);
        }catch (RuntimeException exception){
            log.warn(String.valueOf(exception.getMessage()));
        }
        // An empty list ends with the entity having no registration under this key.
        if (!opKeyList.isEmpty()){
            try {
                OpBizRuleSetServiceHelper.saveOpBizRuleSet(entityNumber,SCCONSISTENCYDATADISPOSE,new ArrayList<>(opKeyList));
            }catch (RuntimeException exception){
                log.warn(String.valueOf(exception.getMessage()));
            }finally {
                OpBizRuleSetServiceHelper.clearCache();
            }
        }
        OpBizRuleSetServiceHelper.clearCache();
    }


}
