/*
 * Prepares delivery rows for measuring supplier delivery performance. Rows of a group are copied
 * into batches of 1000. Two maps live for the whole reduce call and carry across batches:
 * matUnitIdMap caches each material's purchase unit, and poentryidMap records which order lines
 * have already kept their quantity. For each row, the unit is replaced by the material's purchase
 * unit from bd_materialpurchaseinfo. The order quantity is kept only on the first row of each
 * order line. The base quantity is then placed in ontimeqty or delayqty by comparing day-truncated
 * dates. Output rows keep the input layout returned by getResultRowMeta.
 */
package kd.scm.common.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;

/**
 * 供应商履约-交货履约（供应商交货完成数量）分组聚合Map。
 */
public class SupplierDeliverQtyMapFunc extends GroupReduceFunction {

    /**
     * Serves both as the input layout used to resolve field positions and as the result layout.
     */
    private RowMeta rowMeta;
    private Map<String, Integer> idxs;

    public SupplierDeliverQtyMapFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        buildIndexs();
    }

    public void reduce(final Iterable<RowX> it, Collector collector) {
        int batchSize = 1000;
        // Lives for one reduce call, so order quantities are de-duplicated within a group,
        // including across batches, but not between groups.
        Map<String, BigDecimal> poentryidMap = new HashMap<String, BigDecimal>(batchSize);
        // Caches purchase units by material id so the same material does not trigger another
        // queryOne in later rows or batches.
        Map<Long, Long> matUnitIdMap = new HashMap<Long, Long>(100);

        final List<RowX> rows = new ArrayList<RowX>(batchSize);
        for (RowX row : it) {
            rows.add(row.copy());
            if (rows.size() >= batchSize) {
                handleRows(rows, collector, matUnitIdMap, poentryidMap);
                rows.clear();
            }
        }
        if (!rows.isEmpty()) {
            handleRows(rows, collector, matUnitIdMap, poentryidMap);
        }
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    private void handleRows(final List<RowX> rows, final Collector collector,
            Map<Long, Long> matUnitIdMap, Map<String, BigDecimal> poentryidMap) {
        for (RowX row : rows) {
            // 取物料的采购单位
            Long matId = row.getLong(idxs.get("material"));
            // A null or zero material skips the lookup, and the row keeps its incoming unit.
            if (matId != null && matId != 0L) {
                Long unitId = matUnitIdMap.get(matId);
                if (unitId == null) {
                    String selectFields = "id,masterid,purchaseunit";
                    // The purchase info is matched on masterid, using the row's material id.
                    QFilter qFilter = new QFilter("masterid", "=", matId);
                    DynamicObject materialPurchaseInfo = QueryServiceHelper.queryOne(
                            "bd_materialpurchaseinfo", selectFields, new QFilter[] {qFilter});
                    if (null != materialPurchaseInfo) {
                        unitId = materialPurchaseInfo.getLong("purchaseunit");
                    }
                    matUnitIdMap.put(matId, unitId);
                }
                // 物料采购单位赋给订单单位
                if (unitId != null) {
                    row.set(idxs.get("unit"), unitId);
                }
            }

            // 单笔订单(订单行)数量只添加一次，其余按零数量计。
            String poentryid = row.getString(idxs.get("poentryid"));
            // For example, three delivery rows for order line E1 with orderqty 50 end up as 50, 0
            // and 0, so a later sum counts 50 once.
            BigDecimal orderqty = poentryidMap.get(poentryid);
            if (orderqty == null) {
                orderqty = row.getBigDecimal(idxs.get("orderqty"));
                poentryidMap.put(poentryid, orderqty);
            } else {
                row.set(idxs.get("orderqty"), BigDecimal.ZERO);
            }

            // 数量
            BigDecimal basicqty = row.getBigDecimal(idxs.get("basicqty"));
            // A missing quantity is treated as zero, so the on-time or delayed field still gets a
            // number.
            if (basicqty == null) {
                basicqty = BigDecimal.ZERO;
            }
            // 判断是否逾期
            Date billdate = row.getDate(idxs.get("billdate"));
            // Formatting to yyyy-MM-dd and parsing back drops the time of day. A bill dated later
            // on the required delivery day therefore still counts as on time.
            billdate = billdate == null ? null
                    : DateUtil.string2date(DateUtil.date2str(billdate, "yyyy-MM-dd"),
                            "yyyy-MM-dd");
            Date entrydelidate = row.getDate(idxs.get("entrydelidate"));
            entrydelidate = entrydelidate == null ? null :  DateUtil.string2date(DateUtil.date2str(entrydelidate,"yyyy-MM-dd"), "yyyy-MM-dd");
            // A delivery is on time when the bill date is on or before the required delivery date,
            // or when no required delivery date is set. A missing bill date counts as delayed.
            if (billdate != null && (entrydelidate == null || !billdate.after(entrydelidate))) {
                // 准期数量
                row.set(idxs.get("ontimeqty"), basicqty);
            } else {
                // 逾期数量
                row.set(idxs.get("delayqty"), basicqty);
            }
            // Only one of ontimeqty and delayqty is written per row. The other keeps the value the
            // input row carried.
            collector.collect(row);
        }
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
