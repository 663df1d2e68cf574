package kd.scm.common.util.cal;

import static kd.scm.common.util.NumberUtils.effectualNumeric;
import static kd.scm.common.util.NumberUtils.effectualPrecision;
import static kd.scm.common.util.NumberUtils.equalsZero;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.TaxTypeEnum;

/**
 * 计算相关的工具类
 * 
 */
public final class CalculateUtils {

	/**
	 * Static helpers only, so no instances are ever created.
	 */
	private CalculateUtils() {
	}

	private static BigDecimal ZERO = CalConstant.BIGDECIMAL_ZERO;
	private static BigDecimal ONE = CalConstant.BIGDECIMAL_ONE;
	private static BigDecimal ONEHUNDRED = CalConstant.BIGDECIMAL_ONEHUNDRED;

	/**
	 * Percentage rates are divided by 100, which moves the decimal point two places, so two extra
	 * digits keep that exact. For example, 13.00 has scale 2, so 13.00/100 is kept at scale 4 as
	 * 0.1300.
	 */
	private static int getScale(BigDecimal num) {
		return num.scale() + 2;
	}

	/**
	 * Intermediate quotients keep 8 digits beyond the target precision so the final setScale does
	 * the real rounding. For example, scale 2 divides at 10 digits.
	 */
	private static int getScale(int scale) {
		return scale + 8;
	}

	/**
	 * 根据【折前含税单价*数量】与【含税金额】计算行折扣额
	 * @param taxPrice 折前含税单价
	 * @param qty 数量
	 * @param taxAmount 含税金额
	 * @param scale 金额精度
	 * @return 折扣额
	 */
	public static BigDecimal calDiscountAmountByTaxAmount(BigDecimal taxPrice, BigDecimal qty, BigDecimal taxAmount, int scale) {
		//折前含税单价*数量-含税金额
		return effectualNumeric(taxPrice).multiply(effectualNumeric(qty))
				.subtract(effectualNumeric(taxAmount))
				.setScale(scale, RoundingMode.HALF_UP);
	}
	
	/**
	 * 根据【折扣后含税单价】和【折扣前含税单价】计算【整单折扣率】
	 * @param actualTaxPrice 折扣后含税单价
	 * @param taxPrice 折扣前含税单价
	 * @param scale 精度
	 * @return 整单折扣率(%)
	 */
	public static BigDecimal calDiscountRateByActualTaxPrice(BigDecimal actualTaxPrice, BigDecimal taxPrice, int scale) {
		// A zero or missing pre-discount price leaves the rate at 1, so the result is 100%, not a
		// division by zero.
		BigDecimal discountRate = ONE;
		if (!equalsZero(taxPrice)) {
			// 1 - 折扣后含税单价/折扣前含税单价
			discountRate = ONE.subtract(effectualNumeric(actualTaxPrice).divide(effectualNumeric(taxPrice),10, RoundingMode.HALF_UP));

		}
		// The fraction becomes a percentage here. For example, 90/100 gives 1 - 0.9 = 0.1, which
		// becomes 10.00 at scale 2.
		discountRate = discountRate.multiply(ONEHUNDRED).setScale(scale, RoundingMode.HALF_UP);
		return discountRate;
	}

