/*
 * Reads precisions from the bill's currency objects. It falls back to a fixed default when the
 * bill, the currency property, the currency itself or its precision field is missing. For the
 * local amount precision, the fallback is the settlement currency's amount precision, which itself
 * falls back to 2.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别精度：取单据结算币别（curr）或本位币（loccurr）上的精度，单据没有币别时按默认精度
 */
public final class CurrencyUtils {

    private static final String CURR = "curr";
    private static final String LOCCURR = "loccurr";
    private static final String AMTPRECISION = "amtprecision";
    private static final String PRICEPRECISION = "priceprecision";

    /** 默认金额精度 */
    private static final int DEFAULT_AMT_PRECISION = 2;
    /** 默认单价精度 */
    private static final int DEFAULT_PRICE_PRECISION = 6;

    private CurrencyUtils() {
    }

    /**
     * 金额精度（结算币别）
     */
    public static int getAmtPrecision(DynamicObject bill) {
        return getPrecision(bill, CURR, AMTPRECISION, DEFAULT_AMT_PRECISION);
    }

    /**
     * 本位币金额精度，没有本位币时取结算币别的金额精度
     */
    public static int getLocalAmtPrecision(DynamicObject bill) {
        // The fallback is computed on every call. For example, with no loccurr and a curr
        // precision of 4 the result is 4; with neither it is 2.
        return getPrecision(bill, LOCCURR, AMTPRECISION, getAmtPrecision(bill));
    }

    /**
     * 单价精度（结算币别）
     */
    public static int getPircePrecision(DynamicObject bill) {
        return getPrecision(bill, CURR, PRICEPRECISION, DEFAULT_PRICE_PRECISION);
    }

    private static int getPrecision(DynamicObject bill, String currKey, String precisionKey, int defaultPrecision) {
        // containsProperty checks the bill's type, so a bill type without the currency field gets
        // the default instead of an error.
        if (bill == null || !bill.containsProperty(currKey)) {
            return defaultPrecision;
        }
        DynamicObject currency = bill.getDynamicObject(currKey);
        if (currency == null || !currency.containsProperty(precisionKey)) {
            return defaultPrecision;
        }
        return currency.getInt(precisionKey);
    }
}
