/*
 * Gathers conversions shared across the module: values to BigDecimal, a material's quantity
 * between units via bd_measureunitconv, and arrays or collections to comma-joined text or Long
 * lists. For a unit conversion it first seeks a source-to-target rate, then the reverse rate,
 * which it inverts. The product is rounded to the target unit's precision. Each rate lookup is a
 * query, taking the material's own row before the general row with material 0, so one conversion
 * can cost up to four queries.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通用工具
 */
public class CommonUtil {

    private static final String UNIT_CONV = "bd_measureunitconv";

    /**
     * 空值或空串为0，否则转为数值
     */
    public static BigDecimal getBigDecimalPro(Object value) {
        // Null or blank text gives zero; any other text that is not a number makes new BigDecimal
        // throw NumberFormatException.
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    /**
     * 物料的数量从源单位换算为目标单位
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty,
            DynamicObject destUnit) {
        // A null material or unit is passed on as null, and the casts require long primary keys.
        return getDesQtyConv(material == null ? null : (Long) material.getPkValue(),
                srcUnit == null ? null : (Long) srcUnit.getPkValue(), qty, destUnit);
    }

    /**
     * 物料的数量从源单位换算为目标单位：按物料的换算率（bd_measureunitconv，物料为空的为通用换算率），
     * 结果按目标单位精度四舍五入；无目标单位、同一单位或无换算率时数量不变
     */
    public static BigDecimal getDesQtyConv(Long materialId, Long srcUnitId, BigDecimal qty, DynamicObject destUnit) {
        // Null qty, no target unit, no source unit or equal units return qty unchanged, possibly
        // null.
        if (qty == null || destUnit == null || srcUnitId == null || srcUnitId.equals(destUnit.getPkValue())) {
            return qty;
        }
        Long destUnitId = (Long) destUnit.getPkValue();
        BigDecimal rate = getConvRate(materialId, srcUnitId, destUnitId);
        if (rate == null) {
            BigDecimal reverse = getConvRate(materialId, destUnitId, srcUnitId);
            if (reverse == null || reverse.signum() == 0) {
                return qty;
            }
            // The reverse rate is inverted to 10 places. For example, a reverse rate of 3 gives
            // 0.3333333333, so 6 becomes 1.9999999998, which rounding to precision 2 turns into
            // 2.00.
            rate = BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
        }
        BigDecimal result = qty.multiply(rate);
        // Without a precision property the product keeps every digit but drops trailing zeros, so
        // 2.500 becomes 2.5.
        return destUnit.containsProperty("precision")
                ? result.setScale(destUnit.getInt("precision"), RoundingMode.HALF_UP)
                : result.stripTrailingZeros();
    }

    private static BigDecimal getConvRate(Long materialId, Long srcUnitId, Long destUnitId) {
        QFilter filter = new QFilter("srcunit", "=", srcUnitId).and("desunit", "=", destUnitId);
        // The material's own row wins over the general row; a null material goes straight to the
        // general row with material 0.
        for (Object material : new Object[] {materialId, 0L}) {
            if (material == null) {
                continue;
            }
            DynamicObject conv = QueryServiceHelper.queryOne(UNIT_CONV, "numerator,denominator",
                    new QFilter[] {filter, new QFilter("material", "=", material)});
            // Rate is numerator over denominator to 10 places, so 1 and 3 give 0.3333333333. A
            // zero denominator skips the row as if it were absent.
            if (conv != null && conv.getBigDecimal("denominator").signum() != 0) {
                return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10,
                        RoundingMode.HALF_UP);
            }
        }
        return null;
    }

    /**
     * 数组元素以逗号连接
     */
    public static String objs2str(Object[] objs) {
        return objs == null ? "" : collection2str(java.util.Arrays.asList(objs));
    }

    /**
     * 集合元素以逗号连接
     */
    public static String collection2str(Collection<?> values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (Object value : values) {
                // append writes null elements as "null", so [1, null, 3] gives "1,null,3".
                sb.append(sb.length() > 0 ? "," : "").append(value);
            }
        }
        return sb.toString();
    }

    /**
     * 集合或数组（字符串或数值）转为Long列表
     */
    public static List<Long> getLongList(Object values) {
        List<Long> list = new ArrayList<>();
        // Anything that is not a Collection or an Object array, including null and primitive
        // arrays, yields an empty list.
        Collection<?> items = values instanceof Collection ? (Collection<?>) values
                : values instanceof Object[] ? java.util.Arrays.asList((Object[]) values) : new ArrayList<>();
        for (Object item : items) {
            if (item != null && !item.toString().trim().isEmpty()) {
                // Null and blank items are skipped. Numbers are cut by longValue, so 2.9 gives 2,
                // and text must be a whole number or Long.valueOf throws NumberFormatException.
                list.add(item instanceof Number ? ((Number) item).longValue() : Long.valueOf(item.toString().trim()));
            }
        }
        return list;
    }
}
