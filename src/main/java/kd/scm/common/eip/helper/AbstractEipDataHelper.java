/*
 * Imports records from an ERP query answer into local data. addEntity walks the data list, finds
 * each record's local object by the number field or creates a new one, and copies the fields onto
 * it with fill. It then saves the whole batch in one call at the end. Subclasses only pass the
 * entity key and the number field.
 */
package kd.scm.common.eip.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * EIP查询结果导入：按编码新增或更新本地单据（资料），字段按名称赋值，列表字段为分录（整体替换）
 */
public abstract class AbstractEipDataHelper {

    private final String entityKey;
    /**
     * Read from each record and used as the lookup filter, so the record key must equal the local
     * field name.
     */
    private final String numberKey;

    /**
     * @param entityKey 本地实体标识
     * @param numberKey 编码字段（billno 或 number），按其匹配已导入的数据
     */
    protected AbstractEipDataHelper(String entityKey, String numberKey) {
        this.entityKey = entityKey;
        this.numberKey = numberKey;
    }

    /**
     * @param data 接口返回数据 {data: [记录...]}，记录的 id 为ERP内码，不作为本地id
     * @return 导入结果，例 pur_order：新增1条，更新0条
     */
    public String addEntity(Map<String, Object> data) {
        Object records = data.get("data");
        List<DynamicObject> bills = new ArrayList<>();
        int added = 0;
        if (records instanceof List) {
            for (Object record : (List<?>) records) {
                Map<String, Object> values = (Map<String, Object>) record;
                Object number = values.get(numberKey);
                // Records without a usable number are skipped, so they count neither as added nor
                // as updated.
                if (number == null || number.toString().trim().isEmpty()) {
                    continue;
                }
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(entityKey,
                        new QFilter[]{new QFilter(numberKey, "=", number.toString())});
                if (bill == null) {
                    bill = BusinessDataServiceHelper.newDynamicObject(entityKey);
                    // Only new objects are counted and updates are the rest, e.g. 3 saved with 1
                    // new gives 新增1条，更新2条.
                    added++;
                }
                fill(bill, values);
                bills.add(bill);
            }
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        return entityKey + "：新增" + added + "条，更新" + (bills.size() - added) + "条";
    }

    private static void fill(DynamicObject obj, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // The ERP id is never copied, so it cannot replace the local primary key; the match
            // ignores case, so ID and Id are skipped too.
            if ("id".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            if (value instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getKey());
                // Old rows are cleared so the entry ends with exactly the incoming rows, each
                // filled by these same rules.
                rows.clear();
                for (Object row : (List<?>) value) {
                    fill(rows.addNew(), (Map<String, Object>) row);
                }
            } else if (value instanceof Integer || value instanceof Long) {
                // Whole numbers go in as long and other numbers as BigDecimal built from their
                // text, so a Double 0.1 is stored as exactly 0.1.
                obj.set(entry.getKey(), ((Number) value).longValue());
            } else if (value instanceof Number) {
                obj.set(entry.getKey(), new BigDecimal(value.toString()));
            } else {
                obj.set(entry.getKey(), value);
            }
        }
    }
}
