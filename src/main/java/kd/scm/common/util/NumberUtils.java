/*
 * Null-tolerant number helpers: null amounts become zero, negative precisions become zero, and the
 * zero test counts null as zero.
 */
package kd.scm.common.util;

import java.math.BigDecimal;

/**
 * 数值工具类
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * 空值按0处理
     */
    public static BigDecimal effectualNumeric(BigDecimal num) {
        return num == null ? BigDecimal.ZERO : num;
    }

    /**
     * 精度不能为负数
     */
    public static int effectualPrecision(int precision) {
        return precision < 0 ? 0 : precision;
    }

    /**
     * 空值或0返回true
     */
    public static boolean equalsZero(BigDecimal num) {
        // compareTo ignores scale, so 0.00 also counts as zero.
        return num == null || num.compareTo(BigDecimal.ZERO) == 0;
    }
}
