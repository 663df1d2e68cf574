/*
 * Base for the order-logistics components. It fixes the fields that link and filter the scene
 * entity and looks up distinct (pobillid, logstatus) rows from purchase-order entry ids. Each
 * subclass builds its own call in assembleJointParam. The init overrides set the link property to
 * the entry poentryid and the value property to logstatus, and getRefDynamicObjects reads both
 * with the inherited value options.
 */
package kd.scm.sccore.multijoint.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractLinkEntityCustomParamPlugin;

/**
 * 订单物流协同采购基础标准业务组件
 */
public abstract class AbstractOrderLogisticsStatusStdPlugin extends AbstractLinkEntityCustomParamPlugin {

    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(1);
        // The alias poentryid is the field name getRefDynamicObjects reads from each row, and the
        // group key below uses the same name.
        propertys.add("materialentry.poentryid poentryid");
        return propertys;
    }

    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("poentryid");
        return groupKey;
    }

    @Override
    public void initEntityLinkInfoVar(String linkConfigId) {
        super.initEntityLinkInfoVar(linkConfigId);
        // Set after the super call, so this link property holds once initialization returns.
        setLinkProperty("materialentry.poentryid");
    }

    @Override
    public void initValuePropertyAndOptionVar(Map<String, String> customConfigMap) {
        super.initValuePropertyAndOptionVar(customConfigMap);
        // Set after the super call has read customConfigMap, so logstatus is the value property in
        // effect afterwards.
        setValueProperty("logstatus");
    }

    public List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData) {
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
        Set<String> linkValues = new HashSet<>();
        for (DynamicObject data : originalData) {
            String poEntryId = data.getString("poentryid");
            // Null, empty and "0" ids are skipped and repeats collapse in the set.
            if (poEntryId != null && !poEntryId.isEmpty() && !"0".equalsIgnoreCase(poEntryId)) {
                linkValues.add(poEntryId);
            }
        }
        // No usable id means no query and an empty result list.
        if (!linkValues.isEmpty()) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    getSceneEntityNumber(), "logstatus,materialentry.pobillid pobillid",
                    new QFilter[] { new QFilter(getLinkProperty(), "in", linkValues)
                            .and(new QFilter(getValueProperty(), "in", getValueOptions())) },
                    "id")) {
                // Grouping by bill and status returns each pair once, however many entries of the
                // bill share it; the grouped set is closed here because the try block closes only
                // the source set.
                DataSet groupDataSet = dataSet.groupBy(new String[] { "pobillid", "logstatus" }).finish();
                dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(groupDataSet));
                groupDataSet.close();
            }
        }
        return dynamicObjects;
    }
}
