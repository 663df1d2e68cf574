/*
 * Sends order logistics status to a standard service. getRefDynamicObjects turns the incoming
 * poentryid values into distinct (pobillid, logstatus) rows from the scene entity, keeping only
 * statuses among the value options. assembleJointParam then packs the distinct bill ids and one
 * status into a ScMultiCosmicStdParamArgs. The link property, value property and options come from
 * the inherited init methods, so those must run before either call.
 */
package kd.scm.sccore.multijoint.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * 订单物流协同采购标准业务组件
 */
public abstract class AbstractOrderLogisticsStatusForCosmicStdPlugin extends AbstractOrderLogisticsStatusStdPlugin {

    @Override
    public List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData) {
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
        Set<String> linkValues = new HashSet<>(1024);
        for (DynamicObject data : originalData) {
            String poEntryId = data.getString("poentryid");
            // Null, empty and "0" ids are dropped and the set removes repeats, so rows with "11",
            // "11" and "0" leave the single link value "11".
            if (poEntryId != null && !poEntryId.isEmpty() && !"0".equalsIgnoreCase(poEntryId)) {
                linkValues.add(poEntryId);
            }
        }
        // With no usable id no query runs and an empty list is returned.
        if (!linkValues.isEmpty()) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    getSceneEntityNumber(), "logstatus,materialentry.pobillid pobillid",
                    new QFilter[] { new QFilter(getLinkProperty(), "in", linkValues)
                            .and(new QFilter(getValueProperty(), "in", getValueOptions())) },
                    "id")) {
                // Grouping merges entries of one bill that share a status: entries 11 and 12 of
                // bill 1001, both at status B, give one row. This grouped set is closed by hand
                // because the try block closes only the source set.
                DataSet groupDataSet = dataSet.groupBy(new String[] { "pobillid", "logstatus" }).finish();
                dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(groupDataSet));
                groupDataSet.close();
            }
        }
        return dynamicObjects;
    }
    
    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> orderList) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = null;
        Set<Long> logisticsIds = new HashSet<>(1024);
        for(DynamicObject bill : orderList){
            // Long.parseLong throws on a null or non-numeric pobillid; the set keeps each bill
            // once.
            logisticsIds.add(Long.parseLong(bill.getString("pobillid")));
        }
        if (!logisticsIds.isEmpty()) {
            cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
            Map<String,Object> logisticsMap = new HashMap<>(2);
            // Every bill gets the same status, the first element getValueOptions yields, or null
            // when it yields none; the logstatus read per row is not sent.
            logisticsMap.put("status", getValueOptions().stream().findFirst().orElse(null));
            logisticsMap.put("ids", new ArrayList<>(logisticsIds));
            cosmicStdParamArgs.setCloudId("scmc");
            cosmicStdParamArgs.setAppId("pm");
            cosmicStdParamArgs.setServiceName("PmSupColService");
            cosmicStdParamArgs.setMethodName("upLogisticsStatus");
            cosmicStdParamArgs.setParamMap(logisticsMap);
        }
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderConfirmForEasPlugin#cosmicStdParamArgs:{}", SerializationUtils.toJsonString(cosmicStdParamArgs));
        }
        return cosmicStdParamArgs;
    }
}
