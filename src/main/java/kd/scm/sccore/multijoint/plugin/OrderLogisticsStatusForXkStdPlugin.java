/*
 * Writes purchase order logistics status back to the peer system through ISC, keyed by order id.
 * Each pobillid is mapped to its logstatus, the map is wrapped as billid inside the data map, and
 * it is sent with bill type scp_order to the syncSrmProgress facade.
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
 * 采购订单物流信息反写
 */
public final class OrderLogisticsStatusForXkStdPlugin extends AbstractOrderLogisticsStatusForXkStdPlugin {

    @Override
    protected ScMultiParamArgs assembleJointParam(final List<DynamicObject> orderList) {
        ScMultiCosmicIscParamArgs cosmicIscParamArgs = null;
        Map<String, String> logStatusMap = new HashMap<>(orderList.size());
        for(DynamicObject bill : orderList){
            String pobillId = bill.getString("pobillid");
            String logstatus = bill.getString("logstatus");
            // A later row wins for a repeated pobillid, so rows (7, "2") and (7, "3") leave 7
            // mapped to "3"; a null pobillid becomes a null key.
            logStatusMap.put(pobillId,logstatus);
        }
        // Without rows nothing is built, and null is returned.
        if(!logStatusMap.isEmpty()){
            // 设置url为isc云服务地址
            cosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
            cosmicIscParamArgs.getStdDelegate().setCloudId("isc");
            cosmicIscParamArgs.getStdDelegate().setAppId("iscb");
            String cosmicusername = this.getScDataChannelInfo().getIscLinkNumber();
            String cosmicpassword = this.getScDataChannelInfo().getIscDataSourceNumber();
            cosmicIscParamArgs.setIscLinkNumber(cosmicusername);
            cosmicIscParamArgs.setIscSourceNumber(cosmicpassword);

            //设置参数opService
            String facdeService = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:syncSrmProgress";
            // The helper gets the args only after the ISC cloud, app, link number and source
            // number are set, and the payload is added after it.
            MultiJointParamServiceProxyHelper.modifyIscJointParamArgs(cosmicIscParamArgs, this.getScDataChannelInfo(), facdeService);
            Map<String, Object> param = new HashMap<>();
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("billid",logStatusMap);

            param.put("billtype","scp_order");
            //物流状态同步的action是syncSrmProgress
            param.put("action","syncSrmProgress");
            param.put("data",dataMap);
            cosmicIscParamArgs.putCustomMap("data",param);

        }
        return cosmicIscParamArgs;
    }
}
