/*
 * Prepares delivery bill entries for an ERP stock-availability query and runs that query.
 * getJointSalOutStockData flattens the materialentry rows of each bill into plain rows holding
 * bill id, bill number, entry id, jointdatachannelid and poentryid.
 * assmibleSalOutStockAvailableBasicQty hands such rows to the shared getErpStockBasicQty under its
 * own scene number and returns per-poentryid maps of inBaseQtySum and receiveBaseQtySum.
 */
package kd.scm.sccore.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

/**
 * @description: 已发库存可用量预处理
 */
public final class SalOutStockAvailableBasicQtyHelper {

    private static final Log log = LogFactory.getLog(SalOutStockAvailableBasicQtyHelper.class);

    /**
     * 可用量基本数量
     * 返回结果map<poentryid, Map<inBaseQtySum, receiveBaseQtySum>>
     * @param salOutStocks 发货单分录数据
     * @param customParamMap 定制参数
     */
    public static Map<String, Map<String, BigDecimal>> assmibleSalOutStockAvailableBasicQty(
            List<DynamicObject> salOutStocks,
            Map<String, String> customParamMap) {

        // Failure handling and zero defaults are the same as in getErpStockBasicQty. Without a
        // keyField parameter the key column is id, which in rows built by getJointSalOutStockData
        // holds the bill id rather than the entry id.
        return OrderAvailableStockQtyHelper.getErpStockBasicQty(
                "manualquerystockavailableqty",
                salOutStocks,
                customParamMap);
    }

    /**
     * 将单据的物料分录展开为执行事件所需的行数据
     * @param dynamicObjects 单据
     */
    public static List<DynamicObject> getJointSalOutStockData(DynamicObject[] dynamicObjects) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>(1024);
        Collection<DynamicObject> allRows = new ArrayList<>(1024);
        // Entries are gathered bill by bill in array order; an empty array yields an empty list.
        for (DynamicObject bill : dynamicObjects) {
            allRows.addAll(bill.getDynamicObjectCollection("materialentry"));
        }
        Iterator<DynamicObject> allRowsIterator = allRows.iterator();

        // The field order here must match the order of the Object[] built in next(), because
        // values are matched by position.
        RowMeta rowMeta = new RowMeta(
                new Field[] {
                        new Field("id", DataType.LongType),
                        new Field("billno", DataType.StringType),
                        new Field("entryid", DataType.LongType),
                        new Field("jointdatachannelid", DataType.StringType),
                        new Field("poentryid", DataType.StringType),
                }
        );
        // The iterator is lazy: entry rows are read only when the DataSet is consumed below, and
        // only once.
        DataSet dataSet = Algo.create("SalOutStockAvailableBasicQtyHelperAlgo").createDataSet(
                new Iterator<Object[]>(){

                    @Override
                    public boolean hasNext() {
                        return allRowsIterator.hasNext();
                    }

                    @Override
                    public Object[] next() {
                        DynamicObject row = allRowsIterator.next();
                        // An entry row's parent is its bill header, which supplies the bill-level
                        // id and number.
                        DynamicObject bill = (DynamicObject) row.getParent();
                        // Every row repeats its bill's id and billno, while entryid holds the
                        // entry's own id.
                        Long id = bill.getLong("id");
                        String billNo = bill.getString("billno");
                        Long entryid = row.getLong("id");
                        String jointdatachannelid = row.getString("jointdatachannelid");
                        String poentryid = row.getString("poentryid");
                        return new Object[]{ id, billNo, entryid, jointdatachannelid, poentryid };
                    }
                }, rowMeta);
        ORM orm = ORM.create();
        // Converting the DataSet drains the iterator, so the rows exist only in this returned
        // list.
        dynamicObjectList.addAll(orm.toPlainDynamicObjectCollection(dataSet));
        return dynamicObjectList;
    }
}
