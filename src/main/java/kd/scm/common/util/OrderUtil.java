/*
 * Works out logistics statuses for supply-cloud orders and their material rows, and copies the
 * results onto linked mall orders. Rows are judged by their cumulative out-stock, receipt,
 * in-stock and return quantities, or by accepted tax amounts when a row is amount-controlled. The
 * updateOrderCfmStatus overloads collect purchase-order row ids and run excuteOrderStatus, which
 * runs the amount pass excuteOrderStatusByAmount last. Both passes finish in setRowLogisticsStatus
 * and setLogisticsStatus, which rank in-stock above receipt above out-stock. updateMalOrderByOrder
 * then copies the new statuses and net quantities onto mal_order rows by source entry id and saves
 * them. The remaining methods load scp_order and pur_order data, write return and refund
 * quantities back to pur_order, fill purchase type and centralized settlement on incoming
 * documents, and delegate to SynOrderUtil.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.enums.PurOrderSrcTypeEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 对供应云订单的逻辑处理，更新、查询等操作。
 */
public class OrderUtil {
    /**
     * Shared logger; the status and mall-order methods log intermediate maps, rows and ids at info
     * level.
     */
    private static final Log log = LogFactory.getLog(OrderUtil.class);


    /**
     * Private constructor so the class is used only through its static methods.
     */
    private OrderUtil(){

    }

    /**
     *
     * 根据订单Id来更新订单的状态
     *
     * @param pks 订单主键数组
     * @param entityKey 实体标识
     */
    @Deprecated
	public static void updateOrderCfmStatusByPks(Object[] pks, String entityKey) {

        // Loads the orders with every field the status, VMI and mall-order steps read; an empty
        // result makes the next call return without doing anything.
        DynamicObject[] orders = getOrderInfo(pks, entityKey);
        updateOrderCfmStatusByOrders(orders);
    }

    /**
     *
     * 根据订单对象来更新订单的状态
     *
     * @param orders 订单对象集合
     */
    public static void updateOrderCfmStatusByOrders(DynamicObject[] orders) {
        // orders must be non-null; an empty array returns before any status change, save or push.
        if (orders.length == 0) {
            return;
        }

        // Sets row and header logistics statuses in memory and refreshes the linked mall orders;
        // it does not save these orders itself.
        updateOrderCfmStatus(orders);
        // Recomputes vmistockqty on every row before the save below, so the save persists it
        // together with the new statuses.
        updateVmiInstockQty(orders);
        // The single save for the status and VMI changes made by the two calls above.
        SRMStoreDataTraceHelper.saveStoreData(orders);
        // Runs after the save, so the confirmed push sees orders already stored with their new
        // statuses.
        AutoPushSalOutUtil.updateOrdersConfirmed(orders);
    }

