/*
 * Works out, for each purchase order material entry, how much base-unit quantity can still be
 * issued from stock, optionally taking into account used quantities reported by the ERP.
 * queryOrderData reads pur_order rows with the entry id aliased as orderentryid. These rows are
 * expected to carry the fields that assmibleMustProperties lists. assembleOrderBasicQty builds
 * each entry's gross base quantity. The two assemble...Available methods then subtract a used
 * quantity from it: either the larger of a business field and the ERP figure, or the ERP figure
 * alone, floored at zero. ERP figures come from getErpStockBasicQty, which runs a manual scene
 * handler and parses its JSON message into per-poentryid maps.
 */
package kd.scm.sccore.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.util.ParamUtil;

/**
 * @description: 可发多少库存基本数量
 */
public final class OrderAvailableStockQtyHelper {

    /**
     * Used only by getErpStockBasicQty, to log the parsed handler message and the resulting map
     * and to warn when the handler throws.
     */
    private static final Log log = LogFactory.getLog(OrderAvailableStockQtyHelper.class);

    /**
     * 可发库存基本数量的检验依赖数据：订单数据
     */
    public static Collection<String> assmibleMustProperties() {

        // A HashSet keeps no insertion order, so callers get the field names in no fixed order;
        // adding a duplicate name would have no effect.
        Collection<String> properties = new HashSet<>(128);

        // 物料、单位、订单编号
        properties.add("material");
        properties.add("basicunit");
        properties.add("unit");
        properties.add("billno");
        // 基本数量、数量、是否控制超发、控制超发基本数量上限、关联已发库存基本数量、分录累计发库存基本数量
        properties.add("basicqty");
        properties.add("qty");
        properties.add("iscontrolqty");
        properties.add("saloutbaseqtyup");
        properties.add("relateoutstockbaseqty");
        properties.add("sumoutstockbaseqty");
        // 已排产的计划基本数量
        properties.add("schedulebaseqty");
        // 累计到货基本数量、累计入库基本数量
        properties.add("sumreceiptbaseqty");
        properties.add("suminstockbaseqty");
        // 累计退货数量、累计退货基本数量
        properties.add("sumrejqty");
        properties.add("sumrefundbaseqty");
        // 任务跟踪属性
        properties.add("jointdatachannelid");
        properties.add("poentryid");
        return properties;
    }

