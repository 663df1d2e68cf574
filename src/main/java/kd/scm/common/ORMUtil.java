/*
 * Turns a nested parameter map into a QFilter array and passes it to a bill load, a DynamicObject
 * query or a DataSet query. All three entry points build their filters through buildFilters, so
 * they read the map the same way.
 */
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按参数Map查询单据。参数格式：字段 -> {操作符 -> 值}，各条件之间为并且关系；
 * 操作符"of"的值为字段间比较的表达式，如 materialentry.qty>materialentry.sumreceiptqty
 */
public final class ORMUtil {

    /**
     * Compared case-insensitively, so OF and Of also work; with this operator the outer field key
     * is ignored and the value alone is the expression.
     */
    private static final String OP_OF = "of";

    private ORMUtil() {
    }

    public static DynamicObject[] load(String entityKey, String selectFields, Map<String, Map<String, Object>> params) {
        return BusinessDataServiceHelper.load(entityKey, selectFields, buildFilters(params));
    }

    public static DynamicObjectCollection queryDynamicObjectCollection(String entityKey, String selectFields,
            Map<String, Map<String, Object>> params) {
        return QueryServiceHelper.query(entityKey, selectFields, buildFilters(params));
    }

    public static DataSet queryDataSet(String entityKey, String selectFields, Map<String, Map<String, Object>> params,
            String orderBy) {
        // The class name serves as the algo key of the DataSet query.
        return QueryServiceHelper.queryDataSet(ORMUtil.class.getName(), entityKey, selectFields, buildFilters(params), orderBy);
    }

    /**
     * Example: {billstatus: {"=": "C", of: "a>b"}} gives two filters, billstatus = C and
     * QFilter.of("a>b"). A null map or a null inner map adds nothing; with no conditions the
     * result is an empty array.
     */
    private static QFilter[] buildFilters(Map<String, Map<String, Object>> params) {
        List<QFilter> filters = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, Map<String, Object>> param : params.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                for (Map.Entry<String, Object> cond : param.getValue().entrySet()) {
                    if (OP_OF.equalsIgnoreCase(cond.getKey())) {
                        // String.valueOf turns a null value into the text null before parsing.
                        filters.add(QFilter.of(String.valueOf(cond.getValue())));
                    } else {
                        filters.add(new QFilter(param.getKey(), cond.getKey(), cond.getValue()));
                    }
                }
            }
        }
        return filters.toArray(new QFilter[0]);
    }
}