    /**
     *
     * 根据订单更新商城订单
     *
     * @param orders
     */
    public static void updateMalOrderByOrder(DynamicObject[] orders) {
        // 单号-物流状态
        Map<String, String> logisticMap = new HashMap<>();
        // 单号-单据状态
        Map<String, String> statusMap = new HashMap<>();
        // srcentryid-累计收货数量
        Map<String, String> receiptQtyMap = new HashMap<>();
        // srcentryid-累计签收数量
        Map<String, String> suminstockqtyMap = new HashMap<>();
        // srcentryid-采购订单单号
        Map<Long, String> billNoMap = new HashMap<>();
        // srcentryid-订单数量
        Map<String, BigDecimal> orderQtyMap = new HashMap<>();
        // srcentryid-行物流状态
        Map<String, String> rowLogStatusMap = new HashMap<>();

        // Builds lookup maps keyed by bill number or by srcentryid, the mall-order row id recorded
        // on each purchase row; only self-built and JD sourced orders contribute, and other source
        // types leave the mall orders untouched.
        for (DynamicObject order : orders) {
            // 订单来源类型
            String srcType = order.getString("srctype");
            // 只处理京东、自建来源的订单
            if (null != srcType && (srcType.equalsIgnoreCase(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())
                    || srcType.equalsIgnoreCase(ProductSourceEnum.PRODUCTSOURCE_JD.getVal()))) {
                // Keyed by bill number; a later order with the same billno overwrites the earlier
                // one.
                logisticMap.put(order.getString("billno"), order.getString("logstatus"));
                statusMap.put(order.getString("billno"), order.getString("billstatus"));//单据状态
                DynamicObjectCollection entrys = order.getDynamicObjectCollection("materialentry");
                // Starts empty because some order entity types have no cfmstatus property; reading
                // it unconditionally would fail on those types.
                String cfmStatus = "";// 判断供应云单据是否含有确认状态字段
                if (order.containsProperty("cfmstatus")) {
                    cfmStatus = order.getString("cfmstatus");
                }
                for (DynamicObject entry : entrys) {
                    // Rows without a srcentryid have no mall-order row to update and are skipped.
                    String srcEntryId = entry.getString("srcentryid");
                    if (StringUtils.isNotEmpty(srcEntryId)) {
                        // Net received quantity, stored as text: sumreceiptqty 10 minus
                        // sumrecretqty 2 gives "8".
                        receiptQtyMap.put(srcEntryId, String.valueOf(entry.getBigDecimal("sumreceiptqty")
                                .subtract(entry.getBigDecimal("sumrecretqty"))));
                        // Net in-stock quantity, stored as text: suminstockqty 6 minus
                        // suminstockretqty 1 gives "5".
                        suminstockqtyMap.put(srcEntryId, String.valueOf(entry.getBigDecimal("suminstockqty")
                                .subtract(entry.getBigDecimal("suminstockretqty"))));
                        // The order quantity is used later only to test whether a mall row was
                        // collected here.
                        orderQtyMap.put(srcEntryId, entry.getBigDecimal("qty"));
                        // srcentryid must be numeric text, because Long.valueOf throws otherwise;
                        // the Long key matches entry.getLong("id") in the lookup below.
                        billNoMap.put(Long.valueOf(srcEntryId), order.getString("billno"));

                        String rowlogstatus = entry.getString("rowlogstatus");//行物流状态

                        // 没有行物流状态时，通过确认状态映射获取
                        if (StringUtils.isBlank(rowlogstatus)) {
                            // A blank row status falls back to the order's confirm status through
                            // stateMapping; if cfmstatus is blank too, no status is recorded and
                            // erplogstatus later becomes null.
                            if (StringUtils.isNotBlank(cfmStatus)) {
                                String newRowlogstatus = stateMapping(cfmStatus);
                                rowLogStatusMap.put(srcEntryId, newRowlogstatus);
                            }
                        } else {
                            // The row status set by the status passes is copied as it stands.
                            rowLogStatusMap.put(srcEntryId, entry.getString("rowlogstatus"));
                        }
                    }

                }
            }

        }
        // Logs the collected maps before the mall orders are loaded.
        log.info("@@@logisticMap:" + logisticMap + "@@@receiptQtyMap:" + receiptQtyMap + "@@@suminstockqtyMap:" + suminstockqtyMap);
        String selectFields = "id,entryentity.id,entryentity.erpbillnumber,entryentity.erplogstatus,entryentity.erpbillstatus,entryentity.sumreceiptqty,"
                + "entryentity.suminstockqty,entryentity.sumorderqty";
        // Loads mall orders whose entry ids match the collected srcentryid values; the field list
        // limits the load to the columns changed below.
        QFilter filter = new QFilter("entryentity.id", "in", billNoMap.keySet());
        DynamicObject[] dyos = BusinessDataServiceHelper.load("mal_order", selectFields, new QFilter[]{filter});
        // Nothing is saved when no mall order matched.
        if (null != dyos && dyos.length > 0) {
            for (DynamicObject bill : dyos) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    // Mall rows whose id was not collected above belong to other orders and are
                    // left unchanged.
                    BigDecimal entrySumorderQty = orderQtyMap.get(entry.getPkValue().toString());
                    if (entrySumorderQty == null) {
                        continue;
                    }
                    // The purchase order number leads to that order's bill status and logistics
                    // status through the bill-number maps.
                    String purOrderNo = billNoMap.get(entry.getLong("id"));
                    entry.set("erpbillnumber", purOrderNo);
                    entry.set("erpbillstatus", statusMap.get(purOrderNo));
                    //判断物流状态是否有值
                    String logisticMapValue = logisticMap.get(purOrderNo);
                    // HashMap.get gives null both for a missing bill and for a null logstatus; in
                    // either case only the bill number and bill status are copied.
                    if (logisticMapValue != null) {

                        // Copies the row status computed or mapped above, which may be null when
                        // no status was recorded.
                        entry.set("erplogstatus", rowLogStatusMap.get(entry.getPkValue().toString()));

                        // The quantities are written as the text values computed earlier; a row
                        // with a receipt entry always has an in-stock entry too, because both are
                        // put together.
                        if (null != receiptQtyMap.get(entry.getPkValue().toString())) {
                            entry.set("sumreceiptqty", receiptQtyMap.get(entry.getPkValue().toString()));
                            entry.set("suminstockqty", suminstockqtyMap.get(entry.getPkValue().toString()));
                        }
                    }

                }
            }
            // Saves all loaded mall orders, including those whose rows were skipped.
            SRMStoreDataTraceHelper.saveStoreData(dyos);
        }

    }

    /**
     * Maps a confirm status to a row logistics status: unconfirmed becomes being-confirmed,
     * confirmed becomes confirmed, rejected becomes rejected, and any other value gives an empty
     * string.
     */
    private static String stateMapping(String cfmStatus) {

        if (cfmStatus.isEmpty()) {
            return "";
        }

        String rowlogstatus = "";

        if (ConfirmStatusEnum.UNCONFIRM.getVal().equals(cfmStatus)) {
            rowlogstatus = LogisticsStatusEnum.BECONFIRMING.getVal();
        } else if (ConfirmStatusEnum.CONFIRM.getVal().equals(cfmStatus)) {
            rowlogstatus = LogisticsStatusEnum.CONFIRMED.getVal();

        } else if (ConfirmStatusEnum.REJECT.getVal().equals(cfmStatus)) {
            rowlogstatus = LogisticsStatusEnum.REJECT.getVal();
        }
        return rowlogstatus;
    }

    /**
     *
     * 更新订单状态。<br>
     * 按照登记货物的累计数量情况决定订单的物流状态
     *
     * @param orders 订单对象
     */
    @Deprecated
    public static void updateOrderCfmStatus(DynamicObject[] orders) {
        // Always asks for the mall-order update; the orders themselves are not saved here, so the
        // caller must save them.
        updateOrderCfmStatus(orders, true);
    }


    /**
     *
     * 更新订单物流状态<br>
     *
     * @param poEntryPks 订单行主键集合
     */
    @Deprecated
    public static void updateOrderCfmStatus(List<String> poEntryPks) {
        // The fields cover everything excuteOrderStatus, the amount pass and updateMalOrderByOrder
        // read, including cfmstatus for the confirmed fallback and srctype for the JD rule.
        String seltcor = "billno,billstatus,logstatus,srctype,cfmstatus,materialentry.qty,materialentry.srcentryid,materialentry.srcbillid,"
                + "materialentry.suminstockretqty,materialentry.sumrecretqty,materialentry.poentryid,materialentry.sumoutstockqty,"
                + "materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.sumrefundqty,materialentry.entrystatus,"
                + "materialentry.rowlogstatus,materialentry.linetype,materialentry.taxamount,materialentry.sumaccepttaxamount,"
                + "materialentry.sumapaccepttaxamount,materialentry.relateapaccepttaxamount";

        // Loads each pur_order that has at least one row in the list; that order's other rows are
        // recalculated too, through the non-matching branch of excuteOrderStatus.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", seltcor,
                new QFilter[]{new QFilter("materialentry.poentryid", "in", poEntryPks)});
        // Continues through the overload that passes inTrans false, so the loaded orders are
        // saved.
        updateOrderCfmStatus(orders, poEntryPks);
    }


    /**
     *
     * 更新订单物流状态<br>
     *
     * @param orders
     * @param poEntryPks
     */
    @Deprecated
    public static void updateOrderCfmStatus(DynamicObject[] orders, List<String> poEntryPks) {
        // inTrans false makes the next overload save the orders before it updates the mall orders.
        updateOrderCfmStatus(orders, poEntryPks, false);
    }

    /**
     *
     * 更新订单物流状态<br>
     *
     * @param orders 单据对象
     */
    @Deprecated
    public static void updateOrderCfmStatus(DynamicObject[] orders, boolean isUpdateMalOrder) {
        // Sized by order count only as a starting capacity; the list grows with the rows added.
        List<String> poEntryPks = new ArrayList<>(orders.length);
        for (DynamicObject order : orders) {
            DynamicObjectCollection orderDynamicObjectCollection = order.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : orderDynamicObjectCollection) {
                String poEntryId = row.getString("poentryid");
                // Rows with a null or empty poentryid are left out, so excuteOrderStatus handles
                // them in its non-matching branch.
                if (poEntryId != null && !poEntryId.isEmpty()) {
                    poEntryPks.add(poEntryId);
                }
            }
        }
        // Changes only the in-memory rows and headers.
        excuteOrderStatus(orders, poEntryPks);
        //重新更新商城订单上的状态
        if (isUpdateMalOrder) {
            // Runs after the statuses are set, so the mall orders receive the new row and header
            // values.
            updateMalOrderByOrder(orders);
        }
    }

    /**
     * 供应云不同款型订单状态统一控制
     */
    public static void updateOrderCfmStatus(DynamicObject[] orders, List<String> poEntryPks, Boolean inTrans) {
        // Both status passes change the in-memory objects only.
        excuteOrderStatus(orders, poEntryPks);
        // inTrans must be non-null because it is unboxed; when true, the orders are not saved here
        // and the caller must persist them.
        if (!inTrans) {
            SRMStoreDataTraceHelper.saveStoreData(orders);
        }
        //重新更新商城订单上的状态
        updateMalOrderByOrder(orders);
    }

    /**
     * 按服务费性质物料计算订单状态
     * @param orders
     * @param poEntryPks
     */
    private static void excuteOrderStatusByAmount(DynamicObject[] orders, List<String> poEntryPks) {
        // Second pass, run after the quantity pass; it sets row statuses for amount-controlled
        // rows and overwrites the header status only when every row is amount-controlled.
        for (int i = 0; i < orders.length; i++) {
            DynamicObject order = orders[i];
            DynamicObjectCollection entrys = order.getDynamicObjectCollection("materialentry");
            // The row type tells whether optional tax-amount properties exist, since not every
            // order entity defines them.
            DynamicObjectType entrysDynamicObjectType =  entrys.getDynamicObjectType();

            //订单中全部为按金额控制的行时，整个订单状态才按金额流转
            Boolean isAllAmountControlCriterion = true;
            // Order-level flags: true when any amount row is only partly out-stocked or partly
            // accepted; setAmountLogisticsStatus uses them to prevent an all status.
            boolean isPartOutStock = false;
            boolean isPartRecipt = false;

            for (DynamicObject row : entrys) {
                String poentryid = row.getString("poentryid");
                log.info("currenyentry={},{}",row,poentryid);

                boolean isRowPartOutStock = false;
                boolean isRowAllOutStock = false;
                boolean isRowPartRecipt = false;
                boolean isRowAllRecipt = false;

                // Quantity-controlled rows were already handled by excuteOrderStatus; one such row
                // keeps the header status from the quantity pass.
                boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(row);

                if(!amountLineTypeControlCriterion){

                    isAllAmountControlCriterion = false;
                    continue;
                }

                //明细税额
                BigDecimal taxAmount = CommonUtil.getBigDecimalPro(row.get("taxamount"));
                // Defaults to zero when the entity has no sumapaccepttaxamount, so the row counts
                // as not out-stocked.
                BigDecimal sumApacceptTaxAmount = BigDecimal.ZERO;
                if(entrysDynamicObjectType.getProperty("sumapaccepttaxamount")!=null) {
                    sumApacceptTaxAmount = CommonUtil.getBigDecimalPro(row.get("sumapaccepttaxamount"));
                }
                // Example with taxamount 100: accepted 40 is partial out-stock, 0 is neither, 100
                // or more is all out-stock. A negative value meets no branch and leaves both row
                // flags false.
                if (sumApacceptTaxAmount.compareTo(BigDecimal.ZERO) > 0 && sumApacceptTaxAmount.compareTo(taxAmount) < 0) {
                    isRowPartOutStock = true;
                    isRowAllOutStock = false;
                    isPartOutStock = true;
                } else if (sumApacceptTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                    isRowPartOutStock = false;
                    isRowAllOutStock = false;
                } else if (sumApacceptTaxAmount.compareTo(taxAmount) >= 0) {
                    isRowPartOutStock = false;
                    isRowAllOutStock = true;
                }

                //累计合格税额
                BigDecimal sumAcceptTaxAmount = BigDecimal.ZERO;
                // The same partial, none or all test as above, applied to the accepted tax amount
                // and driving the receipt flags.
                if(entrysDynamicObjectType.getProperty("sumaccepttaxamount")!=null) {
                    sumAcceptTaxAmount = CommonUtil.getBigDecimalPro(row.get("sumaccepttaxamount"));
                }
                // Example with taxamount 100: accepted 30 marks the row, and the order, as partly
                // received; 100 marks the row as fully received.
                if (sumAcceptTaxAmount.compareTo(BigDecimal.ZERO) > 0 && sumAcceptTaxAmount.compareTo(taxAmount) < 0) {
                    isRowPartRecipt = true;
                    isRowAllRecipt = false;
                    isPartRecipt = true;
                } else if (sumAcceptTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                    isRowPartRecipt = false;
                    isRowAllRecipt = false;
                } else if (sumAcceptTaxAmount.compareTo(taxAmount) >= 0) {
                    isRowPartRecipt = false;
                    isRowAllRecipt = true;
                }

                //设置订单行状态
                setRowLogisticsStatus(isRowPartOutStock, isRowAllOutStock, isRowPartRecipt, isRowAllRecipt, false, false, orders[i], row);
            }

            //全部为按金额控制的行时，按金额汇总设置订单状态
            if(isAllAmountControlCriterion){
                // The row loop above has finished, so the flags already reflect every amount row
                // in this order.
                setAmountLogisticsStatus(order, isPartOutStock, isPartRecipt);
            }
        }
    }

    /**
     * Sets the header status of an all-amount order from totals over its amount-controlled rows.
     * The partial flags passed in come from the row checks and veto an all status even when the
     * totals cover the tax amount.
     */
    private static void setAmountLogisticsStatus(DynamicObject order, boolean isPartOutStock, boolean isPartRecipt) {

        boolean isAllOutStock = false;
        boolean isAllRecipt = false;
        BigDecimal sumApacceptTaxAmount;
        BigDecimal sumAcceptTaxAmount;

        DynamicObjectCollection entrys = order.getDynamicObjectCollection("materialentry");
        DynamicObjectType entrysDynamicObjectType =  entrys.getDynamicObjectType();

        //按金额汇总
        BigDecimal total_taxAmount = BigDecimal.ZERO;
        // Running sums of the accepted amounts; a missing property adds nothing.
        BigDecimal total_sumApacceptTaxAmount = BigDecimal.ZERO;
        BigDecimal total_sumAcceptTaxAmount = BigDecimal.ZERO;

        // Quantity-controlled rows are skipped, though the caller only reaches this method when
        // the order has none.
        for (DynamicObject row : entrys) {
            boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(row);

            if(!amountLineTypeControlCriterion){
                continue;
            }
            // taxamount is summed only when the entity defines it; otherwise the total stays zero
            // and any positive accepted total counts as covering it.
            if(entrysDynamicObjectType.getProperty("taxamount")!=null) {
                total_taxAmount = total_taxAmount.add(row.getBigDecimal("taxamount"));
            }

            if(entrysDynamicObjectType.getProperty("sumapaccepttaxamount")!=null) {
                sumApacceptTaxAmount = CommonUtil.getBigDecimalPro(row.get("sumapaccepttaxamount"));
                total_sumApacceptTaxAmount = total_sumApacceptTaxAmount.add(sumApacceptTaxAmount);
            }
            //累计合格税额
            if(entrysDynamicObjectType.getProperty("sumaccepttaxamount")!=null) {
                sumAcceptTaxAmount = CommonUtil.getBigDecimalPro(row.get("sumaccepttaxamount"));
                total_sumAcceptTaxAmount = total_sumAcceptTaxAmount.add(sumAcceptTaxAmount);
            }
        }
        // Example: rows with taxamount 100 and 200, fully accepted at 100 and 200, with no partial
        // row, give 300 <= 300 and so all out-stock. If one row had only 50 of 100, the partial
        // flag passed in makes the result partial.
        if (total_sumApacceptTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
            isAllOutStock = false;
            isPartOutStock = false;
        } else if (!isPartOutStock && total_taxAmount.compareTo(total_sumApacceptTaxAmount) <= 0) {
            isAllOutStock = true;
            isPartOutStock = false;
        } else  {
            isAllOutStock = false;
            isPartOutStock = true;
        }
        // The same three-way rule for receipt, using the accepted tax totals.
        if (total_sumAcceptTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
            isAllRecipt = false;
            isPartRecipt = false;
        } else if (!isPartRecipt && total_taxAmount.compareTo(total_sumAcceptTaxAmount) <= 0) {
            isAllRecipt = true;
            isPartRecipt = false;
        } else  {
            isAllRecipt = false;
            isPartRecipt = true;
        }

        // The in-stock flags are always false for amount orders, so the result can only be a
        // receipt, out-stock, confirmed or empty status.
        setLogisticsStatus(isPartOutStock, isAllOutStock, isPartRecipt, isAllRecipt, false, false, order);
        }


    /**
     * 按物料数量计算订单状态
     * @param orders
     * @param poEntryPks
     */
    private static void excuteOrderStatus(DynamicObject[] orders, List<String> poEntryPks) {
        //循环采购订单,根据物料的累计状态,计算采购的物流状态

        for (int i = 0; i < orders.length; i++) {


            //累计不同物流状态
            BigDecimal realtotal_sumInstockQty = BigDecimal.ZERO;
            // First loop totals raw quantities over every quantity-controlled row; these real
            // totals decide the header's partial or all status after the second loop.
            BigDecimal realtotal_sumReciptQty = BigDecimal.ZERO;
            BigDecimal realtotal_sumOutStockQty = BigDecimal.ZERO;
            BigDecimal realtotal_sumReFundQty = BigDecimal.ZERO;
            BigDecimal realtotal_qty = BigDecimal.ZERO;

            DynamicObjectCollection entrys = orders[i].getDynamicObjectCollection("materialentry");
            DynamicObjectType entrysDynamicObjectType =  entrys.getDynamicObjectType();
            // Amount-controlled rows are left to the amount pass and add nothing to these totals.
            for (DynamicObject row : entrys) {

                boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(row);
                if(amountLineTypeControlCriterion){
                    continue;
                }

                // qty, suminstockqty, sumreceiptqty and sumoutstockqty are read without a property
                // check, so the entity must define them; sumrefundqty is optional.
                realtotal_qty = realtotal_qty.add(row.getBigDecimal("qty"));
                realtotal_sumInstockQty = realtotal_sumInstockQty.add(row.getBigDecimal("suminstockqty"));
                realtotal_sumReciptQty = realtotal_sumReciptQty.add(row.getBigDecimal("sumreceiptqty"));
                realtotal_sumOutStockQty = realtotal_sumOutStockQty.add(row.getBigDecimal("sumoutstockqty"));
                if(entrysDynamicObjectType.getProperty("sumrefundqty")!=null) {
                    realtotal_sumReFundQty = realtotal_sumReFundQty.add(row.getBigDecimal("sumrefundqty"));
                }
            }

            // Header flags updated row by row in the second loop and then adjusted by the final
            // checks below.
            boolean isPartOutStock = false;
            boolean isAllOutStock = false;
            boolean isPartRecipt = false;
            boolean isAllRecipt = false;
            boolean isPartInstock = false;
            boolean isAllInstock = false;

            //累计不同物流状态
            BigDecimal total_sumInstockQty = BigDecimal.ZERO;
            // Second set of totals; the in-stock and receipt totals use return-adjusted row
            // quantities, and only their zero or non-zero value is tested below.
            BigDecimal total_sumReciptQty = BigDecimal.ZERO;
            BigDecimal total_sumOutStockQty = BigDecimal.ZERO;
            BigDecimal total_sumReFundQty = BigDecimal.ZERO;
            BigDecimal total_qty = BigDecimal.ZERO;

            // Second loop sets each row's status and feeds the header flags.
            for (DynamicObject entry : entrys) {
                String poentryid = entry.getString("poentryid");

                boolean isRowPartOutStock = false;
                boolean isRowAllOutStock = false;
                boolean isRowPartRecipt = false;
                boolean isRowAllRecipt = false;
                boolean isRowPartInstock = false;
                boolean isRowAllInstock = false;

                // Amount rows get their row status only from excuteOrderStatusByAmount.
                boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(entry);
                if(amountLineTypeControlCriterion){
                    continue;
                }

                // poentryid must be non-null because isEmpty is called on it. Rows in poEntryPks
                // take the detailed branch, which checks optional properties and tracks header
                // flags across rows; other rows take the simpler branch below.
                if (!poentryid.isEmpty() && poEntryPks.contains(poentryid)) {

                    log.info("currenyentry" + entry + poentryid);

                    // Missing optional quantities default to zero so the comparisons below still
                    // hold.
                    BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("qty"));
                    BigDecimal sumInstockQty = BigDecimal.ZERO;
                    if(entrysDynamicObjectType.getProperty("suminstockqty")!=null) {
                        sumInstockQty = CommonUtil.getBigDecimalPro(entry.get("suminstockqty"));
                    }

                    BigDecimal sumReciptQty = BigDecimal.ZERO;
                    if(entrysDynamicObjectType.getProperty("sumreceiptqty")!=null) {
                        sumReciptQty = CommonUtil.getBigDecimalPro(entry.get("sumreceiptqty"));
                    }
                    BigDecimal sumOutStockQty = BigDecimal.ZERO;
                    if(entrysDynamicObjectType.getProperty("sumoutstockqty")!=null) {
                        sumOutStockQty = CommonUtil.getBigDecimalPro(entry.get("sumoutstockqty"));
                    }

                    BigDecimal sumReFundQty = BigDecimal.ZERO;
                    if(entrysDynamicObjectType.getProperty("sumrefundqty")!=null) {
                         sumReFundQty = CommonUtil.getBigDecimalPro(entry.get("sumrefundqty"));
                    }
                    BigDecimal sumrecretqty = BigDecimal.ZERO;
                    if(entrysDynamicObjectType.getProperty("sumrecretqty")!=null) {
                         sumrecretqty = CommonUtil.getBigDecimalPro(entry.get("sumrecretqty")); //累计已退货数量
                    }

                    BigDecimal suminstockretqty = BigDecimal.ZERO;
                    if(entrysDynamicObjectType.getProperty("suminstockretqty")!=null) {
                         suminstockretqty = CommonUtil.getBigDecimalPro(entry.get("suminstockretqty")); //累计发货取消数量
                    }

                    // total_qty is only accumulated in this branch and is not read by the final
                    // checks.
                    total_qty = total_qty.add(qty);

                    BigDecimal inStockStatusQty = BigDecimal.ZERO;
                    //累积发货数量
                    if (suminstockretqty.compareTo(BigDecimal.ZERO) > 0 && sumReFundQty.compareTo(BigDecimal.ZERO) > 0) {
                        // Only when both a shipment cancel and a refund exist is the in-stock
                        // quantity reduced, by refund minus received returns. Example:
                        // suminstockqty 6, sumrefundqty 3, sumrecretqty 2 gives 6 - (3 - 2) = 5.
                        inStockStatusQty = sumInstockQty.subtract(sumReFundQty.abs().subtract(sumrecretqty.abs()));
                    } else {
                        //累计已购未到
                        inStockStatusQty = sumInstockQty;
                    }

                    // Adds the adjusted value, so the zero test below reflects quantities after
                    // returns.
                    total_sumInstockQty = total_sumInstockQty.add(inStockStatusQty);

                    //累计已购未到状态,已确认已出库，除去已退数量和发货取消数量
                    if (inStockStatusQty.compareTo(BigDecimal.ZERO) > 0 && inStockStatusQty.compareTo(qty) < 0) {
                        isRowPartInstock = true;
                        isRowAllInstock = false;
                    } else if (inStockStatusQty.compareTo(BigDecimal.ZERO) == 0) {
                        isRowPartInstock = false;
                        isRowAllInstock = false;
                    } else if (inStockStatusQty.compareTo(qty) >= 0) {
                        isRowPartInstock = false;
                        isRowAllInstock = true;
                    }

                    // A running header state: an order already all in-stock becomes partial when a
                    // later row has nothing in stock.
                    if (isAllInstock && inStockStatusQty.compareTo(BigDecimal.ZERO) == 0) {
                        isPartInstock = true;
                        isAllInstock = false;
                    } else if (inStockStatusQty.compareTo(BigDecimal.ZERO) != 0 && !isPartInstock) {
                        // Among rows with stock, a row short of its qty makes the order partial,
                        // and a covered row makes it all only while no earlier row made it
                        // partial. Example: qty 10 with 5 in stock sets partial, which later rows
                        // cannot undo.
                        if (qty.compareTo(inStockStatusQty) > 0) {
                            isPartInstock = true;
                            isAllInstock = false;
                        } else if (!isPartInstock && qty.compareTo(inStockStatusQty) <= 0) {
                            isPartInstock = false;
                            isAllInstock = true;
                        }

                    }

                    //累计收货数量
                    BigDecimal receiptStatusQty = BigDecimal.ZERO;
                    //累积签收数量
                    if (sumrecretqty.compareTo(BigDecimal.ZERO) > 0 && sumReFundQty.compareTo(BigDecimal.ZERO) > 0) {
                        // Mirrors the in-stock rule with the roles swapped: when both received
                        // returns and refunds exist, receipt drops by refund minus shipment
                        // cancel. Example: sumreceiptqty 8, refund 3, cancel 1 gives 8 - 2 = 6.
                        receiptStatusQty = sumReciptQty.subtract(sumReFundQty.abs().subtract(suminstockretqty.abs()));
                    } else {
                        receiptStatusQty = sumReciptQty;
                    }

                    // Receipt total for the zero test below; the row flags then compare the
                    // adjusted quantity with qty.
                    total_sumReciptQty = total_sumReciptQty.add(receiptStatusQty);
                    if (receiptStatusQty.compareTo(BigDecimal.ZERO) > 0 && receiptStatusQty.compareTo(qty) < 0) {
                        isRowPartRecipt = true;
                        isRowAllRecipt = false;
                    } else if (receiptStatusQty.compareTo(BigDecimal.ZERO) == 0) {
                        isRowPartRecipt = false;
                        isRowAllRecipt = false;
                    } else if (receiptStatusQty.compareTo(qty) >= 0) {
                        isRowPartRecipt = false;
                        isRowAllRecipt = true;
                    }

                    // Same running header rule as for in-stock, applied to receipt.
                    if (isAllRecipt && receiptStatusQty.compareTo(BigDecimal.ZERO) == 0) {
                        isPartRecipt = true;
                        isAllRecipt = false;

                    } else if (!isPartRecipt && receiptStatusQty.compareTo(BigDecimal.ZERO) != 0) {
                        if (qty.compareTo(receiptStatusQty) > 0) {
                            isPartRecipt = true;
                            isAllRecipt = false;
                        } else if (!isPartRecipt && qty.compareTo(receiptStatusQty) <= 0) {
                            isAllRecipt = true;
                            isPartRecipt = false;
                        }
                    }

                    //累计已出库
                    total_sumOutStockQty = total_sumOutStockQty.add(sumOutStockQty);
                    // Out-stock uses the raw sumoutstockqty without return adjustment.
                    if (sumOutStockQty.compareTo(BigDecimal.ZERO) > 0 && sumOutStockQty.compareTo(qty) < 0) {
                        isRowPartOutStock = true;
                        isRowAllOutStock = false;
                    } else if (sumOutStockQty.compareTo(BigDecimal.ZERO) == 0) {
                        isRowPartOutStock = false;
                        isRowAllOutStock = false;
                    } else if (sumOutStockQty.compareTo(qty) >= 0) {
                        isRowPartOutStock = false;
                        isRowAllOutStock = true;

                    }

                    // Same running header rule, applied to out-stock.
                    if (isAllOutStock && sumOutStockQty.compareTo(BigDecimal.ZERO) == 0) {
                        isPartOutStock = true;
                        isAllOutStock = false;
                    } else if (sumOutStockQty.compareTo(BigDecimal.ZERO) != 0 && !isPartOutStock) {
                        if (qty.compareTo(sumOutStockQty) > 0) {
                            isPartOutStock = true;
                            isAllOutStock = false;
                        } else if (!isPartOutStock && qty.compareTo(sumOutStockQty) <= 0) {
                            isAllOutStock = true;
                            isPartOutStock = false;
                        }
                    }

                } else {
                    // Non-matching rows read every quantity without a property check, so
                    // suminstockqty, sumreceiptqty and sumoutstockqty must exist on the entity.
                    BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("qty"));
                    //累计已购未到
                    BigDecimal sumInstockQty = CommonUtil.getBigDecimalPro(entry.get("suminstockqty"));
                    //累计收货数量
                    BigDecimal sumReciptQty = CommonUtil.getBigDecimalPro(entry.get("sumreceiptqty"));
                    //累计已出库
                    BigDecimal sumOutStockQty = CommonUtil.getBigDecimalPro(entry.get("sumoutstockqty"));

                    // total_sumReFundQty is accumulated only for these rows and is not read by the
                    // final checks.
                    total_sumOutStockQty = total_sumOutStockQty.add(sumOutStockQty);
                    if (entrysDynamicObjectType.getProperty("sumrefundqty") != null) {
                        total_sumReFundQty = total_sumReFundQty.add(CommonUtil.getBigDecimalPro(entry.get("sumrefundqty")));
                    }

                    BigDecimal sumReFundQty = BigDecimal.ZERO;
                    if(entrysDynamicObjectType.getProperty("sumrefundqty")!=null) {
                         sumReFundQty = CommonUtil.getBigDecimalPro(entry.get("sumrefundqty"));
                    }
                    BigDecimal sumrecretqty = BigDecimal.ZERO;
                    if(entrysDynamicObjectType.getProperty("sumrecretqty")!=null) {
                         sumrecretqty = CommonUtil.getBigDecimalPro(entry.get("sumrecretqty")); //累计已退货数量
                    }

                    BigDecimal suminstockretqty = BigDecimal.ZERO;
                    if(entrysDynamicObjectType.getProperty("suminstockretqty")!=null) {
                         suminstockretqty = CommonUtil.getBigDecimalPro(entry.get("suminstockretqty")); //累计发货取消数量
                    }

                    BigDecimal inStockStatusQty = BigDecimal.ZERO;
                    //累积发货数量
                    if (suminstockretqty.compareTo(BigDecimal.ZERO) > 0 && sumReFundQty.compareTo(BigDecimal.ZERO) > 0) {

                        // Same return adjustment as in the matching branch.
                        inStockStatusQty = sumInstockQty.subtract(sumReFundQty.abs().subtract(sumrecretqty.abs()));
                    } else {
                        //累计已购未到
                        inStockStatusQty = sumInstockQty;
                    }

                    total_sumInstockQty = total_sumInstockQty.add(inStockStatusQty);

                    //累计已购未到状态,已确认已出库，除去已退数量和发货取消数量
                    if (inStockStatusQty.compareTo(BigDecimal.ZERO) > 0 && inStockStatusQty.compareTo(qty) < 0) {
                        isRowPartInstock = true;
                        isRowAllInstock = false;

                        // Here a partial row sets the order's partial flag directly, but a fully
                        // covered row never sets an all flag; the final checks decide that.
                        isPartInstock = true;

                    } else if (inStockStatusQty.compareTo(BigDecimal.ZERO) == 0) {
                        isRowPartInstock = false;
                        isRowAllInstock = false;
                    } else if (inStockStatusQty.compareTo(qty) >= 0) {
                        isRowPartInstock = false;
                        isRowAllInstock = true;
                    }

                    //累计收货数量
                    BigDecimal receiptStatusQty = BigDecimal.ZERO;
                    //累积签收数量
                    if (sumrecretqty.compareTo(BigDecimal.ZERO) > 0 && sumReFundQty.compareTo(BigDecimal.ZERO) > 0) {
                        // Same receipt adjustment as in the matching branch.
                        receiptStatusQty = sumReciptQty.subtract(sumReFundQty.abs().subtract(suminstockretqty.abs()));
                    } else {
                        receiptStatusQty = sumReciptQty;
                    }
                    total_sumReciptQty = total_sumReciptQty.add(receiptStatusQty);
                    if (receiptStatusQty.compareTo(BigDecimal.ZERO) > 0 && receiptStatusQty.compareTo(qty) < 0) {
                        isRowPartRecipt = true;
                        isRowAllRecipt = false;
                        // As with in-stock, only partial receipt is pushed to the header here.
                        isPartRecipt = true;
                    } else if (receiptStatusQty.compareTo(BigDecimal.ZERO) == 0) {
                        isRowPartRecipt = false;
                        isRowAllRecipt = false;
                    } else if (receiptStatusQty.compareTo(qty) >= 0) {
                        isRowPartRecipt = false;
                        isRowAllRecipt = true;
                    }

                    //累计已出库
                    if (sumOutStockQty.compareTo(BigDecimal.ZERO) > 0 && sumOutStockQty.compareTo(qty) < 0) {
                        isRowPartOutStock = true;
                        isRowAllOutStock = false;
                        // As with in-stock, only partial out-stock is pushed to the header here.
                        isPartOutStock = true;
                    } else if (sumOutStockQty.compareTo(BigDecimal.ZERO) == 0) {
                        isRowPartOutStock = false;
                        isRowAllOutStock = false;
                    } else if (sumOutStockQty.compareTo(qty) >= 0) {
                        isRowPartOutStock = false;
                        isRowAllOutStock = true;
                    }
                }
                //设置订单行状态
                setRowLogisticsStatus(isRowPartOutStock, isRowAllOutStock, isRowPartRecipt, isRowAllRecipt, isRowPartInstock, isRowAllInstock, orders[i], entry);
            }

            // Final header rule per kind: a zero total means none, real qty above the real total
            // means partial, and otherwise all, unless a row already set partial, in which case
            // partial stays. Example: rows qty 5 and 5 with out-stock 5 and 0 give 10 > 5, so
            // partial out-stock.
            if (total_sumOutStockQty.compareTo(BigDecimal.ZERO) == 0) {

                isAllOutStock = false;
                isPartOutStock = false;

            } else if (realtotal_qty.compareTo(realtotal_sumOutStockQty) > 0) {
                isAllOutStock = false;
                isPartOutStock = true;
            } else if (!isPartOutStock && realtotal_qty.compareTo(realtotal_sumOutStockQty) <= 0) {
                isAllOutStock = true;
            }

            // Receipt uses the adjusted total for the zero test but the raw real total for the
            // partial or all comparison.
            if (total_sumReciptQty.compareTo(BigDecimal.ZERO) == 0) {

                isAllRecipt = false;
                isPartRecipt = false;

            } else if (realtotal_qty.compareTo(realtotal_sumReciptQty) > 0) {
                isPartRecipt = true;
                isAllRecipt = false;
            } else if (!isPartRecipt && realtotal_qty.compareTo(realtotal_sumReciptQty) <= 0) {
                isAllRecipt = true;
            }

            // In-stock uses the same mix of adjusted and raw totals as receipt.
            if (total_sumInstockQty.compareTo(BigDecimal.ZERO) == 0) {

                isPartInstock = false;
                isAllInstock = false;

            } else if (realtotal_qty.compareTo(realtotal_sumInstockQty) > 0) {
                isPartInstock = true;
                isAllInstock = false;
            } else if (!isPartInstock && realtotal_qty.compareTo(realtotal_sumInstockQty) <= 0) {
                isAllInstock = true;
            }

            // An order made only of amount rows gets a confirmed or empty header here; the amount
            // pass that runs next replaces it.
            setLogisticsStatus(isPartOutStock, isAllOutStock, isPartRecipt, isAllRecipt, isPartInstock, isAllInstock, orders[i]);
        }

        //按金额控制的行,按金额计算订单状态
        excuteOrderStatusByAmount(orders, poEntryPks);
    }

    /**
     * 查询供应云订单
     * @param pks
     * @param entityKey
     * @return
     */
    @Deprecated
    public static DynamicObject[] getOrderInfo(Object[] pks, String entityKey) {
        // Builds the condition map ORMUtil.load takes: field id with operator "in" over pks.
        Map<String, Map<String, Object>> param = new HashMap<>(1);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", pks);
        param.put("id", idMap);
        StringBuilder selectSb = new StringBuilder();
        // Includes materialentry.id, vmistockqty and the tax-amount fields, so the loaded orders
        // can go through the status, VMI and mall-order steps without reloading.
        selectSb.append("id,billno,cfmstatus,billstatus,logstatus,org,srctype")
                .append(",materialentry.pobillid,materialentry.poentryid,materialentry.srcbillid")
                .append(",materialentry.id,materialentry.qty,materialentry.sumreceiveqty,materialentry.sumoutstockqty")
                .append(",materialentry.suminstockretqty,materialentry.sumrecretqty,materialentry.sumreceiptqty,")
                .append("materialentry.suminstockqty,materialentry.vmistockqty,materialentry.srcentryid,materialentry.entrystatus,materialentry.rowlogstatus")
				.append(",materialentry.sumrefundqty")
                .append(",materialentry.linetype,materialentry.taxamount,materialentry.sumaccepttaxamount,materialentry.sumapaccepttaxamount,materialentry.relateapaccepttaxamount");
        // entityKey selects which order entity is read; pks are matched against its id.
        return ORMUtil.load(entityKey, selectSb.toString(), param);
    }

    /**
     * 通过采购订单id获取采购订单
     *
     * @param poBillIdSet 采购订单id
     * @return
     */
    public static DynamicObject[] getOrdersByPoBillIdS(String filed, Set<String> poBillIdSet) {
        // filed is the select-field list passed straight to the load; orders match when any row's
        // pobillid is in the set.
        return BusinessDataServiceHelper.load("scp_order", filed,
                new QFilter[]{new QFilter("materialentry.pobillid", "in", poBillIdSet)});
    }

    /**
     * 通过采购订单行ID获取订单
     *
     * @param poEntryIdSet 采购订单行id
     * @return
     */
    public static DynamicObject[] getOrdersByPoEntryIdS(String filed, Set<String> poEntryIdSet) {
        // Same as the method above, but matched by poentryid on any row.
        return BusinessDataServiceHelper.load("scp_order", filed,
                new QFilter[]{new QFilter("materialentry.poentryid", "in", poEntryIdSet)});
    }

    /**
     * 根据寻源订单返回一个Map
     *
     * @param objs 寻源订单
     * @return
     */
    public static Map<String, String> getPKValueStr(DynamicObject[] objs) {
        // Maps each order's source purchase bill id, taken from its first row, to the header
        // logstatus.
        Map<String, String> pobillidMap = new HashMap<>();
        for (DynamicObject dynamicObject : objs) {
            DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("materialentry");
            // Orders without rows are skipped; pobillid and logstatus must be non-null because
            // toString is called on them, and a later order with the same bill id overwrites an
            // earlier one.
            if (dynamicObjects.size() > 0) {
                pobillidMap.put(dynamicObjects.get(0).get("pobillid").toString(), dynamicObject.get("logstatus").toString());
            }
        }
        return pobillidMap;
    }

    /**
     * 取得订单id
     *
     * @param dynamicObjects 订单
     * @return
     */
    public static Set<String> getPkValueSet(DynamicObject[] dynamicObjects, boolean isAllrecipt) {
        // With isAllrecipt true, collects source bill ids of orders fully out-stocked; with false,
        // those only partly out-stocked. Any other status is ignored.
        Set<String> orderIdSet = new HashSet<>();
        DynamicObjectCollection entrys = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String logStatus = dynamicObject.getString("logstatus");

            entrys = dynamicObject.getDynamicObjectCollection("materialentry");
            // Every order must have at least one row, because the bill id is taken from the first
            // row and trimmed.
            String poBillId = entrys.get(0).getString("pobillid").trim();//订单来源单据ID
            // 包含状态为全部发货
            if (LogisticsStatusEnum.ALLOUTSTOCK.getVal().equals(logStatus)) {
                // A fully out-stocked order is collected only in the true mode.
                if (isAllrecipt) {
                    // 整单收货
                    orderIdSet.add(poBillId);
                }

            } else {
                // In the false mode only partial out-stock qualifies; for example a received order
                // is left out.
                if (!isAllrecipt) {
                    if (LogisticsStatusEnum.PARTOUTSTOCK.getVal().equals(logStatus)) {
                        orderIdSet.add(poBillId);
                    }
                }

            }
        }
        return orderIdSet;
    }

    /**
     * 根据单据更新订单状态
     *
     * @param billObj
     * @param entry
     */
    public static void updateCfmStatusByEntry(DynamicObject billObj, DynamicObject entry) {
        // Runs the full deprecated path for one bill, including the mall-order update; the entry
        // argument is not read.
        updateOrderCfmStatus(new DynamicObject[]{billObj});
    }

    /*
     * 根据物流状态 回写单据的物流状态
     */
    private static boolean setLogisticsStatus(boolean isPartOutStock, boolean isAllOutStock, boolean isPartRecipt,
                                              boolean isAllRecipt, boolean isPartInstock, boolean isAllInstock, DynamicObject billObj) {

        // The returned flag is false on every path.
        boolean isContinue = false;

        // First match wins: all in-stock, partial in-stock, all receipt, partial receipt, all
        // out-stock, partial out-stock, then confirmed from cfmstatus, else empty. cfmstatus must
        // be non-null when every flag is false.
        if (isAllInstock) {
            // 全部入库
            billObj.set("logstatus", LogisticsStatusEnum.ALLINSTOCK.getVal());
        } else if (isPartInstock) {
            // 部分入库
            billObj.set("logstatus", LogisticsStatusEnum.PARTINSTOCK.getVal());

        } else if (isAllRecipt) {
            // 全部收货
            billObj.set("logstatus", LogisticsStatusEnum.ALLRECIPT.getVal());

        } else if (isPartRecipt) {
            // 部分收货
            billObj.set("logstatus", LogisticsStatusEnum.PARTRECIPT.getVal());

        } else if (isAllOutStock) {
            // 全部出库
            billObj.set("logstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());

        } else if (isPartOutStock) {
            // 部分出库
            billObj.set("logstatus", LogisticsStatusEnum.PARTOUTSTOCK.getVal());

        } else if (billObj.getString("cfmstatus").equals(ConfirmStatusEnum.CONFIRM.getVal())) {
            // 已确认
            billObj.set("logstatus", LogisticsStatusEnum.CONFIRM.getVal());
        } else {
            // 置空
            billObj.set("logstatus", "");
        }

        // The status is written to billObj only; saving is up to the caller.
        return isContinue;
    }

    /**
     * 根据寻源订单行状态 回写采购订单行状态字段
     */
    private static boolean setRowLogisticsStatus(boolean isPartOutStock, boolean isAllOutStock, boolean isPartRecipt,
                                                 boolean isAllRecipt, boolean isPartInstock, boolean isAllInstock, DynamicObject bill, DynamicObject row) {

        // Same ranking as setLogisticsStatus, written to the row's rowlogstatus; bill supplies
        // cfmstatus and srctype for the fallback.
        boolean isContinue = false;
        // Example: a row that is fully out-stocked and partly received gets partial receipt,
        // because receipt ranks above out-stock.
        if (isAllInstock) {

            // 全部入库
            row.set("rowlogstatus", LogisticsStatusEnum.ALLINSTOCK.getVal());
        } else if (isPartInstock) {
            // 部分入库
            row.set("rowlogstatus", LogisticsStatusEnum.PARTINSTOCK.getVal());
        } else if (isAllRecipt) {
            // 全部收货
            row.set("rowlogstatus", LogisticsStatusEnum.ALLRECIPT.getVal());
        } else if (isPartRecipt) {
            // 部分收货
            row.set("rowlogstatus", LogisticsStatusEnum.PARTRECIPT.getVal());
        } else if (isAllOutStock) {
            // 全部出库
            row.set("rowlogstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());
        } else if (isPartOutStock) {
            // 部分出库
            row.set("rowlogstatus", LogisticsStatusEnum.PARTOUTSTOCK.getVal());

        } else if (bill.getString("cfmstatus").equals(ConfirmStatusEnum.CONFIRM.getVal())) {
            // 已确认
            row.set("rowlogstatus", LogisticsStatusEnum.CONFIRM.getVal());
			// 京东订单行状态保持全部出库
            if (PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_JD.getVal().equalsIgnoreCase(bill.getString("srctype"))) {
                // JD-sourced rows with no progress but a confirmed order are shown as all
                // out-stock instead of confirmed.
                row.set("rowlogstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());
            }
        } else {
            // 置空
            row.set("rowlogstatus", "");
        }

        // Always false.
        return isContinue;

    }

    /**
     * 根据采购订单行ID查询采购订单信息
     *
     * @param poEntryIdList 采购订单行ID
     * @return 采购订单行记录
     */
    @Deprecated
    public static DynamicObjectCollection querySrcBillInfo(List<Object> poEntryIdList) {
        DynamicObjectCollection dynaCols = null;
        // The field aliases (entryId, pobillid, poentryid, purtypeid, material, goods and others)
        // are the keys the callers read from each result row, so renaming one breaks those
        // lookups.
        String selectFields = "id,taxtype,centersettle,settleorg,materialentry.id entryId,materialentry.pobillid pobillid,materialentry.poentryid poentryid,materialentry.purtype purtypeid," +
                "materialentry.price price,materialentry.taxprice taxprice,materialentry.dctrate dctrate,materialentry.taxrate taxrate,materialentry.material material,materialentry.goods goods";
        //转换为字符型
        List<String> newPoEntryIdList = new ArrayList<>(poEntryIdList.size());
        // Ids are passed to the query as text, whatever type the caller collected.
        for (Object poEntryId : poEntryIdList) {
            newPoEntryIdList.add(String.valueOf(poEntryId));
        }
        Map<String, Map<String, Object>> paramMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        // Condition map in the form ORMUtil expects: poentryid with operator "in" over the text
        // ids.
        idMap.put("in", newPoEntryIdList);
        paramMap.put("materialentry.poentryid", idMap);

        // Returns one flat row per matching pur_order material row, with header fields repeated on
        // each row.
        dynaCols = ORMUtil.queryDynamicObjectCollection("pur_order", selectFields, paramMap);
        return dynaCols;
    }

    /**
     * 查询订单对应的寻源订单
     *
     * @param srcBillObjs
     * @param srcBillEntryId
     * @return 返回供应云订单的行主键与采购订单行主键一致的记录
     */
	@Deprecated
    public static DynamicObject getSrcBillEntry(DynamicObjectCollection srcBillObjs, Object srcBillEntryId) {
        // Returns the first row whose poentryid equals srcBillEntryId, or null when none does;
        // because equals is called on srcBillEntryId against a String, the id must be given as a
        // String to match.
        DynamicObject entry = null;
        for (DynamicObject srcBill : srcBillObjs) {
            String poEntryId = srcBill.getString("poentryid");
            log.info("billpoEntryId" + poEntryId);
            log.info("srcpoEntryId" + srcBillEntryId);
            if (srcBillEntryId.equals(poEntryId)) {
                return srcBill;
            }
        }
        return entry;
    }

    /**
     * 计算入库VMI数量
     *
     * @param orders
     */
	public static void updateVmiInstockQty(DynamicObject[] orders) {
        // Holders reused across rows; each row overwrites them.
        BigDecimal vmiStockQty = BigDecimal.ZERO;
        BigDecimal sumReciptQty = BigDecimal.ZERO;
        BigDecimal sumInstockQty = BigDecimal.ZERO;
        for (DynamicObject order : orders) {
            DynamicObjectCollection entrys = order.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entrys) {
                sumInstockQty = CommonUtil.getBigDecimalPro(entry.get("suminstockqty"));
                sumReciptQty = CommonUtil.getBigDecimalPro(entry.get("sumreceiptqty"));
                // Example: sumreceiptqty 10 and suminstockqty 4 give a VMI quantity of 6; more in
                // stock than received gives a negative value.
                vmiStockQty = sumReciptQty.subtract(sumInstockQty);//计算入库VMI数量
                entry.set("vmistockqty", vmiStockQty);
            }
        }
    }

    /**
     * Delegates to SynOrderUtil and returns its result unchanged, as every synCreateEasOrder
     * overload here does.
     */
    public static Object synCreateEasOrder(List<DynamicObject> dataList) {
        return SynOrderUtil.synCreateEasOrder(dataList);
    }

    /**
     * 推送采购订单至b2b
     *
     * @param dataList
     * @return
     */
    public static Object synCreateEasOrder(List<DynamicObject> dataList, Boolean isSpecificUser) {
        // Passes isSpecificUser through to SynOrderUtil.
        return SynOrderUtil.synCreateEasOrder(dataList, isSpecificUser);
    }

    /**
     * 推送订单至b2b服务
     * 该重载方法主要用于销售订单类
     *
     * @param dataList
     * @param orderExtEntryPro 供应云多表头映射
     * @return
     */
    public static Object synCreateEasOrder(List<DynamicObject> dataList, Map<String, String> orderExtEntryPro, Boolean isSpecificUser) {
        // orderExtEntryPro is handed on as given.
        return SynOrderUtil.synCreateEasOrder(dataList, orderExtEntryPro, isSpecificUser);
    }

    /**
     * Variant keyed by ids and entity name; SynOrderUtil loads the data.
     */
    public static Object synCreateEasOrder(List<Object> ids, String entityName, Boolean isSpecificUser) {
        return SynOrderUtil.synCreateEasOrder(ids, entityName, isSpecificUser);
    }

    /**
     * 推送订单至b2b服务
     * 该重载方法主要用于采购订单类
     * 请使用SynOrderUtil.synCreateEasOrder(List,String,Boolean)
     *
     * @param ids
     * @param entityName
     * @return
     */
    @Deprecated
    public static Object synCreateEasOrder(List<Object> ids, String entityName) {
        // Two-argument form without the specific-user flag.
        return SynOrderUtil.synCreateEasOrder(ids, entityName);
    }

    /**
     * Id-based variant that also passes the header mapping and the user flag.
     */
    public static Object synCreateEasOrder(List<Object> ids, String entityName, Map<String, String> orderExtEntryPro, Boolean isSpecificUser) {
        return SynOrderUtil.synCreateEasOrder(ids, entityName, orderExtEntryPro, isSpecificUser);
    }

    /**
     * 推送订单至b2b服务
     *
     * @param ids
     * @param entityName
     * @param orderExtEntryPro 供应云多表头映射
     * @return
     */
    public static Object synCreateEasOrder(List<Object> ids, String entityName, Map<String, String> orderExtEntryPro) {
        // Id-based variant with the header mapping but no user flag.
        return SynOrderUtil.synCreateEasOrder(ids, entityName, orderExtEntryPro);
    }

    /**
     * 推送采购申请单至b2b服务
     *
     * @param ids
     * @param entityName
     * @return
     */
    public static Object synCreateEasPurRequest(List<Object> ids, String entityName) {
        // Purchase-request counterpart, also delegated unchanged.
        return SynOrderUtil.synCreateEasPurRequest(ids, entityName);
    }


    /**
     * 从采购订单中获取采购类型
     *
     * @param objs      processListHandler的dataList
     * @param headDataMap 表头数据
     * @param entryDataMap 分录数据
     * @param entryKey  分录key
     */
    public static void setPurTypeByOrder(List<DynamicObject> objs, Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap, String entryKey) {
        // Collects the non-empty poentryid values from the entry data so the source purchase rows
        // can be fetched with one query.
        List<Object> poEntryIdList = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : entryDataMap.entrySet()) {
            Object poEntryId = entry.getValue().get("poentryid");
            if (null != poEntryId && !poEntryId.toString().isEmpty()) {
                poEntryIdList.add(poEntryId);
            }
        }
        // Keys are poentryid text from the query result; lookups below use the entry's raw
        // poentryid object, so they hit only when that value is an equal String.
        Map<Object, DynamicObject> orderEntryMap = new HashMap<>();
        if (poEntryIdList.size() > 0) {
            DynamicObjectCollection srcBillObjects = querySrcBillInfo(poEntryIdList);
            for(DynamicObject dynamicObject : srcBillObjects){
                // When several source rows share a poentryid, the last one read wins.
                orderEntryMap.put(dynamicObject.getString("poentryid"),dynamicObject);
            }
        }

        DynamicObject orderEntry = null;
        Object purTypeId = null;

        for (DynamicObject obj : objs) {
            DynamicObjectCollection entryCols = obj.getDynamicObjectCollection(entryKey);
            for (DynamicObject entryCol : entryCols) {
                Object poEntryId = entryCol.get("poentryid");
                // headDataMap is not consulted; only the source purchase row drives the values set
                // here.
                orderEntry = orderEntryMap.get(poEntryId);
                if (null != orderEntry) {
                    //保持和供应云取值策略相同
                    purTypeId = orderEntry.get("purtypeid");
                    // A null or "0" purchase type is replaced with the fixed default id
                    // 530841016689795072L.
                    if (null == purTypeId || "0".equals(purTypeId.toString())) purTypeId = 530841016689795072L;
                    // Any failure in these three sets is logged and swallowed, so the entry may
                    // keep only the values set before the failure.
                    try {
                        entryCol.set("purtype", purTypeId);
                        entryCol.set("material", orderEntry.get("material"));
                        entryCol.set("goods", orderEntry.get("goods"));
                    }catch (Exception e){
                        log.info("###orderUtil purType exception:"+e.getMessage());
                    }
                } else {
                    // Rows with no matching source purchase row get the same default purchase
                    // type, and their material and goods are left as they are.
                    purTypeId = 530841016689795072L;
                    entryCol.set("purtype", purTypeId);
                }
            }
        }
    }

    /**
     * 从采购订单中获取是否集中结算
     *
     * @param objs         processListHandler的dataList
     * @param entryDataMap 分录数据
     * @param entryKey     分录key
     */
    public static void setIsCenterSettleByOrder(List<DynamicObject> objs, Map<String, Map<String, Object>> entryDataMap, String entryKey) {
        // Unlike setPurTypeByOrder, empty-text ids are kept here; only null is skipped.
        List<Object> poEntryIdList = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : entryDataMap.entrySet()) {
            Object poEntryId = entry.getValue().get("poentryid");
            if (null != poEntryId) {
                poEntryIdList.add(poEntryId);
            }
        }

        // Holds the purchase bill ids whose header has centralized settlement turned on.
        Set<String> isCenterSettleSet = new HashSet<>();
        if (poEntryIdList.size() > 0) {
            DynamicObjectCollection srcBillObjects = querySrcBillInfo(poEntryIdList);
            for (DynamicObject billObj : srcBillObjects) {
                // centersettle is a header field repeated on each flat query row, so a bill may be
                // added more than once; the set keeps it once.
                boolean centerSettle = billObj.getBoolean("centersettle");
                if (centerSettle) {
                    isCenterSettleSet.add(billObj.getString("pobillid"));
                }
            }
        }
        for (DynamicObject obj : objs) {
            DynamicObjectCollection entryCols = obj.getDynamicObjectCollection(entryKey);
            for (DynamicObject entryCol : entryCols) {
                Object poBillId = entryCol.get("pobillid");
                // One matching row is enough to flag the whole document with "1"; documents with
                // no match keep their current value.
                if (null != poBillId && isCenterSettleSet.contains(poBillId.toString())) {
                    obj.set("iscentersettle", "1");
                    // Stops scanning this document's rows once it is flagged.
                    break;
                }
            }
        }
    }

	/**
	 * Gathers the non-blank poentryid values from every row of every object, duplicates included,
	 * and returns the matching source purchase rows from querySrcBillInfo.
	 */
	@Deprecated
    public static DynamicObjectCollection getSrcOrderCols(List<DynamicObject> objs, String entryKey) {
        List<Object> poEntryIdList = new ArrayList<>();
        for (DynamicObject obj : objs) {
            DynamicObjectCollection entrys = obj.getDynamicObjectCollection(entryKey);
            entrys.forEach(entry -> {
                Object poEntryId = entry.get("poentryid");
                // Whitespace-only ids are skipped as well as null and empty ones.
                if(poEntryId!=null && poEntryId.toString().trim().length()>0){
                    poEntryIdList.add(entry.get("poentryid"));
                }
            });
        }
        // The result rows carry the aliases defined in querySrcBillInfo.
        DynamicObjectCollection srcBillObjects = querySrcBillInfo(poEntryIdList);
        return srcBillObjects;
    }


    /**
     *
     * 供应云订单退货回写采购订单
     *
     * @param objs      当前单据
     * @param proList   回写字段
     * @param entryKey  分录key
     * @param operation 回写操作符
     */
    public static void writeBackOrderReturnInfo(List<DynamicObject> objs,List<String> proList,  String entryKey, String operation) {
        // Source purchase rows for every return row, indexed by their poentryid text.
        DynamicObjectCollection srcBillObjects = getSrcOrderCols(objs, entryKey);
        // Rows sharing a poentryid collapse into one map entry through colsToMap.
        Map<String, DynamicObject> poEntryId_orderEntryMap = DynamicObjectUtil.colsToMap(srcBillObjects, "poentryid");


        // Reassigned for each row; holds that row's absolute return quantity.
        BigDecimal qty = BigDecimal.ZERO;

        // One purchase-row id is added per return row, so the list may repeat an id when several
        // return rows point at the same purchase row.
        List<Long> srcEntryIdList = new ArrayList<>();
        //srcentryid->qty
        Map<String, BigDecimal> srcEntryId_qtyMap = new HashMap<>();
        for (DynamicObject obj : objs) {

            DynamicObjectCollection entrys = obj.getDynamicObjectCollection(entryKey);
            for (DynamicObject entry : entrys) {
                Object srcPoEntryId = entry.get("poentryid");
                if (null == srcPoEntryId) continue;
                String srcEntryIdStr = String.valueOf(srcPoEntryId);
                if (srcEntryIdStr.isEmpty()) continue;

                // Lookup with the raw poentryid object against String keys; a non-String value
                // finds nothing and the row is skipped.
                DynamicObject poBillEntry = poEntryId_orderEntryMap.get(srcPoEntryId);
                // Return rows whose purchase row is not among the query results are skipped.
                if(poBillEntry == null) continue;  //采购订单所选行没有包含到采购订单后续单据行

                // entryId is the pur_order material row id aliased in querySrcBillInfo; quantities
                // are summed per that id.
                String poEntryId = poBillEntry.getString("entryId");

                qty = CommonUtil.getBigDecimalPro(entry.get("qty"));
                // Return quantities may be negative; the absolute value is summed. Example: -3 and
                // -2 against the same purchase row total 5.
                qty = qty.abs();
                if (null != srcEntryId_qtyMap.get(poEntryId)) {
                    srcEntryId_qtyMap.put(poEntryId, srcEntryId_qtyMap.get(poEntryId).add(qty));
                } else {
                    srcEntryId_qtyMap.put(poEntryId, qty);
                }
                // entryId must be numeric text because it is parsed to Long.
                srcEntryIdList.add(Long.valueOf(poEntryId));

            }
        }

        // Write-back properties apply to the materialentry rows of pur_order.
        Map<String,List<String>> proListMap=new HashMap<String, List<String>>(1);
        proListMap.put("materialentry", proList);

        // objs must be non-empty; the first object's replenishtype picks the write-back mode for
        // the whole batch, where "1" means incremental.
        String replenishtype = objs.get(0).getString("replenishtype");
        if("1".equals(replenishtype)){//是否增量更新
            WriteBackUtil.writeBackBillByReturnAdd("pur_order",proListMap,srcEntryIdList, srcEntryId_qtyMap,  operation);
        }else{
            WriteBackUtil.writeBackBillForPurOrder("pur_order",proListMap,srcEntryIdList, srcEntryId_qtyMap,  operation);
        }
    }


    /**
     * 批量操作采购订单退款数量
     */
	public static void writeBackOrderRefundInfo(DynamicObject[] dyns, boolean isAdd, boolean isReceiptReturn) {
		// Null or empty input returns without loading or saving anything.
		if (dyns == null || dyns.length <= 0) {
			return;
		}

		Set<String> poIdSet = new HashSet<>(16);
		Map<String, DynamicObject> poEntryIdReceiveEntryMap = new HashMap<>(16);

		for (DynamicObject dyn : dyns) {
			// Outside receipt returns every document counts as a return; for receipt returns its
			// isreturn flag decides.
			boolean isreturn = true;
			if (isReceiptReturn) {
				isreturn = dyn.getBoolean("isreturn");
			}

			String replenishtype = dyn.getString("replenishtype");

			// Only return documents with replenishtype "1" adjust refund quantities; all others
			// are ignored.
			if (isreturn && "1".equals(replenishtype)) {
				// 是否是退货的，只有是退货的才进行回填 收货单
				DynamicObjectCollection entrys = dyn.getDynamicObjectCollection("materialentry");
				for (DynamicObject entry : entrys) {
					String poEntryId = entry.getString("poentryid");
					if (StringUtils.isNotBlank(poEntryId)) {
						poIdSet.add(entry.getString("pobillid"));
						// Keyed by poentryid; a later return row for the same purchase row
						// replaces the earlier one, so only its quantity is applied.
						poEntryIdReceiveEntryMap.put(poEntryId, entry);
					}
				}
			}
		}

		StringBuilder selectSb = new StringBuilder();
		selectSb.append("materialentry.pobillid,materialentry.poentryid")
				.append(",materialentry.sumrefundqty,materialentry.sumrefundbaseqty")
				.append(",materialentry.material,materialentry.unit,materialentry.basicunit");

		// Loads the purchase orders of all collected bills; rows not hit by a return are skipped
		// below and saved unchanged.
		DynamicObject[] poDyns = BusinessDataServiceHelper.load("pur_order", selectSb.toString(),
				new QFilter[] { new QFilter("materialentry.pobillid", "in", poIdSet) });

		for (DynamicObject dyn : poDyns) {
			for (DynamicObject entry : dyn.getDynamicObjectCollection("materialentry")) {
				// Purchase rows with no return row pointing at them keep their refund quantities.
				DynamicObject receiveEntryDyn = poEntryIdReceiveEntryMap.get(entry.getString("poentryid"));
				if (receiveEntryDyn == null) {
					continue;
				}

				// Example: a return qty of -3 with a current sumrefundqty of 2 gives 5 when
				// adding, and 2 - 3 = -1 when reversing.
				BigDecimal returnQty = receiveEntryDyn.getBigDecimal("qty").abs();
				BigDecimal sumrefundqty = entry.getBigDecimal("sumrefundqty");

				DynamicObject materialObj = entry.getDynamicObject("material");
				DynamicObject unitObj = entry.getDynamicObject("unit");
				DynamicObject basicUnitObj = entry.getDynamicObject("basicunit");

				BigDecimal sumrefundbaseqty;
				// Either way the base-unit quantity is recomputed from the new total through the
				// material's unit conversion, not adjusted by a converted delta.
				if (isAdd) {
					sumrefundqty = sumrefundqty.add(returnQty);
					sumrefundbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumrefundqty, basicUnitObj);
				} else {
					sumrefundqty = sumrefundqty.subtract(returnQty);
					sumrefundbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumrefundqty, basicUnitObj);
				}

				entry.set("sumrefundqty", sumrefundqty);
				entry.set("sumrefundbaseqty", sumrefundbaseqty);
			}
		}

		// Saves every loaded purchase order in one call.
		SRMStoreDataTraceHelper.saveStoreData(poDyns);
	}

    /**
     * 若为整单退货，过滤掉需要带出的行
     *
     * @param dynamicObjects 当前表单列表
     * @param headDataMap processListHandler的headDataMap
     * @param entryKey 子表key
     * @return 过滤后的数据
     */

    public static List<DynamicObject> getWriteBackObjesByOrder(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap, String entryKey) {
        // Keeps non-return documents unless they are marked hasvirtual "1". Return documents are
        // kept only when the settlement org of the source purchase order, found through the first
        // row's pobillid, matches their own.
        log.info("###start getWriteBackObjesByOrder");
        DynamicObjectCollection srcBillObjects = getSrcOrderCols(dynamicObjects, entryKey);
        // Indexed by purchase bill id; several rows of one bill collapse to one, which is enough
        // because only header settleorg is read.
        Map<String, DynamicObject> poBillId_orderMap = DynamicObjectUtil.colsToMap(srcBillObjects, "pobillid");
        log.info("###poBillId_orderMap:"+poBillId_orderMap);
        List<DynamicObject> writeBackDynamicObjects = new ArrayList<>();
        for (DynamicObject obj : dynamicObjects) {
            // headDataMap must hold an entry for every billno in lower case, or the lookup below
            // throws.
            String billno = obj.getString("billno");
            //不是退货单是不需要过滤的
            if (!"1".equals(headDataMap.get(billno.toLowerCase()).get("type"))) {
                // 增值服务单
                if(!"1".equals(headDataMap.get(billno.toLowerCase()).get("hasvirtual"))) {
                    // Non-return documents with hasvirtual "1" are dropped; all other non-return
                    // documents are kept as they are.
                    writeBackDynamicObjects.add(obj);
                }
                continue;
            }
            DynamicObjectCollection cols = obj.getDynamicObjectCollection(entryKey);
            // Return documents without rows, without a source bill id, or whose source bill was
            // not found are dropped.
            if (cols.size() == 0) continue;
            DynamicObject entry = cols.get(0);
            Object srcPoBillId = entry.get("pobillid");
            if (null == srcPoBillId) continue;
            String srcBillIdStr = String.valueOf(srcPoBillId);
            if (srcBillIdStr.isEmpty()) continue;

            // Only the first row's source bill is checked, so a return is judged by that one bill.
            DynamicObject order = poBillId_orderMap.get(srcBillIdStr);
            if (null == order) continue;

            Object settleOrg = order.get("settleorg");
            Object srcSettleOrg = obj.get("settleorg");
            // Both settlement orgs must be present and equal as text; otherwise the return
            // document is dropped.
            if (null != settleOrg && null != srcSettleOrg && settleOrg.toString().equals(srcSettleOrg.toString())) {
                writeBackDynamicObjects.add(obj);
            }
        }
        log.info("###writeBackDynamicObjects:"+writeBackDynamicObjects);

        return writeBackDynamicObjects;
    }



}
