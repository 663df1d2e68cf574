/*
 * Reports purchase-order confirmation to a standard service. getRefDynamicObjects takes the
 * poentryid values of the incoming rows and finds linked scene-entity rows whose cfmstatus is
 * among the value options. It reduces them to distinct (pobillid, cfmstatus) pairs, and
 * assembleJointParam turns the distinct bill ids into one upOrderConfirmStatus call.
 * initValuePropertyAndOptionVar sets the value property and the "E" option and must run before the
 * lookup; the link property is filled in lazily when still unset.
 */
package kd.scm.sccore.multijoint.plugin;

import java.util.ArrayList;
import java.util.Collection;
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
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractLinkEntityCustomParamPlugin;

/**
 * 回传采购订单确认状态给采购协同服务
 */
public final class OrderAutoConfirmStatusForCosmicStdPlugin extends AbstractLinkEntityCustomParamPlugin{

    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(1);
        // The alias poentryid is what getRefDynamicObjects reads from each incoming row, and the
        // group key uses the same name.
        propertys.add("materialentry.poentryid poentryid");
        return propertys;
    }

    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("poentryid");
        return groupKey;
    }

    @Override
    public void initValuePropertyAndOptionVar(Map<String, String> customConfigMap) {
        super.initValuePropertyAndOptionVar(customConfigMap);
        setValueProperty("cfmstatus");
        // "E" is added after the super call, so the filter in getRefDynamicObjects always admits
        // that status alongside any option the superclass set.
        addValueOption("E");
    }

    public List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData) {
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
        Set<String> linkValues = new HashSet<>(1024);
        for (DynamicObject data : originalData) {
            String poEntryId = data.getString("poentryid");
            if (poEntryId != null && !poEntryId.isEmpty() && !"0".equalsIgnoreCase(poEntryId)) {
                linkValues.add(poEntryId);
            }
        }
        // With no initEntityLinkInfoVar override, the link property gets its default here on first
        // lookup; a value already set is kept.
        if (null == getLinkProperty()) {
            setLinkProperty("materialentry.poentryid");
        }
        // Blank, null and "0" ids were skipped above, so an input with none of them left runs no
        // query and returns an empty list.
        if (!linkValues.isEmpty()) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    getSceneEntityNumber(), "cfmstatus,materialentry.pobillid pobillid",
                    new QFilter[] { new QFilter(getLinkProperty(), "in", linkValues)
                            .and(new QFilter(getValueProperty(), "in", getValueOptions())) },
                    "id")) {
                // Grouping gives one row per bill and status pair; the grouped set is closed here
                // because the try block closes only the source set.
                DataSet groupDataSet = dataSet.groupBy(new String[] { "pobillid", "cfmstatus" }).finish();
                dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(groupDataSet));
                groupDataSet.close();
            }
        }
        return dynamicObjects;
    }

    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> orderList) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = null;
        Set<Long> confirmIds = new HashSet<>(1024);
        for(DynamicObject bill : orderList){
            // A null or non-numeric pobillid makes Long.parseLong throw; the set keeps each bill
            // once.
            confirmIds.add(Long.parseLong(bill.getString("pobillid")));
        }
        // With no ids the args stay null, and the log line and return still run.
        if (!confirmIds.isEmpty()) {
            cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
            Map<String,Object> logisticsMap = new HashMap<>(2);
            // The literal "D" is sent for every bill, whatever cfmstatus the query read.
            logisticsMap.put("status", "D");
            logisticsMap.put("ids", new ArrayList<>(confirmIds));
            cosmicStdParamArgs.setCloudId("scmc");
            cosmicStdParamArgs.setAppId("pm");
            cosmicStdParamArgs.setServiceName("PmSupColService");
            cosmicStdParamArgs.setMethodName("upOrderConfirmStatus");
            cosmicStdParamArgs.setParamMap(logisticsMap);
        }
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderConfirmForEasPlugin#cosmicStdParamArgs:{}", SerializationUtils.toJsonString(cosmicStdParamArgs));
        }
        return cosmicStdParamArgs;
    }
}
