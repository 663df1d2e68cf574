/*
 * Reports auto-confirmed purchase orders to an EAS target by bill number. getRefDynamicObjects
 * finds scene-entity rows whose entry poentryid is among the incoming ids and whose cfmstatus is
 * among the value options, reading only billno. assembleJointParam puts the distinct non-empty
 * bill numbers into a confirm payload carried by a ScMultiCosmicIscParamArgs over the configured
 * integration channel. Both init overrides set properties the lookup reads, so they must run
 * before it.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamServiceProxyHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractLinkEntityCustomParamPlugin;

/**
 * 调用EAS接口，回传采购订单确认状态给EAS
 */
public final class OrderAutoConfirmStatusForEASStdPlugin extends AbstractLinkEntityCustomParamPlugin{

    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(1);
        // The alias poentryid is the field name getRefDynamicObjects reads from each incoming row,
        // and the group key below matches it.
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
        // Added after the super call, so "E" is always among the options the lookup filters
        // cfmstatus on.
        addValueOption("E");
    }

    @Override
    public void initEntityLinkInfoVar(String linkConfigId) {
        super.initEntityLinkInfoVar(linkConfigId);
        // The link property is set here after the super call; getRefDynamicObjects also defaults
        // it if it is still null.
        setLinkProperty("materialentry.poentryid");
    }

    public List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData) {
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
        Set<String> linkValues = new HashSet<>();
        for (DynamicObject data : originalData) {
            String poEntryId = data.getString("poentryid");
            // Null, empty and "0" ids are skipped and repeats collapse, so an input with only such
            // ids runs no query.
            if (poEntryId != null && !poEntryId.isEmpty() && !"0".equalsIgnoreCase(poEntryId)) {
                linkValues.add(poEntryId);
            }
        }
        if (null == getLinkProperty()) {
            setLinkProperty("materialentry.poentryid");
        }
        if (!linkValues.isEmpty()) {
            // There is no grouping here, so several matching entries of one bill each return a row
            // with the same billno; assembleJointParam removes the repeats.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    getSceneEntityNumber(), "billno",
                    new QFilter[] { new QFilter(getLinkProperty(), "in", linkValues)
                            .and(new QFilter(getValueProperty(), "in", getValueOptions())) },
                    "id")) {
                dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(dataSet));
            }
        }
        return dynamicObjects;
    }

    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> orderList) {
        ScMultiCosmicIscParamArgs cosmicIscParamArgs = null;
        Set<String> billnoSet = new HashSet<>(orderList.size());
        for (DynamicObject order : orderList) {
            String billno = order.getString("billno");
            // Empty bill numbers are skipped and the set removes repeats: rows PO-1, PO-1 and an
            // empty one leave just PO-1.
            if(StringUtils.isNotEmpty(billno)){
                billnoSet.add(billno);
            }
        }
        // When no bill number remains, the args stay null and are still logged and returned.
        if (!billnoSet.isEmpty()) {
            cosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
            cosmicIscParamArgs.getStdDelegate().setCloudId("isc");
            cosmicIscParamArgs.getStdDelegate().setAppId("iscb");
            cosmicIscParamArgs.setIscLinkNumber(getScDataChannelInfo().getIscLinkNumber());
            cosmicIscParamArgs.setIscSourceNumber(getScDataChannelInfo().getIscDataSourceNumber());
            String facdeService = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:doOrderConfirm";
            MultiJointParamServiceProxyHelper.modifyIscJointParamArgs(cosmicIscParamArgs, getScDataChannelInfo(), facdeService);
            Map<String, Object> param = new HashMap<>();
            Map<String, Object> dataMap = new HashMap<>();
            // The bill-number set and the fixed value "3" go in the inner data map, while
            // billtype, action, autoConfirm and code sit at the top level of the payload.
            dataMap.put("billno", billnoSet);
            dataMap.put("cmfstatus", "3");
            param.put("data", dataMap);
            param.put("billtype", "scp_order");
            param.put("action", "confirm");
            param.put("autoConfirm", 1);
            param.put("code", "200");
            cosmicIscParamArgs.putCustomMap("data", param);
        }
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderConfirmForEasPlugin#cosmicStdParamArgs:{}", SerializationUtils.toJsonString(cosmicIscParamArgs));
        }
        return cosmicIscParamArgs;
    }
}
