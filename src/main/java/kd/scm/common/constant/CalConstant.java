/*
 * Shared BigDecimal constants for zero, one and one hundred.
 */
package kd.scm.common.constant;

import java.math.BigDecimal;

/**
 * 计算常量
 */
public class CalConstant {

    public static final BigDecimal BIGDECIMAL_ZERO = BigDecimal.ZERO;

    public static final BigDecimal BIGDECIMAL_ONE = BigDecimal.ONE;

    /**
     * Built from the int 100, so its scale is 0.
     */
    public static final BigDecimal BIGDECIMAL_ONEHUNDRED = new BigDecimal(100);

    private CalConstant() {
    }
}
