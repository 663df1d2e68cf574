/*
 * Sends an automatic-confirmation status for purchase orders linked to the major bills' entries.
 * assembleRefHandleArgs collects the entries' poentryid values and loads configured-entity records
 * that match the link property and carry the single configured handle value. The EAS and XK hooks
 * send the billnos of passed objects holding that value, with cmfstatus "3" and autoConfirm 1. The
 * Cosmic hook sends the distinct pobillid values with status "D". Each hook acts only when exactly
 * one handle value is configured, and each registers at most one args object on the handle-param
 * proxy.
 */
package kd.scm.common.helper.scdatahandle.handleservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.args.EASParamArgs;
import kd.scm.common.helper.scdatahandle.args.XkParamArgs;
import kd.scm.common.helper.scdatahandle.handleplugin.AbstractServiceDataHandlePlugin;

/**
 * @Description 供应商工作台-采购订单自动确认状态回写
 */
public final class ScOrderAutoConfirmStatusService extends AbstractServiceDataHandlePlugin {

    /**
     * Sent as billtype in the EAS and XK payloads.
     */
    private String entityType = "scp_order";

    @Override
    public DynamicObject[] assembleRefHandleArgs() {
        DynamicObject[] dynamicObjects = this.getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();

        // The set removes duplicate entry ids shared by several bills.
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
        if (!linkProValues.isEmpty()) {
            String handleProperty = getScDataServiceInfo().getHandleProperty();
            // Only the first configured value is used. An empty set makes next() throw
            // NoSuchElementException.
            String targetValue = getScDataServiceInfo().getHandleValuesSet().iterator().next();
            // Both conditions apply: the link property is in the collected ids and the handle
            // property equals targetValue.
            DynamicObject[] orderBills = BusinessDataServiceHelper.load(getScDataServiceInfo().getEntityKey(), getScDataServiceInfo().getValueProperty(),
                    new QFilter[]{new QFilter(getScDataServiceInfo().getLinkProperty(), "in", linkProValues)
                            .and(new QFilter(handleProperty, "=", targetValue))});
            // A null load result skips the loop and is returned as is.
            if (orderBills != null) {
                for (DynamicObject bill : orderBills) {
                    String handleValue = bill.getString(handleProperty);
                    if (targetValue.equals(handleValue)) {
                        bill.set(handleProperty, targetValue);
                    }
                }
            }
            return orderBills;
        } else {
            // When no links were collected, no query runs and an empty array goes back.
            return new DynamicObject[0];
        }
    }

