/*
 * Pushes bills to a remote B2B service. Every public overload either takes the bills or loads them
 * by id, and then hands them to send. send finds the enabled API config, flattens each bill with
 * toMap, and calls the isc service's ISCDataCopyService.callService with the connection number and
 * a facade address. The reply becomes a map of success, message and result, so callers check
 * success rather than catching errors. A missing config or an empty bill list fails before any
 * call is made.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.transfer.SDKTransferHelper;

/**
 * 订单、采购申请单同步到b2b服务（EAS）：经集成服务（isc）调用EAS的B2B接口。
 * 返回 {success, message, result}，result 为EAS的应答。
 */
public final class SynOrderUtil {

    private static final Log log = LogFactory.getLog(SynOrderUtil.class);

    /** EAS B2B 接口：创建订单、创建采购申请 */
    public static final String EAS_CREATEORDER = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:synCreateOrder";
    /**
     * These facade addresses go as they are to callService and select which remote operation runs.
     */
    public static final String EAS_CREATEPURREQUEST = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:synCreatePurRequest";

    private SynOrderUtil() {
    }

    /**
     * Defaults here: no extra entry-field mapping, and the call is not made as the current user.
     */
    public static Object synCreateEasOrder(List<DynamicObject> dataList) {
        return synCreateEasOrder(dataList, null, Boolean.FALSE);
    }

    public static Object synCreateEasOrder(List<DynamicObject> dataList, Boolean isSpecificUser) {
        return synCreateEasOrder(dataList, null, isSpecificUser);
    }

    /**
     * @param orderExtEntryPro 分录扩展字段映射（单据字段 -> EAS字段）
     * @param isSpecificUser 是否以当前用户身份调用
     */
    public static Object synCreateEasOrder(List<DynamicObject> dataList, Map<String, String> orderExtEntryPro, Boolean isSpecificUser) {
        return send(EAS_CREATEORDER, dataList, orderExtEntryPro, isSpecificUser);
    }

    public static Object synCreateEasOrder(List<Object> ids, String entityName, Boolean isSpecificUser) {
        return synCreateEasOrder(ids, entityName, null, isSpecificUser);
    }

    public static Object synCreateEasOrder(List<Object> ids, String entityName) {
        return synCreateEasOrder(ids, entityName, null, Boolean.FALSE);
    }

    public static Object synCreateEasOrder(List<Object> ids, String entityName, Map<String, String> orderExtEntryPro, Boolean isSpecificUser) {
        // Loads the full bills by id, then sends them exactly like the overload that takes a list.
        return synCreateEasOrder(loadBills(ids, entityName), orderExtEntryPro, isSpecificUser);
    }

    public static Object synCreateEasOrder(List<Object> ids, String entityName, Map<String, String> orderExtEntryPro) {
        return synCreateEasOrder(ids, entityName, orderExtEntryPro, Boolean.FALSE);
    }

    public static Object synCreateEasPurRequest(List<Object> ids, String entityName) {
        // Purchase requests use the other facade, never send extension entry fields and never run
        // as the current user.
        return send(EAS_CREATEPURREQUEST, loadBills(ids, entityName), null, Boolean.FALSE);
    }

    private static List<DynamicObject> loadBills(List<Object> ids, String entityName) {
        List<DynamicObject> bills = new ArrayList<>();
        // Loading through the entity type gives whole bills with their entries; an empty id list
        // ends as an empty bill list, which send reports as "no bills".
        for (DynamicObject bill : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName))) {
            bills.add(bill);
        }
        return bills;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> send(String facade, List<DynamicObject> bills, Map<String, String> extEntryPro, Boolean isSpecificUser) {
        Map<String, Object> result = new HashMap<>(4);
        // Only an enabled config of the api type named in ApiConfigUtil is used; its linked isc
        // connection number is what callService needs.
        DynamicObject config = QueryServiceHelper.queryOne("pbd_apiconfig", "isclink.number connectnumber",
                new QFilter[] {new QFilter("apitype", "=", ApiConfigUtil.EAS), new QFilter("enable", "=", true)});
        // The config is checked before the bills, so when both are missing the message is about
        // the config.
        if (config == null) {
            result.put("success", false);
            result.put("message", "no EAS api config");
            return result;
        }
        if (bills.isEmpty()) {
            result.put("success", false);
            result.put("message", "no bills");
            return result;
        }
        List<Map<String, Object>> billList = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            billList.add(toMap(bill, extEntryPro));
        }
        Map<String, Object> customMap = new HashMap<>(2);
        // The entity name comes from the first bill only, so a mixed list is labelled with the
        // first bill's type.
        customMap.put("entity", bills.get(0).getDataEntityType().getName());
        customMap.put("bills", billList);
        // With isSpecificUser true, the current user id rides along as the proxy user; both false
        // and null leave it out.
        String proxyUser = Boolean.TRUE.equals(isSpecificUser) ? RequestContext.get().getUserId() : null;
        Map<String, Object> answer = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
                "ISCDataCopyService", "callService", config.getString("connectnumber"), facade, customMap, proxyUser);
        log.info("SynOrderUtil " + facade + " answer:" + answer);
        // A null answer counts as a failure with the message "no answer". Otherwise, success means
        // the answer has no exception entry, and its result is passed on even when the call
        // failed.
        Object exception = answer == null ? "no answer" : answer.get("exception");
        result.put("success", exception == null);
        result.put("message", exception == null ? "" : exception.toString());
        result.put("result", answer == null ? null : answer.get("result"));
        return result;
    }

    /**
     * 单据转为发送的数据：基础资料取编码（无编码取主键），日期为 yyyy-MM-dd，数值为字符串
     */
    private static Map<String, Object> toMap(DynamicObject obj, Map<String, String> extEntryPro) {
        // Insertion order keeps the fields in the type's property order in the payload.
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object value = obj.get(property);
            // Entry collections recurse row by row. Each row map then gets the mapped extension
            // fields from SDKTransferHelper on top, and these replace any plain field of the same
            // name.
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    Map<String, Object> rowMap = toMap(row, null);
                    rowMap.putAll(SDKTransferHelper.executeTransfer(row, extEntryPro, Boolean.FALSE));
                    rows.add(rowMap);
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                // A reference becomes its number when its type has one, and its primary key
                // otherwise; for example, a material with number M-01 is sent as "M-01".
                value = ref.containsProperty("number") ? ref.getString("number") : ref.getPkValue();
            } else if (value instanceof Date) {
                // The time of day is dropped, so any moment within a day sends just that day's
                // yyyy-MM-dd text.
                value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            } else if (value instanceof BigDecimal) {
                // toPlainString avoids exponent notation, so a value of 1E+3 is sent as "1000".
                value = ((BigDecimal) value).toPlainString();
            }
            map.put(name, value);
        }
        return map;
    }
}