    /**
     * 获取多条查询条件对应的数据
     * @param qFilter 订单分录条件
     * @param entityFields 字段 pur_order entityFields
     * @param orderBysParam 排序字段
     * @param customParamMap 定制参数
     */
    public static List<DynamicObject> queryOrderData(QFilter qFilter, String entityFields, String orderBysParam, Map<String, String> customParamMap) {

        ORM orm = ORM.create();
        // A null or blank ordering falls back to id, so the query always has a sort.
        if (orderBysParam == null || orderBysParam.trim().isEmpty()) {
            orderBysParam = "id";
        }

        List<DynamicObject> jointBills = new ArrayList<>(1024);
        // The entry id is selected first under the alias orderentryid, which the assemble methods
        // read as their map key; entityFields is appended as-is after a comma.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                OrderAvailableStockQtyHelper.class.getName(),
                "pur_order",
                "materialentry.id orderentryid," + entityFields,
                new QFilter[] { qFilter },
                orderBysParam)) {
            // The rows are copied into plain DynamicObjects while the DataSet is still open; the
            // try block closes it afterwards.
            jointBills.addAll(orm.toPlainDynamicObjectCollection(dataSet));
        }
        return jointBills;
    }

    /**
     * 组装订单相关可发库存基本数量
     * @param orders 订单
     * @param customParamMap 定制参数
     */
    public static Map<Long, BigDecimal> assembleOrderAvailableBasicCustomQty(
            List<DynamicObject> orders,
            Map<String, String> customParamMap) {

        // The result is keyed by orderentryid, but ERP values are looked up by the poentryid
        // string, so each row needs both fields.
        Map<Long, BigDecimal> orderAvailableBasicQtyMap = new HashMap<>(1024);
        Map<String, BigDecimal> erpOrderQtyMap = new HashMap<>(1024);

        // 调用ERP可发库存基本数量
        Boolean callErpStockQty = ParamUtil.getBooleanParam("eae607fb000143ac", "availablestockqty");
        // When the parameter is off, erpOrderQtyMap stays empty, every ERP value defaults to zero,
        // and only the business field is subtracted.
        if (callErpStockQty) {
            erpOrderQtyMap.putAll(assembleErpStockBasicQty(orders, customParamMap));
        }

        // The named field must be among the queried order fields, because its value is read from
        // each row below.
        String valueProperty = customParamMap.getOrDefault("valueproperty",
                // 采购订单默认值{"采购订单":"关联已发库存基本数量"}
                "relateoutstockbaseqty");

        Map<Long, BigDecimal> orderBasicQtyMap = assembleOrderBasicQty(orders, customParamMap);
        for (DynamicObject order : orders) {
            // If two rows share an orderentryid, the later row overwrites the earlier one in the
            // result.
            Long entryId = order.getLong("orderentryid");
            // 可发库存基本数量=订单基本数量 - 业务属性值
            BigDecimal orderAvailableBasicQty = orderBasicQtyMap.getOrDefault(entryId, BigDecimal.ZERO);
            // ERP返回的可发库存基本数量（已用量=入库基本数量或已发货基本数量）
            String poentryid = order.getString("poentryid");
            // Entries with no ERP result count as zero used.
            BigDecimal erpBasicQty = erpOrderQtyMap.getOrDefault(poentryid, BigDecimal.ZERO);
            // 业务属性值=max(业务属性值,ERP返回值erpBasicQty)
            BigDecimal maxAvailableBasicQty = BigDecimal.ZERO;
            // 业务属性值
            BigDecimal valuePropertyBasicQty = order.getBigDecimal(valueProperty);
            // The larger of the two used figures is subtracted, and the result is not floored. For
            // example, a base of 100 with a field value of 30 and an ERP value of 45 gives 55,
            // while an ERP value of 120 gives -20.
            maxAvailableBasicQty = valuePropertyBasicQty.compareTo(erpBasicQty) >= 0
                    ? valuePropertyBasicQty : erpBasicQty;
            orderAvailableBasicQtyMap.put(entryId, orderAvailableBasicQty.subtract(maxAvailableBasicQty));
        }
        return orderAvailableBasicQtyMap;
    }

    /**
     * 可发库存基本数量=订单基本数量-ERP返回的已用基本数量，不足时为0
     * @param orders 订单
     */
    public static Map<String, BigDecimal> assembleOrderAvailableBasicQty(
            List<DynamicObject> orders) {

        // Unlike the custom variant, this result is keyed by poentryid, so rows sharing a
        // poentryid overwrite each other, and only the ERP figure is subtracted.
        Map<String, BigDecimal> orderAvailableBasicQtyMap = new HashMap<>(1024);
        Map<String, BigDecimal> erpOrderQtyMap = new HashMap<>(1024);
        // The map is left empty, so the ERP call uses the default key and channel fields, and
        // assembleOrderBasicQty sees no getvaluescene and always uses basicqty.
        Map<String, String> customParamMap = new HashMap<>(16);

        // 调用ERP可发库存基本数量
        Boolean callErpStockQty = ParamUtil.getBooleanParam("eae607fb000143ac", "availablestockqty");
        if (callErpStockQty) {
            erpOrderQtyMap.putAll(assembleErpStockBasicQty(orders, customParamMap));
        }

        Map<Long, BigDecimal> orderBasicQtyMap = assembleOrderBasicQty(orders, customParamMap);
        for (DynamicObject order : orders) {
            Long entryId = order.getLong("orderentryid");
            // 订单基本数量
            BigDecimal orderAvailableBasicQty = orderBasicQtyMap.getOrDefault(entryId, BigDecimal.ZERO);
            // ERP返回的可发库存基本数量（已用量=入库基本数量或已发货基本数量）
            String poentryid = order.getString("poentryid");
            BigDecimal erpBasicQty = erpOrderQtyMap.getOrDefault(poentryid, BigDecimal.ZERO);
            // 订单基本数量不小于ERP返回数量时相减，否则为0
            BigDecimal maxAvailableBasicQty = orderAvailableBasicQty.compareTo(erpBasicQty) >= 0
                    ? orderAvailableBasicQty.subtract(erpBasicQty) : BigDecimal.ZERO;
            orderAvailableBasicQtyMap.put(poentryid, maxAvailableBasicQty);
        }
        return orderAvailableBasicQtyMap;
    }

    /**
     * 可发库存基本数量的基本数量=基本数量 +累计退货基本数量+累计退货数量（基本数量）
     * @param orders 订单
     * @param customParamMap 定制参数
     */
    public static Map<Long, BigDecimal> assembleOrderBasicQty(List<DynamicObject> orders,
                                                              Map<String, String> customParamMap) {

        // Returns each entry's gross quantity keyed by orderentryid; customParamMap must be
        // non-null because get is called on it.
        Map<Long, BigDecimal> orderBasicQtyMap = new HashMap<>(1024);

        // 取值场景，校验场景下控制超发的分录按基本数量上限计算
        String valueScene = customParamMap.get("getvaluescene");

        for (DynamicObject order : orders) {
            boolean iscontrolqty = order.getBoolean("iscontrolqty");
            BigDecimal basicqty = order.getBigDecimal("basicqty");
            // The upper limit replaces basicqty only when the entry controls over-issue and the
            // scene is exactly "validator"; in every other case basicqty is used.
            if (iscontrolqty && "validator".equals(valueScene)) {
                // 控制超发根据控制基本数量上限预警
                basicqty = order.getBigDecimal("saloutbaseqtyup");
            }
            // 累计退货基本数量
            BigDecimal sumrefundbaseqty = order.getBigDecimal("sumrefundbaseqty");
            // 累计退货数量
            BigDecimal sumrejqty = order.getBigDecimal("sumrejqty");
            // Returned quantities are added back, so they raise what can be issued. For example,
            // basicqty 100, upper limit 110, refund 5 and rejected 3 give 118 in the validator
            // scene with control on, and 108 otherwise.
            BigDecimal orderAvailableBasicQty = basicqty.add(sumrefundbaseqty).add(sumrejqty);
            Long entryId = order.getLong("orderentryid");
            orderBasicQtyMap.put(entryId, orderAvailableBasicQty);
        }
        return orderBasicQtyMap;
    }

    /**
     * 可发库存基本数量, 获取ERP返回的可发基本数量
     * @param orders 订单
     * @param customParamMap 定制化参数
     */
    private static Map<String, BigDecimal> assembleErpStockBasicQty(
            List<DynamicObject> orders,
            Map<String, String> customParamMap) {

        // ERP返回的可发库存基本数量
        // 在库基本数量、可用量（可收货或发货基本数量）
        Map<String, Map<String, BigDecimal>> messageMap = getErpStockBasicQty(
                "manualqueryorderavailableqty",
                orders,
                customParamMap);
        Map<String, BigDecimal> erpOrderQtyMap = new HashMap<>(1024);

        // Reduces each poentryid's pair of ERP figures to one used quantity; both keys are always
        // present, because getErpStockBasicQty stores zero for any missing value.
        if (!messageMap.isEmpty()) {
            for (Map.Entry<String, Map<String, BigDecimal>> entry : messageMap.entrySet()) {
                String entryKey = entry.getKey();
                Map<String, BigDecimal> entryValue = entry.getValue();

                BigDecimal inBaseQtySum = entryValue.get("inBaseQtySum");
                BigDecimal receiveBaseQtySum = entryValue.get("receiveBaseQtySum");
                // The larger figure wins; for example, in-stock 40 and receivable 55 give 55.
                BigDecimal maxErpStockBasicQty = inBaseQtySum.compareTo(receiveBaseQtySum) >= 0
                        ? inBaseQtySum
                        : receiveBaseQtySum;
                // map<订单分录poentryid的唯一标识，ERP接口返回的可用基本数量>
                erpOrderQtyMap.put(entryKey, maxErpStockBasicQty);
            }
        }
        return erpOrderQtyMap;
    }

    /**
     * 获取ERP返回的可用量基本数量
     * @param executeSceneNumber 手动执行事件的handler的场景标识
     * @param executeBills 执行事件时传入的单据
     * @param customParamMap 可用于自定制一些需要的参数传入
     */
    public static Map<String, Map<String, BigDecimal>> getErpStockBasicQty(
            String executeSceneNumber,
            List<DynamicObject> executeBills,
            Map<String, String> customParamMap) {

        // keyField defaults to id and jointChannelField to jointdatachannelid when customParamMap
        // does not supply them; the whole map is also forwarded to the handler.
        Map<String, Map<String, BigDecimal>> stockQtyMap = new HashMap<>(1024);
        Map<String, Map<String, String>> messageMap = new HashMap<>(1024);

        String keyField = customParamMap.getOrDefault("keyField", "id");
        String jointChannelField = customParamMap.getOrDefault("jointChannelField", "jointdatachannelid");

        // A RuntimeException from the handler or from parsing is only logged as a warning, so the
        // method returns an empty map, and callers then treat every ERP quantity as zero.
        try {
            // map<poentryid, per map<receiveBaseQtySum, , inBaseQtySum, >>
            MultiDataHandleResult dataHandleResult = ScMultiDataHandleServiceHelper.executeManualSceneHandle(
                    executeSceneNumber,
                    executeBills,
                    keyField,
                    jointChannelField,
                    customParamMap);
            String messageJsonString = dataHandleResult.getMessage();
            // The parsed JSON is taken to map each poentryid to a map of string quantities; it is
            // copied in only after parsing succeeds.
            messageMap.putAll((Map) SerializationUtils.fromJsonString(messageJsonString, Map.class));
            if (log.isInfoEnabled()) {
                log.info("PurAvailableStockBasicQtyHelper#getErpStockBasicQty#messageMap:{}",
                        SerializationUtils.toJsonString(messageMap));
            }
        }
        catch (RuntimeException runtimeException) {
            if (log.isWarnEnabled()) {
                log.warn(String.valueOf(runtimeException.getMessage()));
            }
        }

        // Map<订单分录poentryid, 调ERP接口返回可用数量 Map<inBaseQtySum, BigDecimal:基本单位在库数量合计 receiveBaseQtySum:基本单位可收货或发货数量合计>>
        if (!messageMap.isEmpty()) {
            Map<String, BigDecimal> stepBasicQty = null;
            for (Map.Entry<String, Map<String, String>> entry : messageMap.entrySet()) {
                String entryKey = entry.getKey(); // 订单分录poentryid的唯一标识
                Map<String, String> entryValue = entry.getValue();

                String receiveBaseQtySumString = entryValue.get("receiveBaseQtySum");
                String inBaseQtySumString = entryValue.get("inBaseQtySum");

                BigDecimal receiveBaseQtySum = BigDecimal.ZERO;
                BigDecimal inBaseQtySum = BigDecimal.ZERO;
                // A missing quantity string becomes zero rather than null.
                if (receiveBaseQtySumString != null) {
                    receiveBaseQtySum = new BigDecimal(receiveBaseQtySumString);
                }
                if (inBaseQtySumString != null) {
                    inBaseQtySum = new BigDecimal(inBaseQtySumString);
                }
                // Each entry gets its own two-key map, so entries never share a map.
                stepBasicQty = new HashMap<>(2);
                stepBasicQty.put("receiveBaseQtySum", receiveBaseQtySum);
                stepBasicQty.put("inBaseQtySum", inBaseQtySum);
                stockQtyMap.put(entryKey, stepBasicQty);
            }
        }

        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyHelper#getErpStockBasicQty#stockQtyMap:{}",
                    SerializationUtils.toJsonString(stockQtyMap));
        }
        return stockQtyMap;
    }

    /**
     * Picks the order field that holds the used base quantity for a target entity. The two
     * schedule entities map to schedulebaseqty; the out-stock entities and any other name map to
     * relateoutstockbaseqty. targetEntity must be non-null, since switching on a null String
     * throws.
     */
    public static String getTargetWriteBasicQtyProperty(String targetEntity) {
        switch (targetEntity) {
            case "scp_scheduledelivery":
            case "pur_deliveryschedule":
                return "schedulebaseqty";
                // 供应云和购销云一致
            case "pur_saloutstock":
            case "scp_saloutstock":
            default:
                return "relateoutstockbaseqty";
        }
    }
}
