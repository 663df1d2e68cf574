/*
 * Fills in, for each order row, the quantity and tax amount already sent into reconciliation
 * documents. Rows of a group are copied into batches of 100. For each batch, one query reads
 * approved documents of the entity named by entityKey that match the batch's bill numbers and
 * materials. The results are summed per bill number and material pair and written into payableqty
 * and payableamt before each row is collected. Field positions are resolved once in the
 * constructor, and the same rowMeta is returned as the result layout, so output rows keep the
 * input layout.
 */
package kd.scm.common.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商对账-订单对账分组聚合Map。
 */
public class OrderCheckQtyMapFunc extends GroupReduceFunction {

    /**
     * Serves both as the input layout used to resolve field positions and as the result layout
     * returned by getResultRowMeta.
     */
    private RowMeta rowMeta;
    /**
     * Holds only field names present in rowMeta, so rows must carry billno, material, payableqty
     * and payableamt.
     */
    private Map<String, Integer> idxs;
    /**
     * Chooses both the entity that is queried and which entry field paths the filter and select
     * use.
     */
    private String entityKey;

    /**
     * 初始化。
     */
    public OrderCheckQtyMapFunc(RowMeta rowMeta, String entityKey) {
        this.rowMeta = rowMeta;
        this.entityKey = entityKey;
        // Positions are resolved here once, so each row in reduce needs only a map lookup.
        buildIndexs();
    }

    /**
     * <pre>
     *  1、rows：对应订单行数据;
     *  2、编码查询待对账单据;
     *  3、循环遍历订单行计算能够抛入待对账的数量和税额;
     * </pre>
     * 
     */
    public void reduce(final Iterable<RowX> it, Collector collector) {
        // A batch of 100 keeps each IN filter and query result bounded. For example, 250 rows run
        // three queries: 100, 100 and 50.
        int batchSize = 100;
        final List<RowX> rows = new ArrayList<RowX>(batchSize);
        for (RowX row : it) {
            // The row is copied because it is held after the loop advances and is later changed
            // with set before collection.
            rows.add(row.copy());
            if (rows.size() >= batchSize) {
                handleRows(rows, collector);
                rows.clear();
            }
        }
        if (!rows.isEmpty()) {
            handleRows(rows, collector);
        }
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    private void handleRows(final List<RowX> rows, final Collector collector) {

        // Sets remove duplicates. The filter matches any pairing of these bills and materials, so
        // extra pairs may be returned, but no batch row ever looks them up.
        final Set<String> billnoSet = new HashSet<String>(rows.size());
        final Set<Long> matIdSet = new HashSet<Long>(rows.size());

        for (RowX row : rows) {
            billnoSet.add(row.getString(idxs.get("billno")));
            matIdSet.add(row.getLong(idxs.get("material")));

        }
        QFilter qFilter;
        String selectFields;
        // Only documents whose billstatus is "C" count toward the sums.
        qFilter = new QFilter("billstatus", "=", "C");
        selectFields = null;

        // Both branches alias their columns to pobillno, material, qty and taxamount, so the
        // grouping code below reads either entity the same way.
        if("pur_check".equals(this.entityKey)){
            qFilter.and("materialentry.pobillno", "in", billnoSet);
            qFilter.and("materialentry.material", "in", matIdSet);
            selectFields = "materialentry.pobillno pobillno,materialentry.material material,materialentry.qty qty,materialentry.taxamount taxamount";
        }else{
            qFilter.and("entryentity1.pobillno1", "in", billnoSet);
            qFilter.and("entryentity1.material1", "in", matIdSet);
            selectFields = "entryentity1.pobillno1 pobillno,entryentity1.material1 material,entryentity1.qty1 qty,entryentity1.taxamount1 taxamount";
        }

        final DynamicObjectCollection dynList = QueryServiceHelper.query(entityKey, selectFields,
                qFilter.toArray());
        // Groups matched entries under the key "billno_materialId", for example "PO001_123", which
        // is the same key the row loop builds.
        Map<String, List<DynamicObject>> checkMap = new HashMap<String, List<DynamicObject>>(dynList.size());
        for (DynamicObject dyn : dynList) {
            String pobillno = dyn.getString("pobillno");// 采购订单编码
            Long materialId = dyn.getLong("material");// 物料ID
            String checkKey = pobillno + "_" + materialId;
            List<DynamicObject> checkList = checkMap.get(checkKey);
            if (checkList == null) {
                checkList = new ArrayList<DynamicObject>(1);
                checkMap.put(checkKey, checkList);
            }
            checkList.add(dyn);
        }

        // A row with no matching entry still gets zero for both values, so every row is collected
        // with payableqty and payableamt set.
        for (RowX row : rows) {
            String pobillno = row.getString(idxs.get("billno"));// 采购订单编码
            Long materialId = row.getLong(idxs.get("material"));// 物料ID
            List<DynamicObject> checkList = checkMap.get(pobillno + "_" + materialId);
            // 抛入待对账-数量
            BigDecimal qty = BigDecimal.ZERO;
            // 抛入待对账-金额
            BigDecimal amount = BigDecimal.ZERO;
            if (checkList != null && !checkList.isEmpty()) {
                // 累计数量和金额
                for (DynamicObject check : checkList) {
                    // Several entries for one bill and material are added up. For example, qty
                    // values of 3 and 5 give 8.
                    qty = qty.add(check.getBigDecimal("qty"));
                    amount = amount.add(check.getBigDecimal("taxamount"));
                }
            }
            row.set(idxs.get("payableqty"), qty);
            row.set(idxs.get("payableamt"), amount);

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
