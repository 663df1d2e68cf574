// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

/** Flat rows over the in-memory store (see kd.bos.stub.Query). */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Query.query(entityName, selectFields, filters, orderBy, top);
        DynamicObjectCollection coll = new DynamicObjectCollection(rows.isEmpty() ? null : rows.get(0).getDynamicObjectType(), null);
        coll.addAll(rows);
        return coll;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Query.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.bills(entityName, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> select = Query.parseSelect(selectFields);
        List<DynamicObject> rows = Query.query(entityName, selectFields, filters, orderBy, top);
        List<Object[]> values = new ArrayList<>();
        Field[] fields = new Field[select.size()];
        for (DynamicObject row : rows) {
            Object[] v = new Object[select.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(select.get(i)[1]);
            }
            values.add(v);
        }
        for (int i = 0; i < fields.length; i++) {
            // Each column's type is taken from its first non-null value, or AnyType when every
            // value is null, rather than from the entity's field metadata as the platform does.
            DataType type = DataType.AnyType;
            for (Object[] v : values) {
                if (v[i] != null) {
                    type = DataType.of(v[i]);
                    break;
                }
            }
            fields[i] = new Field(select.get(i)[1], type);
        }
        return new DataSet(new RowMeta(fields), values);
    }
}
