/*
 * Finds orders whose confirmation status is among the configured options and sends their bill
 * numbers through ISC to a remote facade for automatic confirmation. Rows arrive with an entry id
 * under the alias poentryid, which is also the group key. getRefDynamicObjects turns those ids
 * into bill numbers by querying the scene entity, and assembleJointParam packs the distinct
 * numbers into the ISC call. The query filters on cfmstatus and E only after
 * initValuePropertyAndOptionVar has run.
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
 * 采购订单头自动确认状态更新插件
 * 通过ISC集成把自动确认的订单号传递给对端系统。
 */
public final class OrderAutoConfirmStatusForXkStdPlugin extends AbstractLinkEntityCustomParamPlugin {

    /**
     * The entry field is selected under the alias poentryid, the name that getGroupKeys and
     * getRefDynamicObjects read it by.
     */
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(1);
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
        // The base initialisation runs first, so the value property and option below are set after
        // it.
        super.initValuePropertyAndOptionVar(customConfigMap);
        // 触发插件生效单据状态
        this.setValueProperty("cfmstatus");
        // 确认状态为E时生效
        this.addValueOption("E");
    }

    /**
     * Returns rows holding only billno, ordered by id; when no row has a usable entry id it skips
     * the query and returns an empty list.
     */
    public List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData) {
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
        Set<String> linkValues = new HashSet<>();
        for (DynamicObject data : originalData) {
            String poEntryId = data.getString("poentryid");
            // Null, empty and "0" ids are dropped and the set removes duplicates, so ids "101",
            // "0", null and "101" give the single value "101".
            if (poEntryId != null && !poEntryId.isEmpty() && !"0".equalsIgnoreCase(poEntryId)) {
                linkValues.add(poEntryId);
            }
        }
        // Without a configured link property, the filter falls back to the order entry's poentryid
        // field.
        if (this.getLinkProperty() == null) {
            this.setLinkProperty("materialentry.poentryid");
        }

        if (!linkValues.isEmpty()) {
            // The request's trace id serves as the query's algorithm key; a row must match both
            // the collected entry ids and the configured status options.
            DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    this.getSceneEntityNumber(),
                    "billno",
                    new QFilter[]{new QFilter(this.getLinkProperty(), "in", linkValues)
                            .and(new QFilter(this.getValueProperty(), "in", this.getValueOptions()))},
                    "id");
            // The finally block closes the data set even when the conversion throws.
            try {
                dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(dataSet));
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        return dynamicObjects;
    }

    protected ScMultiParamArgs assembleJointParam(final List<DynamicObject> orderList) {
        ScMultiCosmicIscParamArgs  cosmicIscParamArgs = null;
        Set<String> billnoSet = new HashSet<>(orderList.size());
        for(DynamicObject bill : orderList){
            String billno =  bill.getString("billno");
            // Null or empty bill numbers are skipped and duplicates collapse, so a list without
            // bill numbers leaves the result null.
            if(StringUtils.isNotEmpty(billno)){
                billnoSet.add(billno);
            }
        }
        if(!billnoSet.isEmpty()){
            // 设置url为ISC云服务地址
            cosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
            cosmicIscParamArgs.getStdDelegate().setCloudId("isc");
            cosmicIscParamArgs.getStdDelegate().setAppId("iscb");
            String cosmicusername = this.getScDataChannelInfo().getIscLinkNumber();
            String cosmicpassword = this.getScDataChannelInfo().getIscDataSourceNumber();
            cosmicIscParamArgs.setIscLinkNumber(cosmicusername);
            cosmicIscParamArgs.setIscSourceNumber(cosmicpassword);

            //设置参数opService
            String facdeService = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:doOrderConfirm";
            MultiJointParamServiceProxyHelper.modifyIscJointParamArgs(cosmicIscParamArgs, this.getScDataChannelInfo(), facdeService);

            // The payload nests the distinct bill numbers and status "3" under data, beside bill
            // type, the confirm action, autoConfirm 1 and code "200"; the whole map then goes
            // under the custom key data.
            Map<String, Object> param = new HashMap<>();
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("billno",billnoSet);
            dataMap.put("cmfstatus","3");
            param.put("data",dataMap);
            param.put("billtype","scp_order");
            param.put("action","confirm");
            param.put("autoConfirm",1);
            param.put("code","200");

            cosmicIscParamArgs.putCustomMap("data",param);
        }

        // The args are serialised only when info logging is on, and they are returned even when
        // null.
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderConfirmForEasPlugin#cosmicStdParamArgs:{}", SerializationUtils.toJsonString(cosmicIscParamArgs));
        }
        return cosmicIscParamArgs;
    }
}
