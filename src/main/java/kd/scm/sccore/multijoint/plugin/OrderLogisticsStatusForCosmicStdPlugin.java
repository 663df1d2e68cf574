/*
 * Sends the logistics status of purchase orders to a standard cloud service. Order ids are
 * gathered from the rows, and the single configured value option becomes the status. Both go as a
 * parameter map to the upLogisticsStatus method of PmSupColService in the scmc cloud's pm app.
 */
package kd.scm.sccore.multijoint.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * 采购订单物流状态反写插件
 * 调用云服务传递采购订单的物流状态信息。
 */
public final class OrderLogisticsStatusForCosmicStdPlugin extends AbstractOrderLogisticsStatusForCosmicStdPlugin {

    /**
     * Holds the configured value option when exactly one exists; it stays null until a call sees
     * exactly one option.
     */
    private String uniqueValueOption;

    @Override
    protected ScMultiParamArgs assembleJointParam(final List<DynamicObject> orderList) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = null;
        Set<Long> logisticsIds = new HashSet<>(1024);
        for(DynamicObject bill : orderList){
            // Each pobillid must parse as a long, so a null or non-numeric value throws
            // NumberFormatException; duplicate ids collapse in the set.
            logisticsIds.add(Long.parseLong(bill.getString("pobillid")));
        }
        Set<String> valueOptions = getValueOptions();
        if (valueOptions.size() == 1) {
            uniqueValueOption = valueOptions.stream().findFirst().get();
        }
        // The call is built only when there is at least one order id and a single status;
        // otherwise null is returned.
        if(!logisticsIds.isEmpty() && uniqueValueOption != null){
            // 设置url为cosmic云服务地址
            cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
            Map<String, Object> logisticsMap = new HashMap<>(2);
            logisticsMap.put("status",uniqueValueOption);
            logisticsMap.put("ids",new ArrayList<>(logisticsIds));
            cosmicStdParamArgs.setCloudId("scmc");
            cosmicStdParamArgs.setAppId("pm");
            // 云服务
            cosmicStdParamArgs.setServiceName("PmSupColService");
            // 标准云反写插件的方法名
            cosmicStdParamArgs.setMethodName("upLogisticsStatus");
            cosmicStdParamArgs.setParamMap(logisticsMap);
        }

        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderConfirmForEasPlugin#cosmicStdParamArgs:{}", SerializationUtils.toJsonString(cosmicStdParamArgs));
        }
        return cosmicStdParamArgs;
    }
}
