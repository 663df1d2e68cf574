/*
 * Sends order logistics statuses to an EAS target over an integration channel. assembleJointParam
 * maps each pobillid to its logstatus from the rows the inherited getRefDynamicObjects returns. It
 * then fills a ScMultiCosmicIscParamArgs with the channel's link and data-source numbers, the
 * facade service and a nested payload.
 */
package kd.scm.sccore.multijoint.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamServiceProxyHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * 订单物流协同采购EAS标准业务组件
 */
public abstract class AbstractOrderLogisticsStatusForEASStdPlugin extends AbstractOrderLogisticsStatusStdPlugin {

    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> orderList) {
        ScMultiCosmicIscParamArgs cosmicIscParamArgs = null;
        Map<String, String> logStatusMap = new HashMap<>(orderList.size());
        for (DynamicObject bill : orderList) {
            String pobillId = bill.getString("pobillid");
            String logstatus = bill.getString("logstatus");
            // A bill can arrive with two statuses and the later row overwrites the earlier one, so
            // (1001, B) then (1001, C) sends 1001 with C.
            logStatusMap.put(pobillId, logstatus);
        }
        // An empty order list yields no entries, and the method returns null.
        if (!logStatusMap.isEmpty()) {
            cosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
            cosmicIscParamArgs.getStdDelegate().setCloudId("isc");
            cosmicIscParamArgs.getStdDelegate().setAppId("iscb");
            cosmicIscParamArgs.setIscLinkNumber(getScDataChannelInfo().getIscLinkNumber());
            cosmicIscParamArgs.setIscSourceNumber(getScDataChannelInfo().getIscDataSourceNumber());
            String facdeService = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:syncSrmProgress";
            // The helper runs only after the link and data-source numbers are set on the args it
            // receives.
            MultiJointParamServiceProxyHelper.modifyIscJointParamArgs(cosmicIscParamArgs, getScDataChannelInfo(), facdeService);
            Map<String, Object> param = new HashMap<>();
            Map<String, Object> dataMap = new HashMap<>();
            // The payload nests as data, then billtype, action and an inner data map whose billid
            // key holds the bill-to-status map.
            dataMap.put("billid", logStatusMap);
            param.put("billtype", "scp_order");
            param.put("action", "syncSrmProgress");
            param.put("data", dataMap);
            cosmicIscParamArgs.putCustomMap("data", param);
        }
        return cosmicIscParamArgs;
    }

}
