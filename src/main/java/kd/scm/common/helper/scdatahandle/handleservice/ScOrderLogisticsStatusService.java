/*
 * Passes the logistics status of supplier orders on to the linked purchase orders.
 * assembleRefHandleArgs loads configured-entity records linked through the major bills' nonzero
 * poentryid values. The XK and EAS hooks send the map built by OrderUtil.getPKValueStr from the
 * passed objects under data.billid, with billtype "scp_order". The Cosmic hook groups pobillid
 * values by each bill's handle-property status and registers one request per status on the
 * handle-param proxy.
 */
package kd.scm.common.helper.scdatahandle.handleservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.args.EASParamArgs;
import kd.scm.common.helper.scdatahandle.args.XkParamArgs;
import kd.scm.common.helper.scdatahandle.handleplugin.AbstractServiceDataHandlePlugin;
import kd.scm.common.util.OrderUtil;

/**
 * @Description 供应商工作台-采购订单【物流状态】帮采购平台变更外部采购订单对应物流状态
 */
public final class ScOrderLogisticsStatusService extends AbstractServiceDataHandlePlugin {

    /**
     * Sent as billtype in the XK and EAS payloads.
     */
    private String entityType = "scp_order";

    @Override
    public DynamicObject[] assembleRefHandleArgs() {
        DynamicObject[] dynamicObjects = this.getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
        // 按分录linkKey值收集SQL过滤条件
        Set<String> linkProValues = new HashSet<>(1024);
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject entryRow : materialentry) {
                String poentryid = entryRow.getString("poentryid");
                // Null, empty and "0" (compared ignoring case) are left out of the link filter.
                if (poentryid != null && !poentryid.isEmpty() && !"0".equalsIgnoreCase(poentryid)) {
                    linkProValues.add(poentryid);
                }
            }
        }
        // 按linkKey值进行过滤[in]
        if (!linkProValues.isEmpty()) {
            // Unlike the auto-confirm service, no handle-value condition is added, so every linked
            // record is loaded.
            return BusinessDataServiceHelper.load(getScDataServiceInfo().getEntityKey(), getScDataServiceInfo().getValueProperty(),
                    new QFilter[]{new QFilter(getScDataServiceInfo().getLinkProperty(), "in", linkProValues)});
        } else {
            return new DynamicObject[0];
        }
    }

    @Override
    public void assembleXKHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        XkParamArgs scDataHandleArgs = (XkParamArgs) this.getScDataHandleArgs();
        DynamicObject[] orderBills = assembleHandleArgs.getDynamicObjects();

        // The billid map holds whatever OrderUtil.getPKValueStr builds from the passed objects,
        // copied into a new HashMap.
        Map<String, String> logStatusMap = new HashMap<>(OrderUtil.getPKValueStr(orderBills));

        // 组装参数
        Map<String, Object> param = new HashMap<>();
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("billid", logStatusMap);
        // Unlike the other services, no "code" key is added here.
        param.put("billtype", this.entityType);
        param.put("action", scDataHandleArgs.getAction());
        param.put("data", dataMap);

        XkParamArgs xkParamArgs = new XkParamArgs();
        xkParamArgs.setFacade(scDataHandleArgs.getFacade());
        xkParamArgs.setMethod(scDataHandleArgs.getMethod());
        xkParamArgs.setParamMap(param);
        xkParamArgs.setDataServiceId(this.getScDataServiceInfo().getServiceId());
        xkParamArgs.setDynamicObjects(orderBills);

        this.getScHandleParamProxy().putDataHandleArgs(xkParamArgs);
    }

    @Override
    public void assembleEASHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        DynamicObject[] orderBills = assembleHandleArgs.getDynamicObjects();
        EASParamArgs scDataHandleArgs = (EASParamArgs) this.getScDataHandleArgs();

        Map<String, String> logStatusMap = new HashMap<>(OrderUtil.getPKValueStr(orderBills));

        Map<String, Object> param = new HashMap<>();
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("billid", logStatusMap);
        param.put("billtype", this.entityType);
        param.put("action", scDataHandleArgs.getAction());
        param.put("data", dataMap);

        EASParamArgs easParamArgs = new EASParamArgs();
        easParamArgs.setFacade(scDataHandleArgs.getFacade());
        easParamArgs.setMethod(scDataHandleArgs.getMethod());
        // Api is set to empty for the EAS call, as in the auto-confirm service.
        easParamArgs.setApi("");
        easParamArgs.setParamMap(param);
        easParamArgs.setDataServiceId(this.getScDataServiceInfo().getServiceId());
        easParamArgs.setDynamicObjects(orderBills);
        this.getScHandleParamProxy().putDataHandleArgs(easParamArgs);
    }

    @Override
    public void assembleCosmicHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        Set<String> handleValuesSet = getScDataServiceInfo().getHandleValuesSet();
        handleValuesSet.add(""); //触发条件处理值为空也记录

        DynamicObject[] orderBills = assembleHandleArgs.getDynamicObjects();
        // Maps each status value to the set of purchase order ids that should receive it.
        Map<String, Set<Long>> statusMap = new HashMap<>(3);
        if (orderBills != null) {
            String handleProperty = getScDataServiceInfo().getHandleProperty();
            for (DynamicObject bill : orderBills) {
                String logStatus = bill.getString(handleProperty);
                // Bills whose status is not in the configured set, with "" added, are skipped
                // entirely.
                if (handleValuesSet.contains(logStatus)) {
                    DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
                    for (DynamicObject row : materialentry) {
                        String poId = row.getString("pobillid");
                        if (poId != null) {
                            // 收集相同的状态修改
                            Set<Long> logisticsIds = statusMap.get(logStatus);
                            // The set is created on first use for a status. The put below is
                            // harmless for a set that already exists.
                            if (logisticsIds == null) {
                                logisticsIds = new HashSet<>(16);
                            }
                            logisticsIds.add(Long.parseLong(poId));
                            statusMap.put(logStatus, logisticsIds);
                        }
                    }
                }
            }
        }

        // 按状态编码分组统一请求
        CosmicParamArgs scDataHandleArgs = (CosmicParamArgs) this.getScDataHandleArgs();
        // One request per status; e.g. bill A with status "1" on orders 10 and 11, and bill B with
        // "2" on order 12, yield {status "1", ids [10, 11]} and {status "2", ids [12]}.
        for (Map.Entry<String, Set<Long>> key : statusMap.entrySet()) {
            Map<String, Object> confirmMap = new HashMap<>(2);  //订单id和订单指定的状态值
            confirmMap.put("status", key.getKey());
            confirmMap.put("ids", new ArrayList<>(key.getValue()));

            CosmicParamArgs cosmicParamArgs = new CosmicParamArgs();
            cosmicParamArgs.setDataServiceId(this.getScDataServiceInfo().getServiceId());
            cosmicParamArgs.setCloudId(scDataHandleArgs.getCloudId());
            cosmicParamArgs.setAppId(scDataHandleArgs.getAppId());
            cosmicParamArgs.setServiceName(scDataHandleArgs.getServiceName());
            cosmicParamArgs.setMethodName(scDataHandleArgs.getMethodName());
            cosmicParamArgs.setParamMap(confirmMap);
            // Every request carries all order bills, not only the bills of its own status.
            cosmicParamArgs.setDynamicObjects(orderBills);

            // The status is passed alongside the args, so each status group is registered
            // separately.
            this.getScHandleParamProxy().putDataHandleArgs(cosmicParamArgs, key.getKey());
        }
    }

    private Map<String, String> getPKValueStr(DynamicObject[] objs) {
        Map<String, String> pobillidMap = new HashMap<>();
        for (DynamicObject dynamicObject : objs) {
            DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("materialentry"); // 默认取第一个分录
            if (dynamicObjects.size() > 0) {
                pobillidMap.put(dynamicObjects.get(0).get("pobillid").toString(), dynamicObject.get("logstatus").toString());
            }
        }

        return pobillidMap;
    }

}