    @Override
    public void assembleEASHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        Set<String> handleValuesSet = getScDataServiceInfo().getHandleValuesSet();
        // With zero or several handle values, nothing is registered.
        if (handleValuesSet.size() == 1) {
            EASParamArgs scDataHandleArgs = (EASParamArgs) this.getScDataHandleArgs();
            // 获取引用的状态值，校验有没有满足处理条件
            String handleValue = handleValuesSet.iterator().next();
            DynamicObject[] dynamicObjects = assembleHandleArgs.getDynamicObjects();

            if (dynamicObjects != null && dynamicObjects.length > 0) {
                Set<String> billnoSet = new HashSet<>(16);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // Only objects whose handle property equals the value contribute. Empty
                    // billnos are dropped, and the set merges duplicates.
                    if (handleValue.equals(dynamicObject.getString(getScDataServiceInfo().getHandleProperty()))) {
                        String billno = dynamicObject.getString("billno");
                        if (StringUtils.isNotEmpty(billno)) {
                            billnoSet.add(billno);
                        }
                    }
                }

                // No request is built when no object matched.
                if (!billnoSet.isEmpty()) {
                    Map<String, Object> param = new HashMap<>();
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put("billno", billnoSet);
                    dataMap.put("cmfstatus", "3");
                    param.put("data", dataMap);
                    param.put("billtype", entityType);
                    param.put("action", scDataHandleArgs.getAction());
                    param.put("autoConfirm", 1); // 不需要人工确认
                    param.put("code", "200");
                    logger.info(param.toString());

                    TypesContainer.createInstance(this.getScDataHandleArgsClass());
                    EASParamArgs easParamArgs = new EASParamArgs();
                    easParamArgs.setDataServiceId(getScDataServiceInfo().getServiceId());
                    easParamArgs.setFacade(scDataHandleArgs.getFacade());
                    easParamArgs.setApi("");
                    easParamArgs.setMethod(scDataHandleArgs.getMethod());
                    easParamArgs.setParamMap(param);
                    // All passed objects are attached, including those that did not match.
                    easParamArgs.setDynamicObjects(dynamicObjects);

                    this.getScHandleParamProxy().putDataHandleArgs(easParamArgs);
                }
            }
        }
    }

    @Override
    public void assembleXKHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        Set<String> handleValuesSet = getScDataServiceInfo().getHandleValuesSet();
        // Same flow as the EAS hook, except that no api is set on the args.
        if (handleValuesSet.size() == 1) {
            String handleValue = handleValuesSet.iterator().next();
            XkParamArgs scDataHandleArgs = (XkParamArgs) this.getScDataHandleArgs();

            DynamicObject[] dynamicObjects = assembleHandleArgs.getDynamicObjects();

            if (dynamicObjects != null && dynamicObjects.length > 0) {
                Set<String> billnoSet = new HashSet<>(16);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (handleValue.equals(dynamicObject.getString(getScDataServiceInfo().getHandleProperty()))) {
                        String billno = dynamicObject.getString("billno");
                        if (StringUtils.isNotEmpty(billno)) {
                            billnoSet.add(billno);
                        }
                    }
                }

                if (!billnoSet.isEmpty()) {
                    Map<String, Object> param = new HashMap<>();
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put("billno", billnoSet);
                    dataMap.put("cmfstatus", "3");
                    param.put("data", dataMap);
                    param.put("billtype", entityType);
                    param.put("action", scDataHandleArgs.getAction());
                    param.put("autoConfirm", 1); // 不需要人工确认
                    param.put("code", "200");
                    logger.info(param.toString());

                    XkParamArgs xkParamArgs = new XkParamArgs();
                    xkParamArgs.setDataServiceId(getScDataServiceInfo().getServiceId());
                    xkParamArgs.setFacade(scDataHandleArgs.getFacade());
                    xkParamArgs.setMethod(scDataHandleArgs.getMethod());
                    xkParamArgs.setParamMap(param);
                    xkParamArgs.setDynamicObjects(dynamicObjects);

                    // At most one XK request is registered per call.
                    this.getScHandleParamProxy().putDataHandleArgs(xkParamArgs);
                }
            }
        }
    }

    @Override
    public void assembleCosmicHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        Set<String> handleValuesSet = getScDataServiceInfo().getHandleValuesSet();
        if (handleValuesSet.size() == 1) {
            // This path checks only the size of the value set. It never compares objects against
            // the handle value, and takes every entry's pobillid.
            CosmicParamArgs scDataHandleArgs = (CosmicParamArgs) this.getScDataHandleArgs();

            // 收集分录对应的采购订单ID
            Set<Long> confirmIds = new HashSet<>();
            for (DynamicObject dynamicObject : assembleHandleArgs.getDynamicObjects()) {
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("materialentry");
                for (DynamicObject entryRow : dynamicObjectCollection) {
                    String poBillId = entryRow.getString("pobillid");
                    // Null and blank ids are skipped. Any other non-numeric id makes parseLong
                    // throw.
                    if (poBillId != null && !poBillId.trim().isEmpty()) {
                        confirmIds.add(Long.parseLong(poBillId));
                    }
                }
            }

            if (!confirmIds.isEmpty()) {
                Map<String, Object> confirmMap = new HashMap<>(2);  //订单id和订单指定的状态值
                // The list comes from the set, so ids repeated across entries appear once; e.g.
                // three entries on order 1001 and one on 1002 give two ids.
                confirmMap.put("ids", new ArrayList<>(confirmIds));
                confirmMap.put("status", "D");

                CosmicParamArgs cosmicParamArgs = new CosmicParamArgs();
                cosmicParamArgs.setDataServiceId(getScDataServiceInfo().getServiceId());
                cosmicParamArgs.setCloudId(scDataHandleArgs.getCloudId());
                cosmicParamArgs.setAppId(scDataHandleArgs.getAppId());
                cosmicParamArgs.setServiceName(scDataHandleArgs.getServiceName());
                cosmicParamArgs.setMethodName(scDataHandleArgs.getMethodName());
                cosmicParamArgs.setParamMap(confirmMap);
                cosmicParamArgs.setDynamicObjects(assembleHandleArgs.getDynamicObjects());

                this.getScHandleParamProxy().putDataHandleArgs(cosmicParamArgs);
            }
        }
    }
}
