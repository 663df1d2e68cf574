/*
 * Base for reconciliation queries, with one subclass per bill type. Subclasses supply the data
 * maps (with or without a channel id), the select fields (with a negative variant), the keys and
 * data set of the union query, and may append custom columns through the one concrete hook.
 */
package kd.scm.common.util.check;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * 对账数据查询：明细与汇总。子类按单据类型给出查询字段、关联单据与合并数据。
 */
public abstract class AbstractCheckImpl {

    public abstract Map<String, Object> getData(String entityName, Map<String, Map<String, Object>> param);

    public abstract Map<String, Object> getData(String entityName, Map<String, Map<String, Object>> param, String jointChannelId);

    public abstract String getSelectFields(String entityKey, String entryKey, boolean isNegative);

    public abstract List<String> getUnionKey(String entityKey, boolean isReturn);

    public abstract DataSet getUnionData(String entityKey, Map<String, Map<String, Object>> param);

    /**
     * 扩展查询字段：子类覆写以追加自定义列（以逗号开头），默认不追加。
     */
    public void getCustomSearchSelects(String entityKey, String entryKey, StringBuilder selectFieldSb) {
    }
}
