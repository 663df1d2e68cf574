/*
 * Copies chosen fields of one data row into a map from target field to text, converting
 * references, dates and decimals to strings first.
 */
package kd.scm.common.helper.transfer;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 字段传递：按映射（源字段 -> 目标字段）取出数据行的值，转为字符串
 */
public final class SDKTransferHelper {

    private SDKTransferHelper() {
    }

    /**
     * @param row 数据行
     * @param fieldMap 源字段 -> 目标字段
     * @param isContainNull 是否保留空值（空值传空串）
     * @return 目标字段 -> 值；基础资料取主键，日期为 yyyy-MM-dd HH:mm:ss
     */
    public static Map<String, String> executeTransfer(DynamicObject row, Map<String, String> fieldMap, Boolean isContainNull) {
        // A LinkedHashMap keeps the order of fieldMap's entries.
        Map<String, String> result = new LinkedHashMap<>();
        // A null row or null map gives an empty map, not null.
        if (row == null || fieldMap == null) {
            return result;
        }
        for (Map.Entry<String, String> field : fieldMap.entrySet()) {
            Object value = row.get(field.getKey());
            if (value instanceof DynamicObject) {
                // A reference value is replaced by its primary key, then turned into text.
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                // A new formatter for each value, so no formatter instance is shared between
                // calls.
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            } else if (value instanceof BigDecimal) {
                // toPlainString avoids exponent notation: 1E+3 becomes "1000".
                value = ((BigDecimal) value).toPlainString();
            }
            // Null and empty values are dropped unless isContainNull is TRUE; a null isContainNull
            // counts as false. Two sources mapped to one target leave the later value.
            if (value != null && !value.toString().isEmpty()) {
                result.put(field.getValue(), value.toString());
            } else if (Boolean.TRUE.equals(isContainNull)) {
                result.put(field.getValue(), "");
            }
        }
        return result;
    }
}