	/**
	 * 按行计算折扣额<br>
	 * 1、如果折扣类型为单价折扣，且单据行的含税标记为含税，则折扣额 = 折扣 * 数量<br>
	 * 2、如果折扣类型为单价折扣，且单据行的含税标记为不含税，则折扣额 = 折扣 * 数量 *（1 + 税率%）<br>
	 * 3、如果折扣类型为百分比折扣，则折扣额 = 折扣前含税单价 * 数量 * 折扣率%<br>
	 * 
	 * @param discountType 折扣类型
	 * @param discount 折扣
	 * @param qty 数量
	 * @param taxPrice 折扣前含税单价
	 * @param taxType 含税标记
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 折扣额
	 */
	public static BigDecimal calDiscountAmountByPercentNoScale(String discountType, BigDecimal discount, BigDecimal qty, BigDecimal taxPrice, String taxType,
			BigDecimal taxRate, int scale) {
		// Any missing operand yields zero rather than an exception.
		if (discount == null || qty == null || taxPrice == null) {
			return ZERO;
		}

		// "B" selects per-unit discount; any other type, including null, is treated as a
		// percentage discount.
		if ("B".equals(discountType)) {
			if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
				// 单价折扣且含税：折扣额 = 折扣 * 数量
				BigDecimal discountAmount = discount.multiply(qty);
				// Tax-inclusive pricing returns the product unrounded, and the scale argument is
				// not applied on this path.
				return discountAmount;
			}
			// 单价折扣且不含税：折扣额 = 折扣 * 数量 *（1 + 税率%）
			taxRate = taxRate.divide(ONEHUNDRED, getScale(taxRate), RoundingMode.HALF_UP);
			// Tax-exclusive per-unit discounts are grossed up by tax. For example, discount 2, qty
			// 3 and rate 13 give 6 * 1.13 = 6.78.
			BigDecimal discountAmount = discount.multiply(qty).multiply(ONE.add(taxRate));
			return discountAmount;
		}
		// The percentage path also returns an unrounded value.
		return calDiscountAmountByPercentNoScale(discount, qty, taxPrice, scale);
	}

	/**
	 * 如果折扣类型为百分比折扣，则折扣额 = 折扣前含税单价 * 数量 * 折扣率%<br>
	 * @param discount 折扣
	 * @param qty 数量
	 * @param taxPrice 折扣前含税单价
	 * @param scale 精度
	 * @return 折扣额
	 */
	public static BigDecimal calDiscountAmountByPercentNoScale(BigDecimal discount, BigDecimal qty, BigDecimal taxPrice,int scale) {
		if (discount == null || qty == null || taxPrice == null) {
			return ZERO;
		}
		// x% -> x/100
		// 折扣率1%，转化为0.01
		discount = discount.divide(ONEHUNDRED, getScale(discount), RoundingMode.HALF_UP);
		// 折扣额 = 折扣前含税单价 * 数量 * 折扣率%
		BigDecimal discountAmount = ZERO;
		// The result keeps full precision. For example, price 100, qty 2 and 10% give 20.000, and
		// callers round it if needed.
		discountAmount = taxPrice.multiply(qty).multiply(discount);
		return discountAmount;
	}
	
	/**
	 * 如果折扣类型为百分比折扣，则折扣额 = 折扣前含税单价 * 数量 * 折扣率%，结果按精度四舍五入<br>
	 * @param discount 折扣
	 * @param qty 数量
	 * @param taxPrice 折扣前含税单价
	 * @param scale 精度
	 * @return 折扣额
	 */
	public static BigDecimal calDiscountAmountByPercent(BigDecimal discount, BigDecimal qty, BigDecimal taxPrice,int scale) {
		// 折扣额 = 折扣前含税单价 * 数量 * 折扣率%
		BigDecimal discountAmount = calDiscountAmountByPercentNoScale(discount, qty, taxPrice, scale);
		// Only this variant rounds to the requested scale.
		discountAmount = discountAmount.setScale(scale, RoundingMode.HALF_UP);
		return discountAmount;
	}

	/**
	 * 按行计算折扣<br>
	 * 1、如果折扣类型为单价折扣，则单位折扣 = 折扣额 / 数量（按精度四舍五入，数量为0时返回0）<br>
	 * 2、如果折扣类型为百分比折扣，则折扣率 = 折扣额 * 100 /（折扣前含税单价 * 数量）<br>
	 * 
	 * @param discountType 折扣类型
	 * @param discountAmount 折扣额
	 * @param qty 数量
	 * @param taxPrice 折扣前含税单价
	 * @param scale 精度
	 * @return 折扣
	 */
	public static BigDecimal calDiscountByPercent(String discountType, BigDecimal discountAmount, BigDecimal qty, BigDecimal taxPrice,int scale) {
		// Missing inputs return zero for both discount types.
		if (discountAmount == null || qty == null || taxPrice == null) {
			return ZERO;
		}
		if ("B".equals(discountType)) {
            discountAmount = effectualNumeric(discountAmount);
            // The per-unit discount is the line discount amount spread over the quantity.
            BigDecimal discount = ZERO;
            if (qty.compareTo(ZERO) != 0) {
                discount = discountAmount.divide(qty, scale, RoundingMode.HALF_UP);
            }
			return discount;
		}
		// Percentage case: the discount amount is expressed as a percent of the gross line.
		return calDiscountByPercent(discountAmount, qty, taxPrice, scale);
	}

	/**
	 * 如果折扣类型为百分比折扣，则折扣率 = 折扣额 * 100 /（折扣前含税单价*数量）；数量或单价不为正数时返回0
	 * @param discountAmount 折扣额
	 * @param qty 数量
	 * @param taxPrice 折扣前含税单价
	 * @param scale 精度
	 * @return 折扣率（%）
	 */
	public static BigDecimal calDiscountByPercent(BigDecimal discountAmount, BigDecimal qty, BigDecimal taxPrice,int scale) {
		if (discountAmount == null || qty == null || taxPrice == null) {
			return ZERO;
		}
		// 折扣类型为百分比折扣
		// 折扣额*100/(折扣前含税单价*数量)
		BigDecimal discount = ZERO;
		// Non-positive quantity or price returns 0 rather than dividing by zero or producing a
		// sign-flipped rate.
		if(qty.compareTo(ZERO) > 0 && taxPrice.compareTo(ZERO) > 0){
		    // Example: discount amount 20 with price 100 and qty 2 gives 2000/200 = 10.00%.
		    discount = effectualNumeric(discountAmount).multiply(ONEHUNDRED).divide(effectualNumeric(taxPrice).multiply(qty), scale, RoundingMode.HALF_UP);
		}
		return discount;
	}

	/**
	 * 按单价折扣计算折扣额，即：折扣额 = 数量 * 单位折扣，不含税时再乘以（1 + 税率%）<br>
	 * @param discountRate 单位折扣
	 * @param qty 数量
	 * @param taxRate 税率
	 * @param scale 精度
	 * @param isInTax 含税
	 * @return 折扣额
	 */
	public static BigDecimal calDiscountAmountByPerunit(BigDecimal discountRate, BigDecimal qty, BigDecimal taxRate, int scale,
			boolean isInTax) {
		// A missing tax rate counts as 0%, so only a missing discount or quantity returns zero.
		if (taxRate == null) {
			taxRate = ZERO;
		}
		if (discountRate == null || qty == null || taxRate == null) {
			return ZERO;
		}

		BigDecimal discountAmount = null;
		discountAmount = qty.multiply(discountRate);
		// Only tax-exclusive lines are grossed up by (1 + rate%).
		if (!isInTax) {
			discountAmount = discountAmount.multiply(ONE.add(taxRate.divide(ONEHUNDRED,getScale(taxRate), RoundingMode.HALF_UP)));
		}
		// Rounding happens once, after the tax factor, so the gross-up is not applied to an
		// already rounded value.
		discountAmount = discountAmount.setScale(scale, RoundingMode.HALF_UP);
		return discountAmount;
	}

	/**
	 * 根据不含税单价和税率计算含税单价，即：含税单价=不含税单价*（1+税率）
	 * @param price 不含税单价
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 含税单价
	 */
	public static BigDecimal calTaxPrice(BigDecimal price, BigDecimal taxRate, int scale) {
		BigDecimal taxPrice = calTaxPriceNoScale(price, taxRate, scale);
		taxPrice = taxPrice.setScale(scale, RoundingMode.HALF_UP);
		return taxPrice;
	}

	/**
	 * 根据不含税单价和税率计算含税单价，即：含税单价=不含税单价*（1+税率）
	 * @param price 不含税单价
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 含税单价
	 */
	public static BigDecimal calTaxPriceNoScale(BigDecimal price, BigDecimal taxRate, int scale) {
		if (price == null) {
			return ZERO;
		}
		// A missing rate is treated through effectualNumeric before dividing, while a missing
		// price short-circuits to zero above.
		taxRate = effectualNumeric(taxRate);
		BigDecimal taxPrice = null;
		// 11% -> 0.11
		// 税率11%，转化为0.11
		taxRate = taxRate.divide(ONEHUNDRED, getScale(taxRate), RoundingMode.HALF_UP);
		// 含税单价 = 不含税单价*（1+税率）
		taxPrice = price.multiply(ONE.add(taxRate));
		// Unrounded, so callers chaining further steps avoid compounding rounding; calTaxPrice
		// rounds it.
		return taxPrice;
	}

	/**
	 * 根据单价和税率计算含税单价，即：含税单价=单价/（1-税率）
	 * @param price 单价
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 含税单价
	 */
	public static BigDecimal calTaxPriceInTax(BigDecimal price, BigDecimal taxRate, int scale) {
		if (price == null) {
			return ZERO;
		}
		// This variant divides by (1 - rate) instead of multiplying by (1 + rate).
		taxRate = effectualNumeric(taxRate);
		BigDecimal taxPrice = null;
		// 11% -> 0.11
		// 税率11%，转化为0.11
		taxRate = taxRate.divide(ONEHUNDRED, getScale(taxRate), RoundingMode.HALF_UP);
		// 含税单价 = 单价/（1-税率）
		taxPrice = price.setScale(scale, RoundingMode.HALF_UP).divide(ONE.subtract(taxRate), scale, RoundingMode.HALF_UP);
		return taxPrice;
	}

	/**
	 * 按金额和税率，计算含税金额 = 金额 * （ 1+ 税率）
	 * @param amount 金额
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 含税金额
	 */
	public static BigDecimal calTaxAmountByAmount(BigDecimal amount, BigDecimal taxRate, int scale) {
		// Null amount and rate are normalised rather than rejected, unlike the price variants.
		amount = effectualNumeric(amount);
		taxRate = effectualNumeric(taxRate);
		BigDecimal totalTaxAmount = null;
		// 0.11
		taxRate = taxRate.divide(ONEHUNDRED, getScale(taxRate), RoundingMode.HALF_UP);
		// 含税金额=金额*（1+税率）
		totalTaxAmount = amount.multiply(ONE.add(taxRate));
		// Example: amount 100 at 13% gives 113.00 at scale 2.
		totalTaxAmount = totalTaxAmount.setScale(scale, RoundingMode.HALF_UP);
		return totalTaxAmount;
	}

	/**
	 * 含税金额 = 金额 *（ 1 - 折扣率%）*（1 + 税率%）；单价折扣时金额为 数量 *（单价 - 折扣）
	 * @param discountType 折扣类型
	 * @param qty 数量
	 * @param price 单价
	 * @param discount 折扣
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 含税金额
	 */
	public static BigDecimal calTaxAmountByPrice(String discountType, BigDecimal qty, BigDecimal price, BigDecimal discount, BigDecimal taxRate,int scale) {
		price = effectualNumeric(price);
		qty = effectualNumeric(qty);
		BigDecimal totalTaxAmount = null;
		// 0.11
		taxRate = taxRate.divide(ONEHUNDRED, getScale(taxRate), RoundingMode.HALF_UP);
		// 含税金额 = 金额 *（ 1 - 折扣率%）*（1 + 税率%）
		BigDecimal taxAmount = BigDecimal.ZERO;
    	// For "B" the discount is a per-unit amount subtracted from the price; otherwise it is a
    	// percent of the gross.
    	if ("B".equals(discountType)) {
            discount = effectualNumeric(discount);
            taxAmount = qty.multiply(price.subtract(discount));
		} else {
            discount = effectualNumeric(discount);
            discount = discount.divide(ONEHUNDRED, getScale(discount), RoundingMode.HALF_UP);
            taxAmount = qty.multiply(price).multiply(ONE.subtract(discount));
		}
        // The net amount is rounded before tax is taken, and the tax is rounded separately.
        taxAmount = taxAmount.setScale(scale, RoundingMode.HALF_UP);
        // The total is therefore rounded net plus rounded tax. For example, qty 3 at 33.333 gives
        // 99.999, which rounds to 100.00; tax 13.00 then gives 113.00.
        BigDecimal tax = taxAmount.multiply(taxRate).setScale(scale, RoundingMode.HALF_UP);

		totalTaxAmount = taxAmount.add(tax);
		return totalTaxAmount;
	}

	/**
	 * 按含税金额计算折前含税单价，即：
	 * 单价折扣：折前含税单价=（含税金额/数量）+折扣；百分比折扣：折前含税单价=（含税金额/数量）/(1-折扣率)
	 * @param discountType 折扣类型
	 * @param taxAmount 含税金额
	 * @param qty 数量
	 * @param discountRate 折扣
	 * @param scale 精度
	 * @return 折前含税单价
	 */
	public static BigDecimal calTaxPrice(String discountType, BigDecimal taxAmount, BigDecimal qty, BigDecimal discountRate, int scale) {
		BigDecimal taxPrice = calTaxPriceNoScale(discountType, taxAmount, qty, discountRate, scale);
		taxPrice = taxPrice.setScale(scale, RoundingMode.HALF_UP);
		return taxPrice;
	}

	/**
	 * 按含税金额计算折前含税单价，即：
	 * 单价折扣：折前含税单价=（含税金额/数量）+折扣；百分比折扣：折前含税单价=（含税金额/数量）/(1-折扣率)
	 * @param discountType 折扣类型
	 * @param taxAmount 含税金额
	 * @param qty 数量
	 * @param discountRate 折扣
	 * @param scale 精度
	 * @return 折前含税单价
	 */
	public static BigDecimal calTaxPriceNoScale(String discountType, BigDecimal taxAmount, BigDecimal qty, BigDecimal discountRate, int scale) {
		// A zero or missing quantity returns 0 to avoid division by zero.
		if (qty == null || qty.compareTo(ZERO) == 0) {
			return ZERO;
		}
		// A zero or missing amount also returns 0 for both discount types, even when a per-unit
		// discount is set.
		if (taxAmount == null || ZERO.compareTo(taxAmount) == 0) {
			return ZERO;
		}

		if ("B".equals(discountType)) {
			// 单价折扣
			// 折前含税单价=（含税金额/数量）+折扣
		    discountRate = effectualNumeric(discountRate);
		    taxAmount   = effectualNumeric(taxAmount);
			// Example: amount 90, qty 3 and per-unit discount 5 give 30 + 5 = 35.
			BigDecimal taxPrice = taxAmount.divide(qty, getScale(scale), RoundingMode.HALF_UP).add(discountRate);
			return taxPrice;
		}
		// 百分比折扣
		// 折前含税单价=（含税金额/数量）/(1-折扣率(百分比折扣)
		// 例：1000(含税金额) / 2(数量) / (1 - 0.1) = 555.55...(折前单价)
		// 折扣率(百分比折扣)， x% -> x/100 ， 1% -> 0.01
		taxAmount    = effectualNumeric(taxAmount);
		discountRate = effectualNumeric(discountRate);
		BigDecimal taxPrice = BigDecimal.ZERO;
		// 1% -> 0.01
		discountRate = discountRate.divide(ONEHUNDRED, getScale(discountRate), RoundingMode.HALF_UP);
		// A 100% discount makes this zero; that case returns 0 below instead of dividing.
		BigDecimal subRate = ONE.subtract(discountRate);
		// 非法百分比折扣
		if (subRate == null || ZERO.compareTo(subRate) == 0) {
			return ZERO;
		}
		// Both divisions use scale + 8 digits, so only the caller's final setScale determines the
		// visible rounding.
		taxPrice = taxAmount.divide(qty, getScale(scale), RoundingMode.HALF_UP).divide(subRate, getScale(scale), RoundingMode.HALF_UP);
		return taxPrice;
	}

	/**
	 * 按含税金额计算折前含税单价，即：
	 * 折前含税单价=（含税金额/数量）/(1-折扣率(百分比折扣))
	 * @param taxAmount 含税金额
	 * @param qty 数量
	 * @param discountRate 折扣
	 * @param scale 精度
	 * @return 折前含税单价
	 */
	public static BigDecimal calTaxPrice(BigDecimal taxAmount, BigDecimal qty, BigDecimal discountRate, int scale) {
		// Same guards as the typed variant, but this variant always applies the percentage
		// formula.
		if (qty == null || qty.compareTo(ZERO) == 0) {
			return ZERO;
		}
		if (taxAmount == null || ZERO.compareTo(taxAmount) == 0) {
			return ZERO;
		}
		// 百分比折扣
		// 折前含税单价=（含税金额/数量）/(1-折扣率(百分比折扣)
		// 例：1000(含税金额) / 2(数量) / (1 - 0.1) = 555.55...(折前单价)
		// 折扣率(百分比折扣)， x% -> x/100 ， 1% -> 0.01
		taxAmount    = effectualNumeric(taxAmount);
		discountRate = effectualNumeric(discountRate);
		BigDecimal taxPrice = null;
		// 1% -> 0.01
		discountRate = discountRate.divide(ONEHUNDRED, getScale(discountRate), RoundingMode.HALF_UP);
		BigDecimal subRate = ONE.subtract(discountRate);
		// 非法百分比折扣
		if (subRate == null || ZERO.compareTo(subRate) == 0) {
			return ZERO;
		}
		taxPrice = taxAmount.divide(qty, getScale(scale), RoundingMode.HALF_UP).divide(subRate, getScale(scale), RoundingMode.HALF_UP);
		// Rounded here, whereas calTaxPriceNoScale leaves full precision.
		taxPrice = taxPrice.setScale(scale, RoundingMode.HALF_UP);
		return taxPrice;
	}

	/**
	 * 按金额计算实际单价，即：实际单价 = 金额/数量
	 * @param amount 金额
	 * @param qty 数量
	 * @param scale 精度
	 * @return 实际单价
	 */
	public static BigDecimal calActualPrice(BigDecimal amount, BigDecimal qty, int scale) {
		amount = effectualNumeric(amount);
		qty     = effectualNumeric(qty);
		// A zero or missing quantity gives 0 instead of an ArithmeticException.
		if (qty.compareTo(ZERO) == 0) {
			return ZERO;
		}
		// Example: 100 / 3 at scale 2 gives 33.33.
		return amount.divide(qty, scale, RoundingMode.HALF_UP);
	}

	/**
	 * 按含税金额计算含税的实际单价
	 * @param taxAmount 含税金额
	 * @param qty 数量
	 * @param scale 精度
	 * @return 完结含税单价
	 */
	public static BigDecimal calActualTaxPrice(BigDecimal taxAmount, BigDecimal qty, int scale) {
		taxAmount = effectualNumeric(taxAmount);
		qty = effectualNumeric(qty);
		if (qty.compareTo(ZERO) == 0) {
			return ZERO;
		}
		// Same as calActualPrice; the result is rounded directly by the division.
		BigDecimal actualPrice = taxAmount.divide(qty, scale, RoundingMode.HALF_UP);
		return actualPrice;
	}

	/**
	 * 按百分比折扣计算实际折扣后单价
	 * @param discountRate 折扣
	 * @param price 折前含税/不含税单价
	 * @param scale 精度
	 * @return 按百分比折扣折后单价
	 */
	public static BigDecimal calActualPriceByPercent(BigDecimal discountRate, BigDecimal price, int scale) {
		// A missing price returns 0, and a missing rate is normalised, which by the formula means
		// no discount when it becomes zero.
		if (price == null) {
			return ZERO;
		}
		// 0.01
		discountRate = effectualNumeric(discountRate);
		discountRate = discountRate.divide(ONEHUNDRED, getScale(discountRate), RoundingMode.HALF_UP);
		BigDecimal actualPrice = null;
		// 单价*（1-折扣率）
		actualPrice = price.multiply(ONE.subtract(discountRate));
		actualPrice = actualPrice.setScale(scale, RoundingMode.HALF_UP);
		return actualPrice;
	}
	
	/**
	 * 按百分比折扣计算实际含税折扣后单价
	 * @param taxPrice 折前含税单价
	 * @param discountRate 折扣
	 * @param scale 精度
	 * @return 按百分比折扣折后含税单价
	 */
	public static BigDecimal calActualTaxPriceByPercent(BigDecimal taxPrice, BigDecimal discountRate, int scale) {
		if (taxPrice == null) {
			return ZERO;
		}
		// 0.01
		discountRate = effectualNumeric(discountRate);
		discountRate = discountRate.divide(ONEHUNDRED, getScale(discountRate), RoundingMode.HALF_UP);
		// 含税单价*（1-折扣率）
		BigDecimal discountTaxPrice = taxPrice.multiply(ONE.subtract(discountRate));
		discountTaxPrice = discountTaxPrice.setScale(scale, RoundingMode.HALF_UP);
		return discountTaxPrice;
	}

	/**
	 * 行金额 = 数量 * 不含税单价
	 * @param qty 数量
	 * @param actualPrice 不含税单价
	 * @param scale 精度
	 * @return 行金额
	 */
	public static BigDecimal calAmount(BigDecimal qty, BigDecimal actualPrice, int scale) {
	    // Either operand missing gives 0; both present are normalised and multiplied.
	    if (qty != null && actualPrice != null) {
            BigDecimal amount = effectualNumeric(qty).multiply(effectualNumeric(actualPrice));
            amount = amount.setScale(scale, RoundingMode.HALF_UP);
            return amount;
	    }
	    return ZERO;
	}

	/**
	 * 含税金额-税额=不含税的金额
	 * @param taxAmount 含税金额
	 * @param tax 税额
	 * @param scale 精度
	 * @return 完结不含税金额
	 */
	public static BigDecimal calAmountInTax(BigDecimal taxAmount, BigDecimal tax, int scale) {
		BigDecimal amount = calAmountInTaxNoScale(taxAmount, tax, scale);
		amount = amount.setScale(scale, RoundingMode.HALF_UP);
		return amount;
	}

	/**
	 * 含税金额-税额=不含税的金额
	 * @param taxAmount 含税金额
	 * @param tax 税额
	 * @param scale 精度
	 * @return 完结不含税金额
	 */
	public static BigDecimal calAmountInTaxNoScale(BigDecimal taxAmount, BigDecimal tax, int scale) {
		taxAmount = effectualNumeric(taxAmount);
		tax   = effectualNumeric(tax);
		// Example: 113 - 13 = 100, left unrounded here.
		BigDecimal amount = taxAmount.subtract(tax);
		return amount;
	}

	/**
	 * 根据折扣计算金额 x*y*(1-s)，其中：s为折扣（百分比表示，0-100）；单价折扣时为 x*(y-s)。
	 * @param discountType 折扣类型
	 * @param qty 数量
	 * @param price 折前单价
	 * @param discountRate 折扣
	 * @param scale 精度
	 * @return 金额
	 */
	public static BigDecimal calAmountByDiscountPercent(String discountType, BigDecimal qty, BigDecimal price, BigDecimal discountRate, int scale) {
		BigDecimal amount = calAmountByDiscountPercentNoScale(discountType, qty, price, discountRate, scale);
		amount = amount.setScale(scale, RoundingMode.HALF_UP);
		return amount;
	}

	/**
	 * 根据折扣计算金额 x*y*(1-s)，其中：s为折扣（百分比表示，0-100）；单价折扣时为 x*(y-s)。
	 * @param discountType 折扣类型
	 * @param qty 数量
	 * @param price 折前单价
	 * @param discountRate 折扣
	 * @param scale 精度
	 * @return 金额
	 */
	public static BigDecimal calAmountByDiscountPercentNoScale(String discountType, BigDecimal qty, BigDecimal price, BigDecimal discountRate, int scale) {
		// For "B" the discount is subtracted per unit, so qty 2, price 50 and discount 5 give 90.
		if ("B".equals(discountType)) {
			// 金额=（单价-折扣）*数量
            discountRate = effectualNumeric(discountRate);
            qty     = effectualNumeric(qty);
            price   = effectualNumeric(price);
            BigDecimal discountAmount = qty.multiply(price.subtract(discountRate));
            return discountAmount;
		}
		
		// Any other type uses the percentage formula and stays unrounded.
		return calAmountByDiscountPercentNoScale(qty, price, discountRate, scale);
	}

	/**
	 * 根据折扣计算金额 x*y*(1-s)，其中：s为折扣（百分比表示，0-100）。
	 * @param qty 数量
	 * @param price 折前单价
	 * @param discountRate 折扣(百分比)
	 * @param scale 精度
	 * @return 金额
	 */
	public static BigDecimal calAmountByDiscountPercent(BigDecimal qty, BigDecimal price, BigDecimal discountRate, int scale) {
		BigDecimal amount = calAmountByDiscountPercentNoScale(qty, price, discountRate, scale);
		amount = amount.setScale(scale, RoundingMode.HALF_UP);
		return amount;
	}

	/**
	 * 根据折扣计算金额 x*y*(1-s)，其中：s为折扣（百分比表示，0-100）。
	 * @param qty 数量
	 * @param price 折前单价
	 * @param discountRate 折扣(百分比)
	 * @param scale 精度
	 * @return 金额
	 */
	public static BigDecimal calAmountByDiscountPercentNoScale(BigDecimal qty, BigDecimal price, BigDecimal discountRate, int scale) {
		qty = effectualNumeric(qty);
		price = effectualNumeric(price);
		discountRate = effectualNumeric(discountRate);
		// x% -> x/100
		// 1% -> 0.01
		discountRate = discountRate.divide(ONEHUNDRED, getScale(discountRate), RoundingMode.HALF_UP);
		// Example: qty 2, price 50 and 10% give 100 * 0.9 = 90.
		BigDecimal amount = qty.multiply(price).multiply(ONE.subtract(discountRate));
		return amount;
	}

	/**
	 * 按含税/不含税金额、税率计算税额，计算结果不四舍五入
	 * @param amount 含税金额 / 不含税的实际金额
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 本次税额
	 */
	public static BigDecimal calTaxNoScale(BigDecimal amount, BigDecimal taxRate, int scale) {
		// Missing amount or rate returns 0 instead of being normalised.
		if (amount == null || taxRate == null) {
			return ZERO;
		}

        taxRate = effectualNumeric(taxRate);
		// 11% -> 0.11
		// 税率11%，转化为0.11
		taxRate = taxRate.divide(ONEHUNDRED, getScale(taxRate), RoundingMode.HALF_UP);
		// 金额*（税率）
		BigDecimal tax = amount.multiply(taxRate);
		return tax;
	}

	/**
	 * 按含税/不含税金额、税率计算税额，计算结果四舍五入
	 * @param amount 含税金额 / 不含税的实际金额
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 本次税额
	 */
	public static BigDecimal calTax(BigDecimal amount, BigDecimal taxRate, int scale) {
		BigDecimal tax = calTaxNoScale(amount, taxRate, scale);
		tax = tax.setScale(scale, RoundingMode.HALF_UP);
		return tax;
	}

	/**
	 * 已知含税金额和税率计算税额（价格不含税的情况），计算结果不四舍五入
	 * @param taxAmount 含税金额
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 本次税额
	 */
	public static BigDecimal calTaxWhenPriceExludeTaxNoScale(BigDecimal taxAmount, BigDecimal taxRate, int scale) {
		taxAmount = effectualNumeric(taxAmount);
		taxRate = effectualNumeric(taxRate);
		// 11% -> 0.11
		// 税率11%，转化为0.11
		taxRate = taxRate.divide(ONEHUNDRED, getScale(taxRate), RoundingMode.HALF_UP);
		BigDecimal tax = ZERO;
		// The tax is extracted from a gross amount: gross/(1+r)*r; a rate of -100% (divisor 0)
		// gives 0.
		if (ONE.add(taxRate).compareTo(ZERO) != 0) {
			// Example: 113 at 13% gives 113/1.13 = 100, times 0.13 = 13. The division keeps scale
			// + 8 digits.
			tax = taxAmount.divide(ONE.add(taxRate), getScale(scale), RoundingMode.HALF_UP).multiply(taxRate);
		}
		return tax;
	}

	/**
	 * 已知含税金额和税率计算税额（价格不含税的情况），计算结果四舍五入
	 * @param taxAmount 含税金额
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 本次税额
	 */
	public static BigDecimal calTaxWhenPriceExludeTax(BigDecimal taxAmount, BigDecimal taxRate, int scale) {
		BigDecimal tax = calTaxWhenPriceExludeTaxNoScale(taxAmount, taxRate, scale);
		tax = tax.setScale(scale, RoundingMode.HALF_UP);
		return tax;
	}

	/**
	 * 已知含税金额和税率计算税额（价格含税的情况），计算结果不四舍五入
	 * @param taxAmount 含税金额
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 本次税额
	 */
	public static BigDecimal calTaxWhenPriceInludeTaxNoScale(BigDecimal taxAmount, BigDecimal taxRate, int scale) {
		taxAmount = effectualNumeric(taxAmount);
		taxRate = effectualNumeric(taxRate);
		// 11% -> 0.11
		// 税率11%，转化为0.11
		taxRate = taxRate.divide(ONEHUNDRED, getScale(taxRate), RoundingMode.HALF_UP);
		// Tax-inclusive pricing multiplies the gross by the rate directly, with no back-out
		// division.
		BigDecimal tax = taxAmount.multiply(taxRate);
		return tax;
	}

	/**
	 * 已知含税金额和税率计算税额（价格含税的情况），计算结果四舍五入
	 * @param taxAmount 含税金额
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 本次税额
	 */
	public static BigDecimal calTaxWhenPriceInludeTax(BigDecimal taxAmount, BigDecimal taxRate, int scale) {
		BigDecimal tax = calTaxWhenPriceInludeTaxNoScale(taxAmount, taxRate, scale);
		tax = tax.setScale(scale, RoundingMode.HALF_UP);
		return tax;
	}

	/**
	 * 含税金额＝金额＋本次税额，计算结果不四舍五入
	 * @param amount 金额
	 * @param tax 本次税额
	 * @param scale 精度
	 * @return 含税金额
	 */
	public static BigDecimal calTaxAmount(BigDecimal amount, BigDecimal tax, int scale) {
        // Missing operands are normalised, and the sum is returned unrounded despite the scale
        // argument.
        amount   = effectualNumeric(amount);
        tax = effectualNumeric(tax);

		BigDecimal totalTaxAmount = amount.add(tax);
		return totalTaxAmount;
	}

	/**
	 * 含税金额 = 数量*含税单价 - 折扣额；单价折扣时折扣额 = 数量*折扣，百分比折扣时折扣额 = 数量*含税单价*折扣率%
	 * @param discountType 折扣类型
	 * @param qty 数量
	 * @param taxPrice 含税单价
	 * @param discountRate 折扣率
	 * @param scale 精度
	 * @return 含税金额
	 */
	public static BigDecimal calTaxAmountByDiscountPercent(String discountType, BigDecimal qty, BigDecimal taxPrice, BigDecimal discountRate, int scale) {
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
        qty      = effectualNumeric(qty);
        taxPrice = effectualNumeric(taxPrice);

        if ("B".equals(discountType)) {
            discountRate = effectualNumeric(discountRate);
            // The per-unit discount amount is rounded before subtraction, but the resulting total
            // is not rounded.
            BigDecimal discountAmount = qty.multiply(discountRate).setScale(scale,RoundingMode.HALF_UP);
            totalTaxAmount = qty.multiply(taxPrice).subtract(discountAmount);
		} else {
            discountRate = effectualNumeric(discountRate);
            discountRate = discountRate.divide(ONEHUNDRED, getScale(discountRate), RoundingMode.HALF_UP);
            // The percentage discount amount is rounded first. For example, 3 * 33.33 * 0.1 =
            // 9.999, which becomes 10.00, so 99.99 - 10.00 = 89.99.
            BigDecimal discountAmount = qty.multiply(taxPrice).multiply(discountRate).setScale(scale,RoundingMode.HALF_UP);
            totalTaxAmount = qty.multiply(taxPrice).subtract(discountAmount);
		}
		return totalTaxAmount;
	}

	/**
	 * 含税金额 = 数量*含税单价*(1-折扣率)
	 * @param qty 数量
	 * @param taxPrice 含税单价
	 * @param discountRate 折扣率
	 * @param scale 精度
	 * @return 含税金额
	 */
	public static BigDecimal calTaxAmountByDiscountPercent(BigDecimal qty, BigDecimal taxPrice, BigDecimal discountRate, int scale) {
		qty  = effectualNumeric(qty);
		taxPrice = effectualNumeric(taxPrice);
		discountRate = effectualNumeric(discountRate);
		// Unlike the typed variant, the discount is applied as a factor and the total is rounded
		// once.
		BigDecimal totalTaxAmount = qty.multiply(taxPrice).multiply(ONE.subtract(discountRate.divide(ONEHUNDRED, getScale(discountRate), RoundingMode.HALF_UP)));
		totalTaxAmount = totalTaxAmount.setScale(scale, RoundingMode.HALF_UP);
		return totalTaxAmount;
	}

	/**
	 * 整单的预付款额 = 各行含税金额的合计 * 预付款比例%
	 * 预付款比例%为： 0 - 100
	 * @param totalTaxAmount 总含税金额
	 * @param prepaymentRate 预付款比例
	 * @param scale 精度
	 * @return 本次预付款额
	 */
	public static BigDecimal calPrepayment(BigDecimal totalTaxAmount, BigDecimal prepaymentRate, int scale) {
		// Normalised first, so a missing rate becomes a zero rate and gives zero prepayment.
		BigDecimal rate = effectualNumeric(prepaymentRate);
		// 11% -> 0.11
		// 预付款比例99%，转化为0.99
		rate = rate.divide(ONEHUNDRED, getScale(rate), RoundingMode.HALF_UP);

		BigDecimal prepayment = ZERO;
		// A zero total or zero rate short-circuits to 0.
		if (!equalsZero(totalTaxAmount) && !equalsZero(rate)) {
            // The precision goes through effectualPrecision; ROUND_HALF_UP is the legacy constant
            // for the same HALF_UP mode.
            prepayment = effectualNumeric(rate).multiply(effectualNumeric(totalTaxAmount)).setScale(effectualPrecision(scale), BigDecimal.ROUND_HALF_UP);
            
		}
		return prepayment;
	}

	/**
	 * 整单的预付款额 = 各行含税金额的合计 * 预付款比例%
	 * 百分比形式
	 * @param totalTaxAmounts 各行含税金额
	 * @param prepaymentRate 预付款比例
	 * @param scale 精度
	 * @return 本次预付款额
	 */
	public static BigDecimal calPrepayment(BigDecimal[] totalTaxAmounts, BigDecimal prepaymentRate, int scale) {
		// A missing rate, or an empty or missing array, gives 0.
		if ((prepaymentRate == null) || (totalTaxAmounts == null) || (totalTaxAmounts.length == 0)) {
			return ZERO;
		}
		BigDecimal totalTaxAmount = ZERO;
		int num = totalTaxAmounts.length;
		for (int i = 0; i < num; i++) {
			// Null rows are skipped, so they contribute nothing to the sum.
			if (totalTaxAmounts[i] != null) {
				totalTaxAmount = totalTaxAmount.add(totalTaxAmounts[i]);
			}
		}
		prepaymentRate = prepaymentRate.divide(ONEHUNDRED, getScale(prepaymentRate), RoundingMode.HALF_UP);
		// 本次预付款额 = 各行含税金额的合计 * 预付款比例%
		BigDecimal prepayment = prepaymentRate.multiply(totalTaxAmount).setScale(scale, RoundingMode.HALF_UP);
		return prepayment;
	}

	/**
	 * 不含税单价 = 含税单价/（1 + 税率）
	 * @param taxPrice 含税单价
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 不含税单价
	 */
	public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal taxRate, int scale) {
		BigDecimal price = calPriceNoScale(taxPrice, taxRate, scale);
		price = price.setScale(scale, RoundingMode.HALF_UP);
		return price;
	}

	/**
	 * 不含税单价 = 含税单价/（1 + 税率）
	 * @param taxPrice 含税单价
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 不含税单价
	 */
	public static BigDecimal calPriceNoScale(BigDecimal taxPrice, BigDecimal taxRate, int scale) {
		if (taxPrice == null) {
			return ZERO;
		}
        taxRate = effectualNumeric(taxRate);
		BigDecimal price = null;
		// 1% -> 0.01
		price = taxPrice.divide(ONE.add(taxRate.divide(ONEHUNDRED, getScale(taxRate), RoundingMode.HALF_UP)), getScale(scale), RoundingMode.HALF_UP);
		return price;
	}
	
	/**
	 * 单价折扣：单价 = （金额/数量）+折扣；百分比折扣：单价 = 金额/数量/（1 - 折扣）
	 * @param discountType 折扣类型
	 * @param amount 含税金额、不含税金额
	 * @param qty 数量
	 * @param discount 折扣
	 * @param scale 精度
	 * @return 单价
	 */
	public static BigDecimal calPriceNoScale(String discountType, BigDecimal amount, BigDecimal qty, BigDecimal discount, int scale) {
		// A zero or missing quantity, or a missing amount, returns 0 before any division.
		if (amount == null || qty == null || qty.compareTo(ZERO) == 0) {
			return ZERO;
		}
		if ("B".equals(discountType)) {
			// 单价折扣
			// 折前单价=（金额/数量）+折扣
            discount = effectualNumeric(discount);
			BigDecimal price = null;
			// Example: amount 90, qty 3 and discount 5 give 30 + 5 = 35.
			price = amount.divide(qty,getScale(scale), RoundingMode.HALF_UP).add(discount);
			return price;
		}
		return calPriceNoScale(amount, qty, discount, scale);
	}
	/**
	 * 单价折扣：单价 = （金额/数量）+折扣；百分比折扣：单价 = 金额/数量/（1 - 折扣）
	 * @param discountType 折扣类型
	 * @param amount 含税金额、不含税金额
	 * @param qty 数量
	 * @param discount 折扣
	 * @param scale 精度
	 * @return 单价
	 */
	public static BigDecimal calPrice(String discountType, BigDecimal amount, BigDecimal qty, BigDecimal discount, int scale) {
	    BigDecimal price = calPriceNoScale(discountType,amount, qty, discount, scale);
		price = price.setScale(scale, RoundingMode.HALF_UP);
		return price;
	}
	/**
	 * 单价 = 金额/数量/（1 - 折扣）；折扣为100%时按0处理
	 * @param amount 含税金额、不含税金额
	 * @param qty 数量
	 * @param discount 折扣
	 * @param scale 精度
	 * @return 单价
	 */
	public static BigDecimal calPriceNoScale(BigDecimal amount, BigDecimal qty, BigDecimal discount, int scale) {
		if (amount == null || qty == null || qty.compareTo(ZERO) == 0) {
			return ZERO;
		}
        discount = effectualNumeric(discount);
		// A 100% discount is treated as no discount so that (1 - discount) is never zero.
		if (discount == null || discount.compareTo(ONEHUNDRED) == 0) {
			discount = ZERO;
		}
		// A zero discount skips the division, leaving the divisor at exactly 1.
		if (discount.compareTo(ZERO) != 0) {
			discount = discount.divide(ONEHUNDRED, getScale(discount), RoundingMode.HALF_UP);
		}
		BigDecimal price = null;
		// Example: amount 90, qty 2 and 10% give 45 / 0.9 = 50.
		price = amount.divide(qty, getScale(scale), RoundingMode.HALF_UP).divide(ONE.subtract(discount), getScale(scale), RoundingMode.HALF_UP);
		return price;
	}
	/**
	 * 单价 = 金额/数量/（1 - 折扣）；折扣为100%时按0处理
	 * @param amount 含税金额、不含税金额
	 * @param qty 数量
	 * @param discount 折扣
	 * @param scale 精度
	 * @return 单价
	 */
	public static BigDecimal calPrice(BigDecimal amount, BigDecimal qty, BigDecimal discount, int scale) {
	    BigDecimal price = calPriceNoScale(amount, qty, discount, scale);
		price = price.setScale(scale, RoundingMode.HALF_UP);
		return price;
	}
	
	/**
	 * 根据含税单价计算不含税单价，即：不含税单价 = 含税单价 * (1 - 税率)
	 * @param taxRate 税率
	 * @param taxPrice 含税单价
	 * @param scale 精度
	 * @return 不含税单价
	 */
	public static BigDecimal calPriceIsPriceInTax(BigDecimal taxRate, BigDecimal taxPrice, int scale) {
		BigDecimal price = calPriceIsPriceInTaxNoScale(taxRate, taxPrice, scale);
		price = price.setScale(scale, RoundingMode.HALF_UP);
		return price;
	}

	/**
	 * 根据含税单价计算不含税单价，即：不含税单价 = 含税单价 * (1 - 税率)，计算结果不四舍五入
	 * @param taxRate 税率
	 * @param taxPrice 含税单价
	 * @param scale 精度
	 * @return 不含税单价
	 */
	public static BigDecimal calPriceIsPriceInTaxNoScale(BigDecimal taxRate, BigDecimal taxPrice, int scale) {
	    taxRate = effectualNumeric(taxRate);
		taxRate = taxRate.divide(ONEHUNDRED, getScale(taxRate), RoundingMode.HALF_UP);
		taxPrice = effectualNumeric(taxPrice);
		// Example: 113 at 13% gives 113 * 0.87 = 98.31. This is not the inverse of calTaxPrice.
		BigDecimal price = taxPrice.multiply(ONE.subtract(taxRate));
		return price;
	}
	
	/**
	 * 本位币金额  = 金额  * 汇率
	 * @param amount 金额
	 * @param exchangerate 汇率
	 * @param scale 精度
	 * @return 本位币金额
	 */
	public static BigDecimal calLocalAmount(BigDecimal amount,BigDecimal exchangerate,int scale){
		// Missing inputs give 0; the rate is applied as a plain multiplier, not a percentage.
		if(amount == null || exchangerate == null){
			return ZERO;
		}
		BigDecimal localeAmount = amount.multiply(exchangerate);
		localeAmount = localeAmount.setScale(scale, RoundingMode.HALF_UP);
		return localeAmount;
	}
	
	/**
	 * 根据不含税单价和税率计算含税单价，即：含税单价=不含税单价/（1-税率）
	 * @param price  不含税单价
	 * @param taxRate 税率
	 * @param scale 精度
	 * @return 含税单价
	 */
	public static BigDecimal calTaxPriceByPurchaseCost(BigDecimal price, BigDecimal taxRate, int scale) {
		if (price == null) {
			return ZERO;
		}
		taxRate = effectualNumeric(taxRate);
		BigDecimal taxPrice = ZERO;
		// 11% -> 0.11
		// 税率11%，转化为0.11
		taxRate = taxRate.divide(ONEHUNDRED, getScale(taxRate), RoundingMode.HALF_UP);
		// 含税单价 = 不含税单价/（1-税率）
		taxPrice = effectualNumeric(price).divide(ONE.subtract(taxRate), scale,RoundingMode.HALF_UP);
		return taxPrice;
	}
}
