/*
 * Supports picking a joint data channel for bills. It checks whether an entity stores a
 * jointdatachannelid field and reads each bill's channel value into a map keyed by bill id, using
 * "" when there is none. It also loads the enabled strategy filter formulas of an entity, keyed by
 * group, and evaluates such a formula against each bill to return the ids that pass.
 */
package kd.scm.common.helper.multisystemjoint.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;

public final class MultiSystemJointStrategyMatchHelper {

    private static final Log log = LogFactory.getLog(MultiSystemJointStrategyMatchHelper.class);
    public static final String JOINTDATACHANNELID = "jointdatachannelid";

    /**
     * Returns true only when the entity's field map holds jointdatachannelid and that field is
     * stored in the database. An absent, db-ignored or empty field map gives false.
     */
    public static boolean isContainJointDataChannelFiled(String entityNumber) {
        boolean checkFlag = false;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        if (allFields != null && !allFields.isEmpty()) {
            IDataEntityProperty dataEntityProperty = allFields.get(JOINTDATACHANNELID);
            if (dataEntityProperty != null && !dataEntityProperty.isDbIgnore()) {
                checkFlag = true;
            }
        }
        return checkFlag;
    }


    /**
     * Results are keyed by each bill's id in collection order. A repeated id keeps its first
     * position but takes the last value written.
     */
    public static Map<Long, String> getDefaultStrategy(DynamicObjectCollection dynamicObjectCollection) {
        Map<Long, String> resultMap = new LinkedHashMap<>(dynamicObjectCollection.size());
        for (DynamicObject bill : dynamicObjectCollection) {
            Long billId = bill.getLong("id");
            resultMap.put(billId, getSingleDefaultStrategy(bill, JOINTDATACHANNELID));
        }
        log.debug("resultMap:{}", SerializationUtils.toJsonString(resultMap));
        return resultMap;
    }

    /**
     * Works the same way as the collection version, but the caller names both the id field and the
     * channel field, for rows that use other aliases.
     */
    public static Map<Long, String> getDefaultStrategy(List<DynamicObject> dynamicObjects, String keyField,
                                                       String jointChannelField) {
        Map<Long, String> resultMap = new LinkedHashMap<>(dynamicObjects.size());
        for (DynamicObject bill : dynamicObjects) {
            Long billId = bill.getLong(keyField);
            resultMap.put(billId, getSingleDefaultStrategy(bill, jointChannelField));
        }
        log.debug("resultMap:{}", SerializationUtils.toJsonString(resultMap));
        return resultMap;
    }

    /**
     * Null, empty and whitespace-only values all become "", while other values are returned
     * untrimmed, so " 12 " stays " 12 ". If getString throws, for example because the field is
     * absent, the warning is stored and "" is returned.
     */
    public static String getSingleDefaultStrategy(DynamicObject bill, String jointChannelField) {
        String jointdatachannelid = "";
        try {
            jointdatachannelid = bill.getString(jointChannelField);
            if (jointdatachannelid == null || jointdatachannelid.trim().isEmpty()) {
                jointdatachannelid = "";
            }
        } catch (RuntimeException runtimeException) {
            SRMStoreExceptionTraceHelper.saveWarnData(runtimeException);
        }
        return jointdatachannelid;
    }

    public static Map<String, String> getFilterStrategy(final String entityNumber) {
        Map<String, String> map = new LinkedHashMap<>(1024);
        // Selects the enabled strategy rows for the entity, ordered by id, with filterformula_tag
        // read under the name filterformula.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "pbd_strategyconfig",
                "filterformula_tag filterformula,group", new QFilter[]{
                        new QFilter("entity", QCP.equals, entityNumber)
                                .and(new QFilter("enable", QCP.equals, "1"))}, "id")) {
            // Grouping on both columns with no aggregate removes duplicate group and formula
            // pairs. When a group has several formulas, each one is put in the map and the last
            // one read wins. Rows with a blank formula are skipped, so a group that has only blank
            // formulas is absent from the map.
            DataSet dataSetGroup = dataSet
                    .groupBy(new String[]{"group", "filterformula"}).finish();
            while (dataSetGroup.hasNext()) {
                Row row = dataSetGroup.next();
                String group = row.getString("group");
                String filterformula = row.getString("filterformula");
                if (filterformula == null || filterformula.trim().isEmpty()) {
                    continue;
                }
                map.put(group, filterformula);
            }
            // Only the source DataSet is closed by try-with-resources, so the grouped one is
            // closed here.
            dataSetGroup.close();
        }
        return map;
    }

    /**
     * For each object, a RowDataModel is set on that row, every variable the expression uses is
     * read from it, and the expression is run as an Excel formula. The result is cast to boolean,
     * so it must be a Boolean, and a null result fails on unboxing. Example: "qty>10" on a row
     * with qty 12 gives params {qty=12}, evaluates to true, and the row's id is added. Ids are
     * returned in input order.
     */
    public static List<Long> filterData(String entityNumber, List<DynamicObject> dynamicObjects, String filterExpression) {
        List<Long> filltervalues = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            RowDataModel rowDataModel = new RowDataModel(entityType.getName(), entityType);
            rowDataModel.setRowContext(dynamicObject);
            ExpressionParameter expressionParameter = new ExpressionParameter(filterExpression, rowDataModel);
            Set<String> vars = expressionParameter.getBOSExpression().getVars();
            Map<String, Object> params = new HashMap<>(16);
            for (String var : vars) {
                Object value = rowDataModel.getValue(var);
                params.put(var, value);
            }
            if ((boolean) FormulaEngine.execExcelFormula(filterExpression, params)) {
                filltervalues.add(dynamicObject.getLong("id"));
            }
        }
        return filltervalues;
    }

}
