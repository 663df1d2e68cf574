/*
 * Turns delivery rows into delivery-rate rows. Rows of a group are copied into batches of 100. For
 * each row, the order, on-time and delayed quantities are converted from the base unit into the
 * row's unit with CommonUtil.getDesQtyConv. The not-yet-arrived quantity and an on-time percentage
 * string are then derived from the converted values. Unit records come from the bd_measureunits
 * cache and are memoized in a map that lives for one reduce call, across its batches. Output rows
 * keep the input layout returned by getResultRowMeta.
 */
package kd.scm.common.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.util.CommonUtil;

/**
 * 供应商履约-交货履约（交货准时率）分组归约
 */
public class SupplierDeliverRateMapFunc extends GroupReduceFunction {

    private RowMeta rowMeta;
    private Map<String, Integer> idxs;

    public SupplierDeliverRateMapFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        buildIndexs();
    }

    public void reduce(final Iterable<RowX> it, Collector collector) {
        int batchSize = 100;
        final List<RowX> rows = new ArrayList<RowX>(batchSize);

        // Memoizes unit objects by id for this reduce call, so each unit is loaded at most once
        // per group.
        Map<Long, DynamicObject> destUnitMap = new HashMap<Long, DynamicObject>(batchSize);

        for (RowX row : it) {
            rows.add(row.copy());
            if (rows.size() >= batchSize) {
                handleRows(rows, collector, destUnitMap);
                rows.clear();
            }
        }
        if (!rows.isEmpty()) {
            handleRows(rows, collector, destUnitMap);
        }
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    private void handleRows(final List<RowX> rows, final Collector collector,
            Map<Long, DynamicObject> destUnitMap) {

        for (RowX row : rows) {
            
            // 物料及单位
            Long material = row.getLong(idxs.get("material"));
            Long unit = row.getLong(idxs.get("unit"));// 采购单位
            Long basicunit = row.getLong(idxs.get("basicunit"));// 基本单位
            // The row's unit field is the conversion target, and basicunit is the source unit
            // passed to each conversion.
            DynamicObject destUnit = getDestUnit(unit, destUnitMap);

            // 订单数量
            BigDecimal orderqty = row.getBigDecimal(idxs.get("orderqty"));
            orderqty = CommonUtil.getDesQtyConv(material, basicunit, orderqty, destUnit);
            row.set(idxs.get("orderqty"), orderqty);
            // 准时数量
            BigDecimal ontimeqty = row.getBigDecimal(idxs.get("ontimeqty"));
            ontimeqty = CommonUtil.getDesQtyConv(material, basicunit, ontimeqty, destUnit);
            row.set(idxs.get("ontimeqty"), ontimeqty);
            // 逾期数量
            BigDecimal delayqty = row.getBigDecimal(idxs.get("delayqty"));
            delayqty = CommonUtil.getDesQtyConv(material, basicunit, delayqty, destUnit);
            row.set(idxs.get("delayqty"), delayqty);
            // 未到货数量
            BigDecimal nonarrivalqty = orderqty.subtract(ontimeqty).subtract(delayqty);
            if (nonarrivalqty.compareTo(BigDecimal.ZERO) < 0) {
                nonarrivalqty = BigDecimal.ZERO;
            }
            row.set(idxs.get("nonarrivalqty"), nonarrivalqty);
            // 准时数量/订单数量*100%，最高100%
            BigDecimal rate100 = new BigDecimal("1.00");
            BigDecimal deliveryrate = null;
            // compareTo treats 0 and 0.00 alike. A zero order quantity leaves the rate null, and
            // the cap below then sets it to 100%.
            if (BigDecimal.ZERO.compareTo(orderqty) != 0) {
                // Four decimals are kept before scaling. For example, 45 / 60 gives 0.7500, and 70
                // / 60 gives 1.1667, which the cap turns into 1.00.
                deliveryrate = ontimeqty.divide(orderqty, 4, BigDecimal.ROUND_HALF_UP);
            }
            if (deliveryrate == null || deliveryrate.compareTo(rate100) > 0) {
                deliveryrate = rate100;
            }
            // After scaling, the rate is rounded to two decimals and stored as text, so 0.7500
            // becomes "75.00%".
            deliveryrate = deliveryrate.multiply(CalConstant.BIGDECIMAL_ONEHUNDRED).setScale(2, BigDecimal.ROUND_HALF_UP);
            row.set(idxs.get("deliveryrate"), deliveryrate.toString() + "%");

            collector.collect(row);
        }
    }

    /**
     * 获取目标单位
     * @param desUnitId 物料采购单位
     * @param destUnitMap 目标单位map
     * @return 目标单位
     */
    private DynamicObject getDestUnit(Long desUnitId, Map<Long, DynamicObject> destUnitMap) {
        // A null unit id is never loaded, so it returns null and the row is converted with a null
        // target unit.
        DynamicObject dyn = destUnitMap.get(desUnitId);
        if (dyn == null && desUnitId != null) {
            dyn = BusinessDataServiceHelper.loadSingleFromCache(desUnitId, "bd_measureunits");
            destUnitMap.put(desUnitId, dyn);
        }
        return dyn;
    }
    
    /**
     * Collects every field name of rowMeta and maps each one to its position.
     */
    private void buildIndexs() {
        final Field[] fields = rowMeta.getFields();
        List<String> cols = new ArrayList<String>(fields.length);
        for (Field field : fields) {
            cols.add(field.getName());
        }
        idxs = buildIndexs(rowMeta, cols);
    }

    /**
     * Resolves each name with rowMeta.getFieldIndex and stores the result under that name.
     */
    private Map<String, Integer> buildIndexs(final RowMeta rowMeta, final Collection<String> cols) {
        final Map<String, Integer> indexs = new HashMap<String, Integer>(cols.size());
        for (String col : cols) {
            indexs.put(col, rowMeta.getFieldIndex(col));
        }
        return indexs;
    }
}
