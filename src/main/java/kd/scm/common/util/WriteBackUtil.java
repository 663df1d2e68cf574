/*
 * Writes received, stocked, returned and rejected quantities from downstream documents back onto
 * order and delivery bills. Each public write-back loads the target bills through ORMUtil.load,
 * filtered by the given material entry ids plus conditions built from proListMap. It then adjusts
 * the named cumulative fields row by row through writeBackProVal, adding on "audit" and
 * subtracting on "delete", passes the whole array to SRMStoreDataTraceHelper.saveStoreData, and
 * refreshes confirm status for order or salout entity keys. The skip methods first map downstream
 * rows to their source rows through BOTP tracking and sum quantities per source entry before
 * calling writeBackBillForPurOrder. partRejWriteBack separately keeps reject quantities and reject
 * lines in step on pur_order and scp_saloutstock.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;

public final class WriteBackUtil {
    /**
     * Shared logger. The write-back methods log their inputs and assembled filter maps through it,
     * including the case where the entry id list is empty.
     */
    private static Log log = LogFactory.getLog(WriteBackUtil.class);
    /**
     * Key in proListMap whose properties are header fields. They are appended to the select list
     * without a table prefix and add no filter.
     */
    private static final String HEAD = "head";

    /**
     * Adjusts materialentry.sumreceiptqty on the bills of entityKey for each listed entry, with
     * srcEntryId_qtyMap keyed by the entry id as a string. "audit" adds, "delete" subtracts, and
     * any other operation adds. Zero or negative quantities leave the row alone. Example:
     * sumreceiptqty 4 and mapped qty 6 give 10 on audit and -2 on delete, since no floor is
     * applied here. An empty entry list returns without loading anything.
     */
    public static void writeBackSaloutBill(String entityKey, List<Long> entryIdList, Map<String, BigDecimal> srcEntryId_qtyMap, String operation) {
        // Only these columns are loaded, so any field read or set below must appear in this list.
        String selectFields = "id,billno,billstatus,materialentry,materialentry.qty,materialentry.sumreceiptqty";
        Map<String, Map<String, Object>> params = new HashMap<String, Map<String, Object>>();

        if (!entryIdList.isEmpty()) {
            Map<String, Object> entryParam = new HashMap<>();
            entryParam.put("in", entryIdList);
            params.put("materialentry.id", entryParam);
            // Restricts loading to entries whose entrystatus is "A". Rows in any other status are
            // not loaded and so are not adjusted.
            Map<String, Object> statusParam = new HashMap<>();
            statusParam.put("=", "A");
            params.put("materialentry.entrystatus", statusParam);
            if ("audit".equals(operation)) {
                Map<String, Object> qtyParam = new HashMap<>();
                // On audit, only rows whose qty is still above sumreceiptqty are loaded, so a
                // fully received row is not raised further. Delete adds no such condition, so
                // reversals apply regardless.
                qtyParam.put("of", "materialentry.qty>materialentry.sumreceiptqty");
                params.put("materialentry.qty", qtyParam);
            }
            DynamicObject[] col = ORMUtil.load(entityKey, selectFields, params);
            for (DynamicObject bill : col) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entrys) {
                    // Entry primary keys are cast to Long to match the Long values in entryIdList,
                    // because contains relies on Long equality.
                    Long entryId = (Long) entry.getPkValue();
                    // Each row is rechecked against entryIdList before it is changed, so only
                    // listed rows are adjusted.
                    if (!entryIdList.contains(entryId)) {
                        continue;
                    }
                    // String.valueOf(entryId) matches the string keys of srcEntryId_qtyMap. The
                    // lookup result, possibly null, goes through CommonUtil.getBigDecimalPro
                    // before the positive check below.
                    BigDecimal recieveQty = CommonUtil.getBigDecimalPro(srcEntryId_qtyMap.get(String.valueOf(entryId)));
                    BigDecimal sumReceiveQty = CommonUtil.getBigDecimalPro(entry.get("sumreceiptqty"));
                    if (recieveQty.compareTo(BigDecimal.ZERO) > 0) {
                        if ("audit".equals(operation)) {
                            entry.set("sumreceiptqty", recieveQty.add(sumReceiveQty));
                        } else if ("delete".equals(operation)) {
                            entry.set("sumreceiptqty", sumReceiveQty.subtract(recieveQty));
                        } else {
                            entry.set("sumreceiptqty", recieveQty.add(sumReceiveQty));
                        }
                    }
                }
            }
            // Nothing is passed for saving when no bill matched the filters.
            if (col.length > 0) {
                SRMStoreDataTraceHelper.saveStoreData(col);
            }
        }
    }

    /**
     * 申请单审核后回写接口
     */
    public static void writeBackBill(String entityKey, Map<String, List<String>> proListMap, List<Long> entryIdList, Map<String, BigDecimal> srcEntryId_qtyMap, String operation) {
        // Generic write-back. proListMap names the cumulative fields to update for each table key.
        // For "materialentry", each listed field gets the row's mapped quantity added on "audit"
        // or subtracted on "delete". The select list and the audit filters are built by
        // assembleSelectFieldsAndParams. proListMap must hold a non-null "materialentry" list,
        // because writeBackProVal iterates it directly.
        StringBuilder selectFields = new StringBuilder();
        Map<String, Map<String, Object>> params = new HashMap<String, Map<String, Object>>();
        log.info("entryIdList"+entryIdList);
        if (!entryIdList.isEmpty()) {
            Map<String, Object> entryParam = new HashMap<>(1);
            entryParam.put("in", entryIdList);
            // The id filter is placed first. The later assembly adds conditions only under qty
            // keys and never replaces this one.
            params.put("materialentry.id", entryParam);
            assembleSelectFieldsAndParams(proListMap, selectFields, params, operation);
            log.info("###WriteBackUtil params:" + params);
            if (!params.isEmpty()) {
                // At this point selectFields starts with id,billno,billstatus, followed by the
                // table key and each listed property, e.g.
                // "id,billno,billstatus,materialentry,materialentry.sumreceiptqty".
                DynamicObject[] dynamicObjectSave = ORMUtil.load(entityKey, selectFields.toString(), params);
                // Primary keys of every loaded bill, collected for the confirm-status refresh
                // after saving.
                List<Object> pkList = new ArrayList<>(dynamicObjectSave.length);
                for (DynamicObject bill : dynamicObjectSave) {
                    pkList.add(bill.getPkValue());
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
                    for (DynamicObject entry : entrys) {
                        Long entryId = (Long) entry.getPkValue();
                        if (!entryIdList.contains(entryId)) {
                            continue;
                        }
                        writeBackProVal(entry, proListMap, entryId, srcEntryId_qtyMap, operation);
                    }
                }
                // The status refresh follows the save. Order keys use OrderUtil and salout keys
                // use SaloutUtil; any other entity key gets no refresh.
                if (dynamicObjectSave.length > 0) {
                    SRMStoreDataTraceHelper.saveStoreData(dynamicObjectSave);
                    if (entityKey.equals("pur_order") || entityKey.equals("scp_order")) {
                        //采购订单确认标识
                        log.info("###WriteBackUtil order updateOrderCfmStatusByPks:" + CommonUtil.objs2str(pkList.toArray()));
                        OrderUtil.updateOrderCfmStatusByPks(pkList.toArray(), entityKey);
                    }
                    else if (entityKey.equals("pur_saloutstock") || entityKey.equals("scp_saloutstock")) {
                        //出库单确认标识
                        log.info("###WriteBackUtil saloutStock updateCfmStatusByPks:" + CommonUtil.objs2str(pkList.toArray()));
                        SaloutUtil.updateCfmStatusByPks(pkList.toArray(), entityKey);
                    }
                }
            }
        } else {
        	// With no entry ids, nothing is loaded or saved and only the inputs are logged.
        	log.info("entryIdList"+entryIdList);
        	log.info("srcEntryId_qtyMap"+srcEntryId_qtyMap);
        }
    }

    /**
     * 采购订单审核后回写接口
     */
    public static void writeBackBillForPurOrder(String entityKey, Map<String, List<String>> proListMap, List<Long> entryIdList, Map<String, BigDecimal> srcEntryId_qtyMap, String operation) {
        // Same flow as writeBackBill, but filters come from assembleParamsForPurOrder. For
        // pur_order or scp_order there is an extra step: after a base field is adjusted, its value
        // is passed through CommonUtil.getDesQtyConv with the row's material, basicunit and unit.
        // The result is stored in the matching non-base quantity field.
        StringBuilder selectFields = new StringBuilder();
        Map<String, Map<String, Object>> params = new HashMap<String, Map<String, Object>>();
        // srcEntryId_qtyMap must be non-null here, since toString is called on it for logging.
        log.info("writeBackBillForPurOrder:entryIdList&srcEntryId_qtyMap=" + (entryIdList) + ("&") + (srcEntryId_qtyMap.toString()));
        if (!entryIdList.isEmpty()) {
            Map<String, Object> entryParam = new HashMap<>(1);
            entryParam.put("in", entryIdList);
            params.put("materialentry.id", entryParam);
            assembleSelectFieldsAndParamsForPurOrder(proListMap, selectFields, params, operation);
            log.info("###WriteBackUtil params:" + params);
            if (!params.isEmpty()) {
                // poFlag decides both whether the extra conversion fields are loaded and whether
                // the companion quantities are recomputed.
                boolean poFlag = "pur_order".equals(entityKey) || "scp_order".equals(entityKey);
                if (poFlag) {
                    // 采购订单回写执行保存操作
                    selectFields.append(",materialentry.sumreceiptbaseqty,materialentry.suminstockbaseqty,materialentry.sumrecretbaseqty,materialentry.suminstockretbaseqty");
                    selectFields.append(",materialentry.material,materialentry.unit,materialentry.basicunit,materialentry.poentryid,materialentry.linetype");
                    // For order keys, proListMap must hold a non-null materialentry list, since it
                    // is iterated directly.
                    List<String> proList = proListMap.get("materialentry");
                    // 这里审核类型的执行操作做区分
                    for (String pro : proList) {
                        // Each base field to be written back also needs its non-base twin loaded,
                        // because the loop below sets that twin from the converted value.
                        if ("sumreceiptbaseqty".equals(pro)) {
                            selectFields.append(",materialentry.sumreceiptqty");
                        } else if ("suminstockbaseqty".equals(pro)) {
                            selectFields.append(",materialentry.suminstockqty");
                        }
                    }
                }
                DynamicObject[] dynamicObjectSave = ORMUtil.load(entityKey, selectFields.toString(), params);
                List<Object> pkList = new ArrayList<>(dynamicObjectSave.length);
                for (DynamicObject bill : dynamicObjectSave) {
                    pkList.add(bill.getPkValue());
                    //分录
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
                    for (DynamicObject entry : entrys) {
                        // Material and units are read for every row, because the conversion step
                        // below can run on all rows of an order, including rows outside
                        // entryIdList.
                        DynamicObject materialObj = entry.getDynamicObject("material");
                        DynamicObject unitObj = entry.getDynamicObject("unit");
                        DynamicObject basicUnitObj = entry.getDynamicObject("basicunit");
                        Long entryId = (Long) entry.getPkValue();
                        // 这个回写是对回写字段的大小合计值的叠加计算
                        if (entryIdList.contains(entryId)) {
                            // Applies the mapped quantity to each listed field first, so the
                            // conversion that follows works on the updated value.
                            writeBackProVal(entry, proListMap, entryId, srcEntryId_qtyMap, operation);
                        }
                        // This conversion runs for every row of a loaded order. Unlisted rows
                        // therefore get their companion fields recomputed from their current
                        // stored values.
                        if (poFlag) {
                            // 采购订单回写执行保存操作
                            List<String> proList = proListMap.get("materialentry");
                            // 这里审核类型的执行操作做区分
                            for (String pro : proList) {
                                // Example: with proList ["sumreceiptbaseqty"] and mapped qty 5 on
                                // audit, sumreceiptbaseqty 10 becomes 15. The 15 is then converted
                                // and stored in sumreceiptqty.
                                if ("sumreceiptbaseqty".equals(pro)) {//累计收货数量
                                    BigDecimal sumreceiptqty = entry.getBigDecimal(pro);
                                    BigDecimal sumreceiptbaseqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, sumreceiptqty, unitObj);
                                    entry.set("sumreceiptqty", sumreceiptbaseqty);
                                } else if ("suminstockbaseqty".equals(pro)) {//累计入库数量
                                    BigDecimal suminstockqty = entry.getBigDecimal(pro);
                                    BigDecimal suminstockbaseqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, suminstockqty, unitObj);
                                    entry.set("suminstockqty", suminstockbaseqty);
                                } else if ("sumrecretbaseqty".equals(pro)) {//累计收货退货数量
                                    BigDecimal sumrecretqty = entry.getBigDecimal(pro);
                                    BigDecimal sumrecretbaseqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, sumrecretqty, unitObj);
                                    entry.set("sumrecretqty", sumrecretbaseqty);
                                } else if ("suminstockretbaseqty".equals(pro)) {//累计入库退货数量
                                    BigDecimal suminstockretqty = entry.getBigDecimal(pro);
                                    BigDecimal suminstockretbaseqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, suminstockretqty, unitObj);
                                    entry.set("suminstockretqty", suminstockretbaseqty);
                                }
                            }
                        }
                    }
                }
                if (dynamicObjectSave.length > 0) {
                    SRMStoreDataTraceHelper.saveStoreData(dynamicObjectSave);
                    if (entityKey.equals("pur_order") || entityKey.equals("scp_order")) {
                        //采购订单确认标识
                        log.info("###WriteBackUtil order updateOrderCfmStatusByPks:" + CommonUtil.objs2str(pkList.toArray()));
                        OrderUtil.updateOrderCfmStatusByPks(pkList.toArray(), entityKey);
                    }
                    else if (entityKey.equals("pur_saloutstock") || entityKey.equals("scp_saloutstock")) {
                        //出库单确认标识
                        log.info("###WriteBackUtil saloutStock updateCfmStatusByPks:" + CommonUtil.objs2str(pkList.toArray()));
                        SaloutUtil.updateCfmStatusByPks(pkList.toArray(), entityKey);
                    }
                }
            }
        } else {
            log.info("entryIdList" + (entryIdList));
            log.info("srcEntryId_qtyMap" + (srcEntryId_qtyMap));
        }
    }

    /**
     *
     * <p>
     * 采购订单反审核后回写到收货退货单或入库退货单的退货数量到订单上
     *
     * @param entityKey 采购订单实体号
     * @param proListMap 表格属性
     * @param entryIdList 表格ID
     * @param srcEntryId_qtyMap 退货数量
     * @param operation 操作
     */

    public static void writeBackBillByReturnAdd(String entityKey, Map<String, List<String>> proListMap, List<Long> entryIdList, Map<String, BigDecimal> srcEntryId_qtyMap,
            String operation) {
        // Variant for return quantities. The fields named in proListMap are non-base quantities;
        // after they are adjusted, the converted value goes into the matching base field. The
        // return fields sumrecretqty and suminstockretqty also apply the same mapped quantity to
        // sumrefundqty and recompute sumrefundbaseqty. The conversion here passes unit before
        // basicunit, the reverse argument order of writeBackBillForPurOrder.
        StringBuilder selectFields = new StringBuilder();
        // oldparams receives the conditions built by assembleSelectFieldsAndParamsForPurOrder. The
        // load below uses params, which holds only the entry id filter. The assembly call is still
        // what fills selectFields.
        Map<String, Map<String, Object>> oldparams = new HashMap<String, Map<String, Object>>();
        Map<String, Map<String, Object>> params = new HashMap<String, Map<String, Object>>();
        log.info("writeBackBillByReturnAdd:entryIdList&srcEntryId_qtyMap=" + (entryIdList) + ("&") + (srcEntryId_qtyMap.toString()));
        if (!entryIdList.isEmpty()) {
            Map<String, Object> entryParam = new HashMap<>(1);
            entryParam.put("in", entryIdList);
            params.put("materialentry.id", entryParam);
            assembleSelectFieldsAndParamsForPurOrder(proListMap, selectFields, oldparams, operation);
            log.info("###WriteBackUtil params:" + params);
            if (!params.isEmpty()) {
                boolean poFlag = "pur_order".equals(entityKey) || "scp_order".equals(entityKey);
                if (poFlag) {
                    // 采购订单回写执行保存操作
                    selectFields.append(",materialentry.sumreceiptbaseqty,materialentry.suminstockbaseqty,materialentry.sumrefundqty,materialentry.sumrefundbaseqty");
                    selectFields.append(",materialentry.sumrecretbaseqty,materialentry.suminstockretbaseqty,materialentry.sumrefundqty,materialentry.sumrefundbaseqty");
                    selectFields.append(",materialentry.material,materialentry.unit,materialentry.basicunit,materialentry.poentryid");
                    List<String> proList = proListMap.get("materialentry");
                    // 这里审核类型的执行操作做区分
                    for (String pro : proList) {
                        // A return field also pulls in the related receipt or stock quantity
                        // column of the same row.
                        if ("sumrecretqty".equals(pro)) {
                            selectFields.append(",materialentry.sumreceiptqty");
                        } else if ("suminstockretqty".equals(pro)) {
                            selectFields.append(",materialentry.suminstockqty");
                        }
                    }
                }
                DynamicObject[] dynamicObjectSave = ORMUtil.load(entityKey, selectFields.toString(), params);
                List<Object> pkList = new ArrayList<>(dynamicObjectSave.length);
                for (DynamicObject bill : dynamicObjectSave) {
                    pkList.add(bill.getPkValue());
                    // 分录
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
                    for (DynamicObject entry : entrys) {
                        Long entryId = (Long) entry.getPkValue();
                        // 这个回写是对回写字段的大小合计值的叠加计算
                        if (entryIdList.contains(entryId)) {
                            // Listed rows get the mapped quantity applied to every proListMap
                            // field first. The loop below then derives base values from the
                            // updated figures.
                            writeBackProVal(entry, proListMap, entryId, srcEntryId_qtyMap, operation);
                        }
                        if (poFlag) {
                            // 采购订单回写执行保存操作
                            List<String> proList = proListMap.get("materialentry");
                            DynamicObject materialObj = entry.getDynamicObject("material");
                            DynamicObject unitObj = entry.getDynamicObject("unit");
                            DynamicObject basicUnitObj = entry.getDynamicObject("basicunit");
                            // 这里审核类型的执行操作做区分
                            for (String pro : proList) {
                                // Example: mapped qty 2 on audit, with sumrecretqty 3 and
                                // sumrefundqty 5, yields sumrecretqty 5 and its converted base
                                // value, then sumrefundqty 7 and its converted base value. The
                                // sumrefundqty update changes a row only when that row's mapped
                                // quantity is positive.
                                if ("sumrecretqty".equals(pro)) {// 累计收货退货数量
                                    BigDecimal sumrecretqty = entry.getBigDecimal(pro);
                                    BigDecimal sumrecretbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumrecretqty, basicUnitObj);
                                    entry.set("sumrecretbaseqty", sumrecretbaseqty);
                                    // 累计退货数量
                                    writeBackProVal(entry, "sumrefundqty", entryId, srcEntryId_qtyMap, operation);

                                    BigDecimal sumrefundqty = entry.getBigDecimal("sumrefundqty");
                                    BigDecimal sumrefundbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumrefundqty, basicUnitObj);
                                    entry.set("sumrefundbaseqty", sumrefundbaseqty);
                                } else if ("sumreceiptqty".equals(pro)) {// 累计收货数量
                                    BigDecimal sumreceiptqty = entry.getBigDecimal(pro);
                                    BigDecimal sumreceiptbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumreceiptqty, basicUnitObj);
                                    entry.set("sumreceiptbaseqty", sumreceiptbaseqty);
                                } else if ("suminstockretqty".equals(pro)) {// 累计入库退货数量
                                    BigDecimal suminstockretqty = entry.getBigDecimal(pro);
                                    BigDecimal suminstockretbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, suminstockretqty, basicUnitObj);
                                    entry.set("suminstockretbaseqty", suminstockretbaseqty);
                                    // 累计退货数量
                                    writeBackProVal(entry, "sumrefundqty", entryId, srcEntryId_qtyMap, operation);

                                    BigDecimal sumrefundqty = entry.getBigDecimal("sumrefundqty");
                                    BigDecimal sumrefundbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumrefundqty, basicUnitObj);
                                    entry.set("sumrefundbaseqty", sumrefundbaseqty);
                                } else if ("suminstockqty".equals(pro)) {// 累计入库数量
                                    BigDecimal suminstockqty = entry.getBigDecimal(pro);
                                    BigDecimal suminstockbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, suminstockqty, basicUnitObj);
                                    entry.set("suminstockbaseqty", suminstockbaseqty);
                                }
                            }
                        }
                    }
                }
                if (dynamicObjectSave.length > 0) {
                    SRMStoreDataTraceHelper.saveStoreData(dynamicObjectSave);
                    if (entityKey.equals("pur_order") || entityKey.equals("scp_order")) {
                        // 采购订单确认标识
                        log.info("###WriteBackUtil order updateOrderCfmStatusByPks:" + CommonUtil.objs2str(pkList.toArray()));
                        OrderUtil.updateOrderCfmStatusByPks(pkList.toArray(), entityKey);
                    } else if (entityKey.equals("pur_saloutstock") || entityKey.equals("scp_saloutstock")) {
                        // 出库单确认标识
                        log.info("###WriteBackUtil saloutStock updateCfmStatusByPks:" + CommonUtil.objs2str(pkList.toArray()));
                        SaloutUtil.updateCfmStatusByPks(pkList.toArray(), entityKey);
                    }
                }
            }
        } else {
            log.info("entryIdList" + (entryIdList));
            log.info("srcEntryId_qtyMap" + (srcEntryId_qtyMap));
        }
    }


    //一行行按回写字段开始回写
    private static void writeBackProVal(DynamicObject entry, Map<String, List<String>> proListMap, long entryId, Map<String, BigDecimal> srcEntryId_qtyMap, String operation) {
        // Applies the single-field overload to each property in the "materialentry" list, in list
        // order. The list must not be null, and other table keys in proListMap are ignored here.
        List<String> proList = proListMap.get("materialentry");
        for (String pro : proList) {
            writeBackProVal(entry, pro, entryId, srcEntryId_qtyMap, operation);
        }
    }
    //捞出来的订单回写字段信息叠加本单的回写字段信息
    private static void writeBackProVal(DynamicObject entry, String pro, long entryId, Map<String, BigDecimal> srcEntryId_qtyMap, String operation) {
        // proValue is the quantity mapped to this entry by its id as a string; wirtBackQtyPro is
        // the value currently stored on the row.
        BigDecimal proValue = CommonUtil.getBigDecimalPro(srcEntryId_qtyMap.get(String.valueOf(entryId)));
        BigDecimal wirtBackQtyPro = CommonUtil.getBigDecimalPro(entry.get(pro));
        log.info("pro&entryId&proValue&wirtBackQtyPro&operation:"+pro+";"+entryId+";" + proValue + ";" + wirtBackQtyPro + ";" + operation);
        // Only a positive mapped quantity changes the row, so zero and negative amounts are
        // skipped for every operation.
        if (proValue.compareTo(BigDecimal.ZERO) > 0) {
            switch (operation) {
                case "audit":
                    // Example: stored 3 and mapped 5 give 8.
                    entry.set(pro, proValue.add(wirtBackQtyPro));
                    break;
                case "delete":
                    // Subtraction happens only when the stored value is positive, and the result
                    // is not floored. Stored 3 minus mapped 5 gives -2, while stored 0 stays 0.
                    if (wirtBackQtyPro.compareTo(BigDecimal.ZERO) > 0) {
                        entry.set(pro, wirtBackQtyPro.subtract(proValue));
                    }
                    break;
                // Operations other than audit and delete leave the row unchanged.
                default:
                    break;
            }
        }
    }

    /**
     * 跳过直运业务参数进行审核时,需要回写源单数量
     */
    public static void skipAuditWriteBackBill(String originalKey, Map<String, List<String>> proListMap, List<Long> srcEntryIdList, Map<String, BigDecimal> srcEntryId_qtyMap,
            String targetKey) {
        // Used when an audit skips the direct-shipment setting. The downstream entries in
        // srcEntryIdList are traced to their source rows, quantities are summed per source entry,
        // and the sums are written back to targetKey with "audit". An empty list returns at once.
        if (srcEntryIdList.size() == 0) {
            return;
        }

        // 找到上游单据行
        List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds(originalKey, "materialentry", srcEntryIdList.toArray(new Long[] {}));
        ArrayList<Long> srcEntryIds = new ArrayList<>();
        ArrayList<Long> srcOrderEntryIds = new ArrayList<>();
        // 由下游单据模型分录ID找所对应的上游单据模型分录ID
        Map<String, BigDecimal> srcOrderEntryId_qtyMap = new HashMap<String, BigDecimal>(bfRowList.size());
        for (int i = 0, len = bfRowList.size(); i < len; i++) {
            BFRow bfRow = bfRowList.get(i);
            BFRowId bfRowId = bfRow.getSId();
            // Collects every source entry id, duplicates included, to build the existence query
            // below.
            srcEntryIds.add(bfRowId.getEntryId());
        }

        // Only source entries that exist as pur_order material entries end up in srcOrderEntryIds,
        // whatever targetKey is. The quantity sums below are still built for all traced rows.
        DataSet dataSet = QueryServiceHelper.queryDataSet("skipAuditWriteBackBill", "pur_order", "materialentry.id entryid", new QFilter[] { new QFilter("materialentry.id", "in", srcEntryIds) }, "id");
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                srcOrderEntryIds.add(row.getLong("entryid"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // 按上游分录汇总回写数量
        for (int i = 0, len = bfRowList.size(); i < len; i++) {
            BFRow bfRow = bfRowList.get(i);
            BFRowId bfRowId = bfRow.getSId();
            Long entryId = bfRowId.getEntryId();
            // bfRow.getId()代表下游单据的分录ID
            BigDecimal entryQty = srcEntryId_qtyMap.get(String.valueOf(bfRow.getId().getEntryId()));
            if (entryQty == null) {
                entryQty = srcOrderEntryId_qtyMap.get(String.valueOf(bfRow.getId().getEntryId()));
            }
            // A downstream row with no quantity contributes zero rather than being dropped.
            if (entryQty == null) {
                entryQty = BigDecimal.ZERO;
            }
            String entryIdStr = String.valueOf(entryId);
            // Example: downstream rows 101 (qty 2) and 102 (qty 3), both linked to source entry
            // 11, give {"11": 5}.
            if (srcOrderEntryId_qtyMap.containsKey(entryIdStr)) {
                srcOrderEntryId_qtyMap.put(entryIdStr, srcOrderEntryId_qtyMap.get(entryIdStr).add(entryQty));
            } else {
                srcOrderEntryId_qtyMap.put(entryIdStr, entryQty);
            }
        }
        // No write-back happens when none of the traced source entries was found in pur_order.
        if (srcOrderEntryIds.size() > 0) {
            writeBackBillForPurOrder(targetKey, proListMap, srcOrderEntryIds, srcOrderEntryId_qtyMap, "audit");
        }
    }

    @Deprecated
    public static void saveWriteBackBill(String originalKey, String targetKey, ArrayList<Object> currBillIds) {
    }

    /**
     * Reverse of skipAuditWriteBackBill. It traces the downstream entries to their source rows,
     * sums quantities per source entry the same way, and passes them to writeBackBillForPurOrder
     * with "delete". It does not check the source entries against pur_order. orderEntryIds gets
     * one element per link, so an id can repeat.
     */
    public static void skipUnAuditWriteBackBill(String originalKey, Map<String, List<String>> proListMap, List<Long> srcEntryIdList, Map<String, BigDecimal> srcEntryId_qtyMap,
            String targetKey) {
        if (srcEntryIdList.size() == 0) {
            return;
        }
        List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds(originalKey, "materialentry", srcEntryIdList.toArray(new Long[] {}));
        ArrayList<Long> orderEntryIds = new ArrayList<Long>();
        Map<String, BigDecimal> srcOrderEntryId_qtyMap = new HashMap<String, BigDecimal>(bfRowList.size());
        for (int i = 0, len = bfRowList.size(); i < len; i++) {
            BFRow bfRow = bfRowList.get(i);
            BFRowId bfRowId = bfRow.getSId();
            Long entryId = bfRowId.getEntryId();
            orderEntryIds.add(entryId);
            BigDecimal entryQty = srcEntryId_qtyMap.get(String.valueOf(bfRow.getId().getEntryId()));
            if (entryQty == null) {
                entryQty = BigDecimal.ZERO;
            }
            String entryIdStr = String.valueOf(entryId);
            if (srcOrderEntryId_qtyMap.containsKey(entryIdStr)) {
                srcOrderEntryId_qtyMap.put(entryIdStr, srcOrderEntryId_qtyMap.get(entryIdStr).add(entryQty));
            } else {
                srcOrderEntryId_qtyMap.put(entryIdStr, entryQty);
            }
        }
        // orderEntryIds is non-empty whenever at least one link was found.
        if (orderEntryIds.size() > 0) {
            writeBackBillForPurOrder(targetKey, proListMap, orderEntryIds, srcOrderEntryId_qtyMap, "delete");
        }
    }

    //采购订单审核之后组装动态参数 需表格属性才可取到值
    private static void assembleSelectFieldsAndParams(Map<String, List<String>> proListMap, StringBuilder selectFields, Map<String, Map<String, Object>> params, String operation) {
        // Builds the select list and filters for writeBackBill. Header properties come from the
        // "head" list and table properties from the "materialentry" or "2" lists; null or empty
        // lists and other keys are skipped. selectFields must be empty on entry, since
        // "id,billno,billstatus" is appended without a leading comma.
        selectFields.append("id,billno,billstatus");
        for (Map.Entry<String, List<String>> entry : proListMap.entrySet()) {
            List<String> proList = entry.getValue();
            String entryKey = entry.getKey();
            if (null == proList || proList.size() <= 0) {
                continue;
            }
            switch (entryKey) {
                case HEAD: {
                    assemblePro(proList, selectFields);
                    break;
                }
                case "materialentry":
                case "2": {
                	// The table key itself is selected before its properties, giving e.g.
                	// ",materialentry,materialentry.qty".
                	selectFields.append(',').append(entryKey);
                    assembleEntryPro(entryKey, proList, selectFields);
                    assembleParams(entryKey, proList, operation, params);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Same walk as assembleSelectFieldsAndParams, except that table filters come from
     * assembleParamsForPurOrder.
     */
    private static void assembleSelectFieldsAndParamsForPurOrder(Map<String, List<String>> proListMap, StringBuilder selectFields, Map<String, Map<String, Object>> params, String operation) {
        selectFields.append("id,billno,billstatus");
        for (Map.Entry<String, List<String>> entry : proListMap.entrySet()) {
            List<String> proList = entry.getValue();
            String entryKey = entry.getKey();
            if (null == proList || proList.size() <= 0) {
                continue;
            }
            switch (entryKey) {
                case HEAD: {
                    assemblePro(proList, selectFields);
                    break;
                }
                case "materialentry":
                case "2": {
                	selectFields.append(',').append(entryKey);
                    assembleEntryPro(entryKey, proList, selectFields);
                    assembleParamsForPurOrder(entryKey, proList, operation, params);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Adds audit-only load conditions; other operations add nothing. Because params is a map, each
     * property writes under entryKey + ".qty" or ".taxamount", and a later property replaces an
     * earlier one's condition. Only the last condition per key is used.
     */
    private static void assembleParamsForPurOrder(String entryKey, List<String> proList, String operation, Map<String, Map<String, Object>> params) {
        for (String pro : proList) {
            if (null == pro || pro.isEmpty()) {
                continue;
            }
            if ("audit".equals(operation)) {
                Map<String, Object> qtyParam = new HashMap<>();
                // Receipt and stock quantities are allowed up to the ordered qty plus refunded and
                // rejected amounts. Example for entryKey materialentry and pro sumreceiptqty:
                // "materialentry.sumreceiptqty <  ( materialentry.qty + materialentry.sumrefundqty
                // + materialentry.sumrejqty ) ".
                if ("sumreceiptbaseqty".equals(pro)
                    || "suminstockbaseqty".equals(pro)
                    || "suminstockqty".equals(pro)
                    || "sumreceiptqty".equals(pro)) {
                    StringBuilder recQtqSql = new StringBuilder();
                    recQtqSql.append(entryKey).append('.').append(pro).append(' ').append("<").append(' ');
                    recQtqSql.append(" ( ").append(entryKey).append('.').append("qty").append(' ').append("+").append(' ').append(entryKey).append('.').append("sumrefundqty");
                    recQtqSql.append(' ').append("+").append(' ').append(entryKey).append('.').append("sumrejqty").append(" ) ");
                    qtyParam.put("of", recQtqSql.toString());
                    params.put(entryKey + ".qty", qtyParam);
                } else {
                    // The accepted tax amount is bounded by the row's taxamount instead of its
                    // qty. This gives "materialentry.taxamount>materialentry.sumaccepttaxamount"
                    // under the taxamount key.
                    if ("sumaccepttaxamount".equals(pro)) {
                        qtyParam.put("of", entryKey + ".taxamount>" + entryKey + "." + pro);
                        params.put(entryKey + ".taxamount", qtyParam);
                    } else {
                        // Any other property is bounded by qty, e.g.
                        // "materialentry.qty>materialentry.sumrecretqty".
                        qtyParam.put("of", entryKey + ".qty>" + entryKey + "." + pro);
                        params.put(entryKey + ".qty", qtyParam);
                    }
                }

            }
        }
    }

    /**
     * Appends header properties as given, each preceded by a comma. Unlike assembleEntryPro, it
     * does not skip null or empty names.
     */
    private static void assemblePro(List<String> proList, StringBuilder selectFields) {
        for (String pro : proList) {
            selectFields.append(',').append(pro);
        }
    }

    /**
     * Prefixes each non-empty property with the table key, e.g. "2" and "qty" give ",2.qty".
     */
    private static void assembleEntryPro(String entryKey, List<String> proList, StringBuilder selectFields) {
        for (String pro : proList) {
            if (null == pro || pro.isEmpty()) {
                continue;
            }
            selectFields.append(',').append(entryKey).append('.').append(pro);
        }
    }

    /**
     * On audit, each property adds the condition entryKey.qty > entryKey.property. All of them use
     * the same key, so only the last property's condition remains. Other operations add none.
     */
    private static void assembleParams(String entryKey, List<String> proList, String operation, Map<String, Map<String, Object>> params) {
        for (String pro : proList) {
            if (null == pro || pro.isEmpty()) {
                continue;
            }
            if ("audit".equals(operation)) {
                Map<String, Object> qtyParam = new HashMap<>();
                qtyParam.put("of", entryKey + ".qty>" + entryKey + "." + pro);
                params.put(entryKey + ".qty", qtyParam);
            }
        }
    }

    /**
     * 拒绝单部分拒绝/取消部分拒绝、打钩取消标识/勾消回写单据上拒绝数量
     *
     * @param orderList
     *            订单
     * @param saloutList
     *            产品的提货单
     * @param dealDataMap
     *            拒绝信息
     * @param inOrRecList
     *            出入库单
     * @param operate
     *            操作类型（add/delete）
     */
    public static void partRejWriteBack(List<Object> orderList, List<Object> saloutList, HashMap<String, HashMap<String, Object>> dealDataMap, List<String> inOrRecList, String operate) {
        // A null or empty operate returns at once, and a null orderList or saloutList becomes an
        // empty list. Reject quantities in dealDataMap are first summed per poentryid_rej into
        // orderWriteBackMap. "add" then raises order and delivery reject quantities and appends
        // reject lines. "delete" removes reject lines for the given in/receipt bill numbers and
        // lowers the quantities again.
        if (StringUtils.isEmpty(operate)) {
            return;
        }
        if (null == orderList) {
            orderList = new ArrayList<Object>();
        }
        if (null == saloutList) {
            saloutList = new ArrayList<Object>();
        }
        HashMap<String, BigDecimal> orderWriteBackMap = new HashMap<String, BigDecimal>(16);
        if (null != dealDataMap && dealDataMap.size() > 0) {
            for (HashMap<String, Object> rejMap : dealDataMap.values()) {
                // 订单分录id
                Object poEntryIdObj = rejMap.get("poentryid_rej");
                // A missing order entry id becomes "", so such records are summed under the empty
                // key.
                String poEntryId = null == poEntryIdObj ? "" : poEntryIdObj.toString();
                Object rejQtyObj = rejMap.get("rejectqty_rej");
                // The reject quantity is parsed from its string form here, so any numeric type is
                // accepted; a missing one counts as zero.
                BigDecimal rejQty = null == rejQtyObj ? BigDecimal.ZERO : new BigDecimal(rejQtyObj.toString());
                // Example: two reject records for order entry 7 with 2 and 3 give {"7": 5}.
                if (orderWriteBackMap.containsKey(poEntryId)) {
                    rejQty = rejQty.add(orderWriteBackMap.get(poEntryId));
                    orderWriteBackMap.put(poEntryId, rejQty);
                } else {
                    orderWriteBackMap.put(poEntryId, rejQty);
                }
            }
        }
        if ("add".equals(operate)) {
            if (orderList.isEmpty()) {
                return;
            }
            // 将单据id放入list中
            List<String> orderListStr = orderList.stream().map(String::valueOf).collect(Collectors.toList());
            // 更新采购订单
            String selector = "billno,number,cfmstatus,materialentry.sumrejqty,materialentry.poentryid";
            QFilter prodfilter = new QFilter("materialentry.poentryid", "in", orderListStr);

            DynamicObject[] orderArray = BusinessDataServiceHelper.load("pur_order", selector, new QFilter[] {prodfilter});
            // 遍历多个订单
            if (null != orderArray) {
                for (DynamicObject order : orderArray) {
                    // 拿到订单实体所有行
                    DynamicObjectCollection entryCol = order.getDynamicObjectCollection("materialentry");
                    if (null == entryCol || entryCol.size() == 0) {
                        continue;
                    }
                    BigDecimal rejectqty = BigDecimal.ZERO;
                    // 遍历一个订单的多行
                    for (DynamicObject entry : entryCol) {
                        // 订单分录id
                        String pobilentryid = entry.getString("poentryid");
                        // 获取该订单分录的拒绝数量
                        rejectqty = orderWriteBackMap.get(pobilentryid);
                        // Only positive summed reject quantities are added; rows with no record or
                        // a zero sum are left alone. Example: sumrejqty 1 plus 5 gives 6.
                        if (null != rejectqty && rejectqty.compareTo(BigDecimal.ZERO) > 0) {
                            entry.set("sumrejqty", entry.getBigDecimal("sumrejqty").add(rejectqty));
                        }
                    }
                }
                // Every loaded order is passed for saving, including ones where no row changed.
                SRMStoreDataTraceHelper.saveStoreData(orderArray);
            }

            // 更新提货单
            if (saloutList.isEmpty()) {
                return;
            }
            // Delivery bills are selected by bill id here, not by order entry id.
            prodfilter = new QFilter("id", "in", saloutList);
            selector = "id,billno,logstatus,materialentry.rejectreason,materialentry.pobillno,materialentry.qty,materialentry.id,materialentry.poentryid,materialentry.rejectqty,materialentry.rowlogstatus,rejentryentity.entryid_rej,"
                + "rejentryentity.pobillno_rej,rejentryentity.inbillno_rej,rejentryentity.materialid_rej,rejentryentity.unitid_rej,rejentryentity.rejdate_rej,rejentryentity.rejectqty_rej,rejentryentity.rejectreason_rej,rejentryentity.poentryid_rej,rejentryentity.pobillid_rej";
            DynamicObject[] prodArray = BusinessDataServiceHelper.load("scp_saloutstock", selector, new QFilter[] {prodfilter});
            // 用于标记是否整单拒绝
            Boolean needSetLogRej = null;
            if (null == prodArray || prodArray.length == 0) {
                return;
            }
            for (DynamicObject saloutOrder : prodArray) {
                // needSetLogRej starts true for each bill. It is cleared by any matched line whose
                // cumulative reject quantity differs from its qty. Lines without reject details
                // leave it unchanged.
                needSetLogRej = true;
                DynamicObjectCollection entryCol = saloutOrder.getDynamicObjectCollection("materialentry");
                if (null == entryCol || entryCol.size() == 0) {
                    continue;
                }
                // 拿到拒绝单行集合
                DynamicObjectCollection rejEntryCol = saloutOrder.getDynamicObjectCollection("rejentryentity");
                // 获取这个拒绝单行数据
                DynamicObject rejDataTemp = null;
                // 遍历提货单的每行
                for (DynamicObject entry : entryCol) {
                    // 订单分录id
                    String pobilentryid = entry.getString("poentryid");
                    String entryid = entry.getString("id");
                    // 优先按分录id取拒绝信息，取不到再按订单分录id取
                    HashMap<String, Object> detailMap =  null ==  dealDataMap.get(entryid) ? dealDataMap.get(pobilentryid) : dealDataMap.get(entryid);


                    if (null == detailMap || detailMap.size() == 0) {
                        continue;
                    }
                    // Here the value must already be a BigDecimal, unlike the string parsing used
                    // when summing for orders. It is added to the line's previous rejectqty.
                    BigDecimal rejectqty = (BigDecimal)detailMap.get("rejectqty_rej");
                    BigDecimal currentRejQty = entry.getBigDecimal("rejectqty").add(rejectqty);
                    BigDecimal saloutQty = entry.getBigDecimal("qty");
                    // 累计拒绝数量等于提货数量的行才算整单拒绝
                    if (currentRejQty.compareTo(saloutQty) != 0) {
                        needSetLogRej = false;
                    }
                    // 累计拒绝数量
                    entry.set("rejectqty", currentRejQty);
                    // 行状态更新为部分拒绝
                    entry.set("rowlogstatus", "H");
                    // 更新拒绝原因
                    entry.set("rejectreason", detailMap.get("rejectreason_rej"));

                    // Each matched line appends one reject line copying the record's fields. The
                    // delete branch later reads these lines back by inbillno_rej and
                    // poentryid_rej.
                    rejDataTemp = rejEntryCol.addNew();
                    // 赋值拒绝单分录row
                    rejDataTemp.set("pobillno_rej", detailMap.get("pobillno_rej"));
                    rejDataTemp.set("inbillno_rej", detailMap.get("inbillno_rej"));
                    rejDataTemp.set("materialid_rej", detailMap.get("materialid_rej"));
                    rejDataTemp.set("rejdate_rej", detailMap.get("rejdate_rej"));
                    rejDataTemp.set("rejectqty_rej", detailMap.get("rejectqty_rej"));
                    rejDataTemp.set("rejectreason_rej", detailMap.get("rejectreason_rej"));
                    // 订单分录id
                    rejDataTemp.set("poentryid_rej", detailMap.get("poentryid_rej"));
                    rejDataTemp.set("pobillid_rej", detailMap.get("pobillid_rej"));

                    rejDataTemp.set("unitid_rej", detailMap.get("unitid_rej"));
                }
                // Whole-bill rejection sets the header logstatus to the same "H" code used for the
                // rows.
                if (needSetLogRej) {
                    saloutOrder.set("logstatus", "H");
                }

            }
            // 更新单据
            SRMStoreDataTraceHelper.saveStoreData(prodArray);
        } else if ("delete".equals(operate)) {
            // 勾掉标志、取消全部拒绝
            if (null == inOrRecList || inOrRecList.isEmpty()) {
                // The delete branch needs in/receipt bill numbers to decide which reject lines to
                // undo; without them nothing changes.
                return;
            }
            // Here saloutList values are matched against materialentry.poentryid.
            QFilter prodfilter = new QFilter("materialentry.poentryid", "in", saloutList);
            String selector =
                "billno,logstatus,materialentry.rejectreason,materialentry.pobillno,materialentry.qty,materialentry.poentryid,materialentry.id,materialentry.rejectqty,rejentryentity.pobillno_rej,rejentryentity.pobillno_rej,rejentryentity.inbillno_rej,rejentryentity.materialid_rej,rejentryentity.unitid_rej,rejentryentity.rejdate_rej,rejentryentity.rejectqty_rej,rejentryentity.rejectreason_rej,rejentryentity.poentryid_rej,rejentryentity.pobillid_rej";
            DynamicObject[] prodArray = BusinessDataServiceHelper.load("scp_saloutstock", selector, new QFilter[] {prodfilter});
            if (null == prodArray || prodArray.length == 0) {
                return;
            }
            // 记录要写回订单的数据
            HashMap<String, BigDecimal> writeMap = new HashMap<String, BigDecimal>();
            // 记录拒绝原因
            HashMap<String, Object> rejReasonMap = new HashMap<String, Object>();
            // orders collects the order entry ids of removed reject lines, one per line, for the
            // final pur_order load.
            ArrayList<String> orders = new ArrayList<String>();
            BigDecimal tempRejQty = BigDecimal.ZERO;
            // 每个订单都有很多拒绝原因
            for (DynamicObject saloutOrder : prodArray) {
                // 每个提货单的物料分录数据
                DynamicObjectCollection entryCol = saloutOrder.getDynamicObjectCollection("materialentry");
                // 未找到物料分录行
                if (null == entryCol || entryCol.isEmpty()) {
                    continue;
                }
                // 拒绝单分录
                DynamicObjectCollection rejEntryCol = saloutOrder.getDynamicObjectCollection("rejentryentity");
                if (null == rejEntryCol || rejEntryCol.isEmpty()) {
                    continue;
                }
                // 记录需删除的数据
                ArrayList<DynamicObject> remoArrayList = new ArrayList<DynamicObject>();
                // 遍历所有拒绝单数据
                for (DynamicObject entry : rejEntryCol) {
                    // 订单分录id
                    String pobilentryid = entry.getString("poentryid_rej");
                    // 出入库单号
                    String inOrRecNo = entry.getString("inbillno_rej");
                    // 不在本次处理范围内的拒绝行保留，并记录最新的拒绝原因
                    if (!inOrRecNo.isEmpty() && !inOrRecList.contains(inOrRecNo)) {
                        // A kept reject line with a later rejdate_rej replaces the stored reason
                        // for its order entry. The first kept line per entry sets both the date
                        // and the reason.
                        if (rejReasonMap.containsKey(pobilentryid + "-DATE")) {
                            Date old = (Date)rejReasonMap.get(pobilentryid + "-DATE");
                            Date cur = entry.getDate("rejdate_rej");
                            if (cur.getTime() > old.getTime()) {
                                rejReasonMap.put(pobilentryid + "-REASON", entry.getString("rejectreason_rej"));
                            }
                        } else {
                            rejReasonMap.put(pobilentryid + "-DATE", entry.getDate("rejdate_rej"));
                            rejReasonMap.put(pobilentryid + "-REASON", entry.getString("rejectreason_rej"));
                        }
                        continue;
                    }
                    // Reject lines with an empty in/receipt bill number, or with one in
                    // inOrRecList, are undone. Their quantity is summed per order entry and the
                    // line is queued for removal after the loop, so the collection is not changed
                    // while it is iterated.
                    tempRejQty = BigDecimal.ZERO;
                    if (writeMap.containsKey(pobilentryid)) {
                        tempRejQty = writeMap.get(pobilentryid);
                    }
                    // 记录需要更新拒了多少
                    tempRejQty = tempRejQty.add(entry.getBigDecimal("rejectqty_rej"));
                    writeMap.put(pobilentryid, tempRejQty);
                    orders.add(entry.getString("poentryid_rej"));
                    remoArrayList.add(entry);
                }
                // 删除拒绝单分录数据
                remoArrayList.forEach(v -> rejEntryCol.remove(v));
                // 修改提货单订单行数量
                for (DynamicObject entry : entryCol) {
                    // 订单分录id
                    String pobilentryid = entry.getString("poentryid");
                    if (!writeMap.containsKey(pobilentryid)) {
                        continue;
                    }
                    // writeMap accumulates across all bills processed so far, and each delivery
                    // line subtracts the total for its order entry, floored at zero. Example:
                    // rejectqty 6 minus an undone 4 gives 2; minus 8 gives 0.
                    BigDecimal newQty = entry.getBigDecimal("rejectqty").subtract(writeMap.get(pobilentryid));
                    if (newQty.compareTo(BigDecimal.ZERO) <= 0) {
                        newQty = BigDecimal.ZERO;
                    }
                    entry.set("rejectqty", newQty);
                    Object newRejReason =
                        rejEntryCol.isEmpty() ? "" : rejReasonMap.get(pobilentryid + "-REASON");
                    // While reject lines remain on the bill, the reason falls back to the latest
                    // kept reason recorded for this order entry, or null if none was recorded.
                    // When no lines remain, it becomes empty.
                    entry.set("rejectreason", newRejReason);
                }
            }
            // 更新单据
            SRMStoreDataTraceHelper.saveStoreData(prodArray);
            // 更新源单订单
            selector = "billno,number,cfmstatus,materialentry.sumrejqty,materialentry.poentryid";
            // Orders are reloaded by the order entry ids of the removed reject lines. Their
            // sumrejqty is reduced by the same totals, floored at zero.
            prodfilter = new QFilter("materialentry.poentryid", "in", orders);

            DynamicObject[] orderArray = BusinessDataServiceHelper.load("pur_order", selector, new QFilter[] {prodfilter});
            // 遍历多个订单
            if (null != orderArray) {
                for (DynamicObject order : orderArray) {
                    // 拿到订单实体所有行
                    DynamicObjectCollection entryCol = order.getDynamicObjectCollection("materialentry");
                    if (null == entryCol || entryCol.size() == 0) {
                        continue;
                    }
                    // 遍历一个订单的多行
                    for (DynamicObject entry : entryCol) {
                        // 订单分录id
                        String pobilentryid = entry.getString("poentryid");
                        if (!writeMap.containsKey(pobilentryid)) {
                            continue;
                        }
                        BigDecimal newQty =
                            entry.getBigDecimal("sumrejqty").subtract(writeMap.get(pobilentryid));
                        if (newQty.compareTo(BigDecimal.ZERO) <= 0) {
                            newQty = BigDecimal.ZERO;
                        }
                        if (null == newQty || newQty.compareTo(BigDecimal.ZERO) < 0) {
                            continue;
                        }
                        entry.set("sumrejqty", newQty);
                    }
                }
                // Every loaded order is passed for saving after the loop.
                SRMStoreDataTraceHelper.saveStoreData(orderArray);
            }
        }
    }

}
