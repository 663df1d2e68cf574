/*
 * Recomputes the pricing fields of a bill held as a DynamicObject and of its entry rows: prices,
 * discount, amount, tax, tax-inclusive amount, local-currency figures, bill totals, and the check,
 * unmatched and difference amounts. Property names live in mutable key fields, so one instance can
 * be pointed at other properties; initFiledValue(suffix) appends a suffix to most of them, and the
 * change persists for the instance. Each calEntry* method reads one row, computes through
 * CalculateUtils with precision from CurrencyUtils, and sets one property. The calByEntry*Change
 * methods chain those steps so that each step reads what the one before it wrote. They branch on
 * isContainTax or on the bill's tax type.
 */
package kd.scm.common.util.caldynamic;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.CurrencyUtils;
import kd.scm.common.util.cal.CalculateUtils;

/**
 * 
 * 类似动态对象属性重新计算基类
 *
 */
public abstract class AbstractCalDynamic implements ICalDynamic {
	
	/**
	 * Shared logger; getDiscountType writes warnings here and the recalculation entry points write
	 * progress messages.
	 */
	private static final Log log = LogFactory.getLog(AbstractCalDynamic.class);

	/**
	 * Each field from here down to diffAmtKey holds a property name, not a value. All reads and
	 * writes on the bill and its rows go through these names, so the setters retarget the
	 * calculations and initFiledValue rewrites a subset of them in place.
	 */
	private String priceKey="price";// 不含税单价
	private String taxPriceKey="taxprice";//含税单价
	private String actPriceKey="actprice";// 实际不含税单价
	private String actTaxPriceKey="acttaxprice";// 实际含税单价
	private String amountKey = "amount";// 金额    不含税金额是=数量*不含税单价-优惠
	private String taxAmountKey="taxamount";//含税金额
	private String taxKey="tax";//税额：含税金额-不含税金额
	private String discountTypekey="discounttype";//优惠方式
	private String discountRateKey="dctrate";//优惠比例
	private String discountAmountKey="dctamount";//优惠金额
	private String taxRateKey="taxrate";//税率
	private String qtyKey="qty";//数量
	/**
	 * Names a property on the bill itself, not on a row. It is written only by calSum, in the same
	 * way that the three sum keys below are written by the sum methods.
	 */
	private String sumQtyKey="sumqty";//数量的合计
	/**
	 * Read from the bill, never from a row. isContainTax treats the bill as tax-inclusive only
	 * when this value equals TAXSEXPRICE_INTAX or TAXSINPRICE_INTAX. A null value counts as not
	 * tax-inclusive.
	 */
	private String taxTypeKey="taxtype";// 是否含税
	private String sumAmountKey="sumamount";//不含税合计=∑不含税金额
	private String sumTaxAmountKey="sumtaxamount";//含税合计=∑含税金额
	private String sumTaxKey = "sumtax";//税额合计=∑税额
	private int amountScale=2;
	
	/**
	 * The three local-currency keys are written only when the bill has a non-null exchange rate.
	 * Each value is the rounded foreign figure multiplied by that rate and rounded again to local
	 * precision.
	 */
	private String locamountKey="locamount";//本位币金额
	private String loctaxamountKey="loctaxamount";//本位币含税金额
	private String loctaxKey="loctax";//本位税额
	
	/**
	 * Read from the bill object. A null rate makes the entry methods skip the local-currency
	 * properties and leave them unchanged.
	 */
	private String exchrateKey="exchrate";
	
	/**
	 * These check keys are used only by the check-amount and unmatched-amount methods.
	 * initFiledValue does not suffix them, so they keep their names after a suffix is applied.
	 */
	private String actcheckpriceKey="actcheckprice";//实际核对单价
	private String actchecktaxpriceKey="actchecktaxprice";//实际核对含税单价
	private String actcheckamountKey="actcheckamount";//实际不含税金额
	private String actchecktaxamountKey="actchecktaxamount";//实际含税金额
	
	/**
	 * unmatchQtyKey is suffixed by initFiledValue, but unmatchAmtKey and unmatchAmountKey are not.
	 * The unmatched methods resolve the suffix for the quantity by themselves and write the two
	 * amount keys unchanged.
	 */
	private String unmatchQtyKey = "unmatchqty";//未匹配数量
	private String unmatchAmtKey = "unmatchamt";//未匹配含税金额
	private String unmatchAmountKey = "unmatchamount";//未匹配不含税金额
	private String inTaxAmountKey = "intaxamount";//已确认含税金额
	/**
	 * Written by calEntryDiffamtAmount as the check tax-inclusive amount minus the confirmed
	 * tax-inclusive amount. It is suffixed by initFiledValue.
	 */
	private String diffAmtKey = "diffamt";	//	差异额
	
	
	

	public String getPriceKey() {
		return priceKey;
	}

	public void setPriceKey(String priceKey) {
		this.priceKey = priceKey;
	}

	public String getTaxPriceKey() {
		return taxPriceKey;
	}

	public void setTaxPriceKey(String taxPriceKey) {
		this.taxPriceKey = taxPriceKey;
	}

	public String getActPriceKey() {
		return actPriceKey;
	}

	public void setActPriceKey(String actPriceKey) {
		this.actPriceKey = actPriceKey;
	}

	public String getActTaxPriceKey() {
		return actTaxPriceKey;
	}

	public void setActTaxPriceKey(String actTaxPriceKey) {
		this.actTaxPriceKey = actTaxPriceKey;
	}

	public String getAmountKey() {
		return amountKey;
	}

	public void setAmountKey(String amountKey) {
		this.amountKey = amountKey;
	}

	public String getLocamountKey() {
		return locamountKey;
	}

	public void setLocamountKey(String locamountKey) {
		this.locamountKey = locamountKey;
	}

	public String getLoctaxamountKey() {
		return loctaxamountKey;
	}

	public void setLoctaxamountKey(String loctaxamountKey) {
		this.loctaxamountKey = loctaxamountKey;
	}

	public String getLoctaxKey() {
		return loctaxKey;
	}

	public void setLoctaxKey(String loctaxKey) {
		this.loctaxKey = loctaxKey;
	}

	public String getExchrateKey() {
		return exchrateKey;
	}

	public void setExchrateKey(String exchrateKey) {
		this.exchrateKey = exchrateKey;
	}

	public String getTaxAmountKey() {
		return taxAmountKey;
	}

	public void setTaxAmountKey(String taxAmountKey) {
		this.taxAmountKey = taxAmountKey;
	}

	public String getTaxKey() {
		return taxKey;
	}

	public void setTaxKey(String taxKey) {
		this.taxKey = taxKey;
	}

	public String getDiscountTypekey() {
		return discountTypekey;
	}

	public void setDiscountTypekey(String discountTypekey) {
		this.discountTypekey = discountTypekey;
	}

	public String getDiscountRateKey() {
		return discountRateKey;
	}

	public void setDiscountRateKey(String discountRateKey) {
		this.discountRateKey = discountRateKey;
	}

	public String getDiscountAmountKey() {
		return discountAmountKey;
	}

	public void setDiscountAmountKey(String discountAmountKey) {
		this.discountAmountKey = discountAmountKey;
	}

	public String getTaxRateKey() {
		return taxRateKey;
	}

	public void setTaxRateKey(String taxRateKey) {
		this.taxRateKey = taxRateKey;
	}

	public String getQtyKey() {
		return qtyKey;
	}

	public void setQtyKey(String qtyKey) {
		this.qtyKey = qtyKey;
	}

	public String getSumQtyKey() {
		return sumQtyKey;
	}

	public void setSumQtyKey(String sumQtyKey) {
		this.sumQtyKey = sumQtyKey;
	}

	public String getTaxTypeKey() {
		return taxTypeKey;
	}

	public void setTaxTypeKey(String taxTypeKey) {
		this.taxTypeKey = taxTypeKey;
	}

	public String getSumAmountKey() {
		return sumAmountKey;
	}

	public void setSumAmountKey(String sumAmountKey) {
		this.sumAmountKey = sumAmountKey;
	}

	public String getSumTaxAmountKey() {
		return sumTaxAmountKey;
	}

	public void setSumTaxAmountKey(String sumTaxAmountKey) {
		this.sumTaxAmountKey = sumTaxAmountKey;
	}

	public String getSumTaxKey() {
		return sumTaxKey;
	}

	/**
	 * Assigns the same field as setSumTaxKey, so either setter redirects calSumTax and calSum.
	 */
	public void setSumTexKey(String sumTaxKey) {
		this.sumTaxKey = sumTaxKey;
	}

	public int getAmountScale() {
		return amountScale;
	}

	public void setAmountScale(int amountScale) {
		this.amountScale = amountScale;
	}

	public void setSumTaxKey(String sumTaxKey) {
		this.sumTaxKey = sumTaxKey;
	}

	public String getActcheckpriceKey() {
		return actcheckpriceKey;
	}

	public void setActcheckpriceKey(String actcheckpriceKey) {
		this.actcheckpriceKey = actcheckpriceKey;
	}

	public String getActchecktaxpriceKey() {
		return actchecktaxpriceKey;
	}

	public void setActchecktaxpriceKey(String actchecktaxpriceKey) {
		this.actchecktaxpriceKey = actchecktaxpriceKey;
	}

	public String getActcheckamountKey() {
		return actcheckamountKey;
	}

	public void setActcheckamountKey(String actcheckamountKey) {
		this.actcheckamountKey = actcheckamountKey;
	}

	public String getActchecktaxamountKey() {
		return actchecktaxamountKey;
	}

	public void setActchecktaxamountKey(String actchecktaxamountKey) {
		this.actchecktaxamountKey = actchecktaxamountKey;
	}

	public String getUnmatchQtyKey() {
		return unmatchQtyKey;
	}

	public void setUnmatchQtyKey(String unmatchQtyKey) {
		this.unmatchQtyKey = unmatchQtyKey;
	}

	public String getUnmatchAmtKey() {
		return unmatchAmtKey;
	}

	public void setUnmatchAmtKey(String unmatchAmtKey) {
		this.unmatchAmtKey = unmatchAmtKey;
	}

	public String getUnmatchAmountKey() {
		return unmatchAmountKey;
	}

	public void setUnmatchAmountKey(String unmatchAmountKey) {
		this.unmatchAmountKey = unmatchAmountKey;
	}

	public String getInTaxAmountKey() {
		return inTaxAmountKey;
	}

	public void setInTaxAmountKey(String inTaxAmountKey) {
		this.inTaxAmountKey = inTaxAmountKey;
	}

	public String getDiffAmtKey() {
		return diffAmtKey;
	}

	public void setDiffAmtKey(String diffAmtKey) {
		this.diffAmtKey = diffAmtKey;
	}

	/* 计算分录含税金额之和
	 */
	@Override
	public void calSumTaxAmount(DynamicObject dynamicObject, String entryKey) {
		// Starts from ZERO so that an empty entry collection writes a zero total. BigDecimal
		// addition keeps the larger scale, so rows of 113.00 and 56.50 give 169.50 with no extra
		// rounding.
		BigDecimal sumTaxAmount = BigDecimal.ZERO;
		DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entryKey);
		for (DynamicObject entry : dynamicObjectCollection) {
			sumTaxAmount = sumTaxAmount.add(entry.getBigDecimal(taxAmountKey));
		}
		dynamicObject.set(sumTaxAmountKey, sumTaxAmount);
	}
	/**
	 * 计算分录优惠金额
	 * @param billDynamicObject 单据对象
	 * @param entryKey 分录集合key
	 * @param rowIndex 行
	 */
	@Override
	public void calEntryDiscountAmount(DynamicObject billDynamicObject, String entryKey, int rowIndex) {
		// A missing entry collection or a null row ends the call without writing anything. The
		// same guard opens most of the per-row methods below.
		DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
 		if (dynamicObjectCollection == null) {
			return;
		}
 		DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
 		if (entryDynamic == null) {
			return;
		}
 		// 精度
 		int scale = CurrencyUtils.getAmtPrecision(billDynamicObject);
 		 // Uses the tax price as it is stored on the row. calEntryDiscountAmountByPrice derives
 		 // the tax price first and then shares the same discount helper.
 		 BigDecimal taxPrice = entryDynamic.getBigDecimal(taxPriceKey);
 		 BigDecimal discountAmount = calDiscountAmountByPercentNoScale(billDynamicObject, entryDynamic, scale, taxPrice);
 		 // Rounding happens only here, after the unrounded helper returns. At amount precision 2,
 		 // a raw discount of 12.345 becomes 12.35 under HALF_UP.
 		 discountAmount = discountAmount.setScale(scale,RoundingMode.HALF_UP);
 		 entryDynamic.set(discountAmountKey, discountAmount);
	}
	
	/**
	 * 根据单价计算分录优惠金额
	 * 含税时通过含税金额计算含税单价，否则根据明细行的不含税单价来计算
	 * @param billDynamicObject 单据对象
	 * @param entryKey 分录集合key
	 * @param rowIndex 行
	 */
	public void calEntryDiscountAmountByPrice(DynamicObject billDynamicObject, String entryKey, int rowIndex) {
		 // The row is looked up by its index in the named collection. Every per-row method takes
		 // the same entryKey and rowIndex pair.
		 DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		 if (dynamicObjectCollection == null) {
			 return;
		 }
		 DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		 if (entryDynamic == null) {
			 return;
		 }
		 // 精度
 		 int scale = CurrencyUtils.getAmtPrecision(billDynamicObject);
 		 // 是否含税
 		 boolean containTax = isContainTax(billDynamicObject);
 		 // For tax-inclusive bills, the tax price is rebuilt from the stored tax amount, quantity
 		 // and discount. For other bills it is the exclusive price grossed up by the tax rate.
 		 // Neither result is rounded before the discount is computed.
 		 BigDecimal taxPrice = BigDecimal.ZERO;
 		 if (containTax) {
 			 taxPrice =  calEntryTaxPriceByTaxAmountNoScale(billDynamicObject, entryDynamic);
 		 } else {
 			 taxPrice = calEntryTaxPriceByPriceNoScale(entryDynamic, scale);
 		 }
 		 // 取实际参与优惠的金额
 		 BigDecimal discountAmount = calDiscountAmountByPercentNoScale(billDynamicObject, entryDynamic, scale, taxPrice);
 		 discountAmount = discountAmount.setScale(scale,RoundingMode.HALF_UP);
 		 entryDynamic.set(discountAmountKey, discountAmount);
	}
	/**
	 * 根据优惠方式计算优惠金额
	 * @param billDynamicObject 单据对象
	 * @param entryDynamic 分录对象
	 * @param scale 精度
	 * @param taxPrice 含税价格
	 * @return
	 */
	private BigDecimal calDiscountAmountByPercentNoScale(DynamicObject billDynamicObject, DynamicObject entryDynamic, int scale,
			BigDecimal taxPrice) {
		// 比例
		 BigDecimal qty = entryDynamic.getBigDecimal(qtyKey);
		 // Gathers the row's quantity, discount rate, discount type and tax rate, and the bill's
		 // raw tax-type string, then passes them with the tax price to CalculateUtils. The result
		 // is returned unrounded; each caller applies its own setScale.
		 BigDecimal discountRate = entryDynamic.getBigDecimal(discountRateKey);
		 // 优惠方式
		 String discountType = getDiscountType(entryDynamic);
		 BigDecimal taxRate = entryDynamic.getBigDecimal(taxRateKey);
		 String taxType = billDynamicObject.getString(taxTypeKey);
		 BigDecimal discountAmount = CalculateUtils.calDiscountAmountByPercentNoScale(discountType, discountRate, qty, taxPrice, taxType, taxRate,  scale);
		return discountAmount;
	}
	/**
	 * 取优惠方式 ，默认比例
	 * @param entryDynamic
	 * @return
	 */
	private String getDiscountType(DynamicObject entryDynamic) {
		// The default is returned when the row type lacks the discount-type property or when
		// reading it throws. The exception is only logged at warn level, so the calculation goes
		// on with the default.
		String discountType = "A";
		 try {
			 if (entryDynamic.containsProperty(discountTypekey)) {
				 discountType = entryDynamic.getString(discountTypekey);
			}
		} catch (Exception e) {
			log.warn(e);
		}
		return discountType;
	}
	
	/**
	 * 计算分录明细含税金额
	 * @param billDynamicObject 动态对象
	 * @param entryKey 分录key
	 * @param rowIndex 行号
	 */
	@Override
	public void calEntryTaxAmount(DynamicObject billDynamicObject, String entryKey, int rowIndex) {
		DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		if (dynamicObjectCollection == null) {
			return; 
		}
		DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		if (entryDynamic == null) {
			return;
		}
		
		// Amount precision applies to the foreign-currency tax amount; local precision applies to
		// the exchanged value. Both are read from the bill through CurrencyUtils.
		int scale = CurrencyUtils.getAmtPrecision(billDynamicObject);
		// 含税金额
		BigDecimal taxAmount = calTaxAmount(billDynamicObject,entryDynamic, scale);
		// 本地币含税金额
        taxAmount = taxAmount.setScale(scale, RoundingMode.HALF_UP);
        int locScale = CurrencyUtils.getLocalAmtPrecision(billDynamicObject);
        BigDecimal exchrate = billDynamicObject.getBigDecimal(exchrateKey);
        if (exchrate != null) {
        	// The local value is computed from the already rounded foreign amount. For example,
        	// 113.00 × 6.5 = 734.500, which is stored as 734.50 at local precision 2.
        	BigDecimal loctaxamount = taxAmount.multiply(exchrate).setScale(locScale, RoundingMode.HALF_UP);
        	entryDynamic.set(loctaxamountKey, loctaxamount);
		}
        entryDynamic.set(taxAmountKey, taxAmount);
	}

	/**
	 * 计算含税金额
	 * @param billDynamicObject
	 * @param entryDynamic
	 * @param scale
	 * @return
	 */
	private BigDecimal calTaxAmount(DynamicObject billDynamicObject,DynamicObject entryDynamic, int scale) {
		
		// 是否含税
        boolean containTax = isContainTax(billDynamicObject);
        // The tax-inclusive path prices the row from quantity, tax price and discount. The other
        // path adds the stored amount and tax, so on exclusive bills calEntryAmount and
        // calEntryTax must have run before this method for the sum to be current.
        BigDecimal taxAmount  = BigDecimal.ZERO;
        if (containTax) {
            // 含税：含税金额=折后含税单价*数量
        	BigDecimal qty = entryDynamic.getBigDecimal(qtyKey);
        	BigDecimal taxPrice = entryDynamic.getBigDecimal(taxPriceKey);
        	BigDecimal discount = entryDynamic.getBigDecimal(discountRateKey);
        	String discountType = getDiscountType(entryDynamic);
        	taxAmount = CalculateUtils.calTaxAmountByDiscountPercent(discountType,qty, taxPrice, discount, scale);
        } else {
        	// 不含税：含税金额 = 金额+税额
           BigDecimal amount = entryDynamic.getBigDecimal(amountKey);
           BigDecimal tax = entryDynamic.getBigDecimal(taxKey);
           taxAmount = CalculateUtils.calTaxAmount(amount, tax, scale);
        }
		
		return taxAmount;
	}
	
	/**
	 * 计算分录明细税额
	 * @param billDynamicObject 动态对象
	 * @param entryKey 分录key
	 * @param rowIndex 行号
	 */
	@Override
	public void calEntryTax(DynamicObject billDynamicObject, String entryKey, int rowIndex) {
		DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		if (dynamicObjectCollection == null) {
			return; 
		}
		DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		if (entryDynamic == null) {
			return;
		}
		
        // 获取税额
		int scale = CurrencyUtils.getAmtPrecision(billDynamicObject);
        // Delegates to the private overload of the same name, which picks a formula by tax type.
        // The result is rounded to amount precision before the local tax is derived.
        BigDecimal tax = calEntryTax(billDynamicObject, entryDynamic, scale);
        tax = tax.setScale(scale, RoundingMode.HALF_UP);
        
        // 本地币税额
        int locScale = CurrencyUtils.getLocalAmtPrecision(billDynamicObject);
        
        BigDecimal exchrate = billDynamicObject.getBigDecimal(exchrateKey);
        if (exchrate != null) {
        	BigDecimal loctax = tax.multiply(exchrate).setScale(locScale, RoundingMode.HALF_UP);
        	entryDynamic.set(loctaxKey, loctax);
		}
        
        entryDynamic.set(taxKey, tax);
        
	}

	private BigDecimal calEntryTax(DynamicObject billDynamicObject, DynamicObject entryDynamic, int scale) {
		// Three tax types are handled. Any other value, including null, falls through and yields
		// ZERO. The two tax-inclusive types start from the stored tax amount, and
		// TAXSEXPRICE_EXTAX starts from the stored amount, so the matching source field must be
		// set before calling.
		String taxType = billDynamicObject.getString(taxTypeKey);
        BigDecimal taxAmount = entryDynamic.getBigDecimal(taxAmountKey);
        BigDecimal taxRate = entryDynamic.getBigDecimal(taxRateKey);
        BigDecimal tax = BigDecimal.ZERO;
        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {// 金额类。含税
        	tax = CalculateUtils.calTaxWhenPriceExludeTax(taxAmount, taxRate, scale);
		} else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {// 金额类。不含税
			BigDecimal amount = entryDynamic.getBigDecimal(amountKey);
			tax = CalculateUtils.calTax(amount, taxRate, scale);
		} else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
			tax = CalculateUtils.calTaxWhenPriceInludeTax(taxAmount, taxRate, scale);
		}
		return tax;
	}
	/**
	 * 计算分录明细金额
	 * ·含税：amount = 含税金额-税额
	 * @param billDynamicObject 动态对象
	 * @param entryKey 分录key
	 * @param rowIndex 行号
	 */
	@Override
	public void calEntryAmount(DynamicObject billDynamicObject, String entryKey, int rowIndex) {
		DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		if (dynamicObjectCollection == null) {
			return; 
		}
		DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		if (entryDynamic == null) {
			return;
		}
		
        // 获取金额
		int scale = CurrencyUtils.getAmtPrecision(billDynamicObject);
        // The amount is computed unrounded and then handed to setEntryAmount, which also writes
        // the local amount. calEntryAmountByEnteredTax reuses the same writer.
        setEntryAmount(billDynamicObject, entryDynamic, calEntryAmountNoScale(billDynamicObject, entryDynamic, scale), scale);
	}

	/** Sets the row's amount, rounded to the amount precision, and its local-currency amount. */
	private void setEntryAmount(DynamicObject billDynamicObject, DynamicObject entryDynamic, BigDecimal amount, int scale) {
        // setEntryAmount is the single place that rounds the amount and derives the local amount.
        // The local amount is only written when the bill's exchange rate is non-null.
        amount = amount.setScale(scale, RoundingMode.HALF_UP);
        
        // 本地币金额
        int locScale = CurrencyUtils.getLocalAmtPrecision(billDynamicObject);
        BigDecimal exchrate = billDynamicObject.getBigDecimal(exchrateKey);
        if (exchrate != null) {
        	BigDecimal locamount = amount.multiply(exchrate).setScale(locScale, RoundingMode.HALF_UP);
        	entryDynamic.set(locamountKey, locamount);
		}
        
        entryDynamic.set(amountKey, amount);
	}

	private BigDecimal calEntryAmountNoScale(DynamicObject billDynamicObject, DynamicObject entryDynamic,
			 int scale) {
		// Tax-inclusive bills recompute the tax from the stored tax amount and do not read the
		// stored tax. TAXSEXPRICE_EXTAX prices the row from quantity, exclusive price and
		// discount. Other tax types return ZERO. Callers pass their own precision: calEntryAmount
		// passes amount precision and calEntryActualPrice passes price precision.
		BigDecimal amount = BigDecimal.ZERO;
        String taxType = billDynamicObject.getString(taxTypeKey);
        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {// 含税
			BigDecimal taxAmount = entryDynamic.getBigDecimal(taxAmountKey);
			BigDecimal tax = calEntryTax(billDynamicObject, entryDynamic, scale);
			amount = CalculateUtils.calAmountInTax(taxAmount, tax, scale);
		} else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {// 不含税
			BigDecimal discountRate = entryDynamic.getBigDecimal(discountRateKey);
			BigDecimal qty = entryDynamic.getBigDecimal(qtyKey);
			BigDecimal price = entryDynamic.getBigDecimal(priceKey);
			String discountType = getDiscountType(entryDynamic);
			amount = CalculateUtils.calAmountByDiscountPercent(discountType, qty, price, discountRate, scale);
		}
		return amount;
	}
	/**
	 * 根据不含税单价和税率计算分录明细含税单价
	 * @param billDynamicObject 动态对象
	 * @param entryKey 分录key
	 * @param rowIndex 行号
	 */
	@Override
	public void calEntryTaxPriceByPrice(DynamicObject billDynamicObject, String entryKey,
			 int rowIndex) {
		 //分录对象集合
		 DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		 if (dynamicObjectCollection == null) {
			 return;
		 }
		 //分录对象
		 DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		 if (entryDynamic == null) {
			 return;
		 }

 		 // 精度
 		int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
 		// 不含税单价
 		BigDecimal price = entryDynamic.getBigDecimal(priceKey);
 		// Price precision is handed to calTaxPrice itself, so this method does no separate
 		// setScale. The exclusive price is taken from the row as it is stored.
 		BigDecimal taxRate = entryDynamic.getBigDecimal(taxRateKey);
 		// 计算含税单价
 		BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
 		entryDynamic.set(taxPriceKey, taxPrice);
	}
	/**
	 * 根据不含税金额/数量计算不含税单价，进而计算含税单价
	 * @param billDynamicObject
	 * @param entryKey
	 * @param rowIndex
	 */
	public void calEntryTaxPriceByAmount(DynamicObject billDynamicObject, String entryKey,
			 int rowIndex) {
		 //分录对象集合
		 DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		 if (dynamicObjectCollection == null) {
			 return;
		 }
		 //分录对象
		 DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		 if (entryDynamic == null) {
			 return;
		 }

 		 // 精度
 		int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
 		// The exclusive price is first derived from amount, quantity and discount, then grossed up
 		// by the tax rate. Only the final tax price is rounded, for example 11.30005 becomes
 		// 11.3001 at price precision 4.
 		BigDecimal taxPrice = calEntryTaxPriceByAmountNoScale(entryDynamic, scale);
 		taxPrice = taxPrice.setScale(scale, RoundingMode.HALF_UP);
 		entryDynamic.set(taxPriceKey, taxPrice);
	}

	private BigDecimal calEntryTaxPriceByAmountNoScale(DynamicObject entryDynamic, int scale) {
		// The intermediate exclusive price stays unrounded so that only one rounding step reaches
		// the stored tax price.
		BigDecimal price = calEntryPriceByAmountNoScale(entryDynamic, scale);
 		BigDecimal taxRate = entryDynamic.getBigDecimal(taxRateKey);
 		BigDecimal taxPrice = CalculateUtils.calTaxPriceNoScale(price, taxRate, scale);
		return taxPrice;
	}
	
	/**
	 * 根据不含税单价计算含税单价
	 * @param entryDynamic
	 * @param scale
	 * @return
	 */
	private BigDecimal calEntryTaxPriceByPriceNoScale(DynamicObject entryDynamic, int scale) {
		// Shared with calEntryDiscountAmountByPrice for exclusive bills. The result is left
		// unrounded for the caller.
		BigDecimal price = entryDynamic.getBigDecimal(priceKey);
		BigDecimal taxRate = entryDynamic.getBigDecimal(taxRateKey);
 		BigDecimal taxPrice = CalculateUtils.calTaxPriceNoScale(price, taxRate, scale);
		return taxPrice;
	}
	/**
	 * 含税状态下，通过含税金额/数量计算含税单价
	 * @param billDynamicObject
	 * @param entryDynamic
	 * @return
	 */
	private BigDecimal calEntryTaxPriceByTaxAmountNoScale(DynamicObject billDynamicObject, DynamicObject entryDynamic) {
		 // Reads the price precision by itself instead of taking it as a parameter. It serves
		 // calEntryDiscountAmountByPrice, calEntryPriceByTaxAmountNoScale,
		 // calEntryTaxPriceByTaxAmount and calEntryDiscountRate.
		 BigDecimal taxAmount = entryDynamic.getBigDecimal(taxAmountKey);
 		 BigDecimal discountRate = entryDynamic.getBigDecimal(discountRateKey);
 		 BigDecimal qty = entryDynamic.getBigDecimal(qtyKey);
 		 String discountType = getDiscountType(entryDynamic);
 		// 精度
 		int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
 		BigDecimal taxPrice = CalculateUtils.calTaxPriceNoScale(discountType,taxAmount, qty, discountRate, scale);
		return taxPrice;
	}

	/**
	 * 计算分录明细实际不含税单价(actprice)
	 * ·实际不含税单价 = 金额（含税状态下，金额=含税金额-税额）/数量
	 * @param billDynamicObject 动态对象
	 * @param entryKey 分录key
	 * @param rowIndex 行号
	 */
	@Override
	public void calEntryActualPrice(DynamicObject billDynamicObject, String entryKey,
			 int rowIndex) {
		// Setting actPriceKey to null through its setter turns this calculation into a no-op,
		// before any row is read.
		if (actPriceKey == null) {
			return;
		}
		 //分录对象集合
		 DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		 if (dynamicObjectCollection == null) {
			 return;
		 }
		 //分录对象
		 DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		 if (entryDynamic == null) {
			 return;
		 }
 		 // 精度
 		int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
 		// 是否含税
 		boolean containTax = isContainTax(billDynamicObject);
 		BigDecimal actualPrice =BigDecimal.ZERO;
 		BigDecimal amount = BigDecimal.ZERO;
 		// Tax-inclusive bills recompute the amount rather than trusting the stored value.
 		// Exclusive bills read the stored amount, so calEntryAmount must run first on that path.
 		if (containTax) {
 			// 金额
 			amount = calEntryAmountNoScale(billDynamicObject, entryDynamic, scale);
		} else {
			amount = entryDynamic.getBigDecimal(amountKey);
		}
 		BigDecimal qty = entryDynamic.getBigDecimal(qtyKey);
 		// The price precision is passed to calActualPrice, so the stored actual price is not
 		// rounded again here.
 		actualPrice = CalculateUtils.calActualPrice(amount, qty, scale);
 		entryDynamic.set(actPriceKey, actualPrice);
	}
	
	/**
	 * 计算分录明细实际含税单价 (acttaxprice)
	 * ·实际含税单价 = 含税金额/数量
	 * @param billDynamicObject
	 * @param entryKey
	 * @param rowIndex
	 */
	@Override
	public void calEntryActualTaxPrice(DynamicObject billDynamicObject, String entryKey,
			 int rowIndex) {
		// As with actPriceKey, a null key skips the whole calculation.
		if (actTaxPriceKey == null) {
			return;
		}
		 //分录对象集合
		 DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		 if (dynamicObjectCollection == null) {
			 return;
		 }
		 //分录对象
		 DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		 if (entryDynamic == null) {
			 return;
		 }
 		 // 精度
 		int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
 		// 是否含税
 		boolean containTax = isContainTax(billDynamicObject);
 		BigDecimal actualTaxPrice =BigDecimal.ZERO;
 		BigDecimal taxAmount = BigDecimal.ZERO;
 		// This mirrors calEntryActualPrice the other way round. Tax-inclusive bills trust the
 		// stored tax amount, while exclusive bills rebuild it from the stored amount and tax
 		// through calTaxAmount.
 		if (containTax) {
 			// 含税金额
 			taxAmount = entryDynamic.getBigDecimal(taxAmountKey);
		} else {
			taxAmount = calTaxAmount(billDynamicObject, entryDynamic, scale);
		}
 		BigDecimal qty = entryDynamic.getBigDecimal(qtyKey);
 		actualTaxPrice = CalculateUtils.calActualTaxPrice(taxAmount, qty, scale);
 		entryDynamic.set(actTaxPriceKey, actualTaxPrice);
	}
	
	/**
	 * 根据含税单价计算不含税单价
	 * 根据税价合一类型重新计算不含税单价，考虑精度
	 * @param billDynamicObject 动态对象
	 * @param entryKey 分录key
	 * @param rowIndex 行号
	 */
	@Override
	public void calEntryPriceByTaxPrice(DynamicObject billDynamicObject, String entryKey,
			 int rowIndex) {
		// 单据税类
		String taxType = billDynamicObject.getString(taxTypeKey);
		// The tax type is checked before the row is fetched, so a null type or "2" returns even
		// when the entry collection is absent.
		if (null == taxType || "2".equals(taxType)) { // 选项为空，或者金额类不含税的时候，单价和含税单价区别不大
			return;
		}

		 //分录对象集合
		 DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		 if (dynamicObjectCollection == null) {
			 return;
		 }
		 //分录对象
		 DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		 if (entryDynamic == null) {
			 return;
		 }
		
		// 含税单价
		BigDecimal taxPrice = entryDynamic.getBigDecimal(taxPriceKey);
		// 税率
		BigDecimal taxRate = entryDynamic.getBigDecimal(taxRateKey);
		
 		 // 精度
 		int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
 		
		BigDecimal price = null;
		// Only "1" uses calPrice. Any other value that passed the guard uses calPriceIsPriceInTax.
		// Both receive price precision and set the price without a further setScale.
		if ("1".equals(taxType)) {// 金额极不含税, 未税单价= 含税单价 / (1 + 税率)
			price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
		} else {// 单价类含税 未税=含税单价-（含税单价*优惠比率）*（1-1/(1+税率)）
			price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
		}
		entryDynamic.set(priceKey, price);
	}
	/**
	 * 含税，计算不含税单价
	 * @param billDynamicObject
	 * @param entryKey
	 * @param rowIndex
	 */
	public void calEntryPriceByTaxAmount(DynamicObject billDynamicObject, String entryKey,int rowIndex) {
		// 单据税类
		String taxType = billDynamicObject.getString(taxTypeKey);
		if (null == taxType || "2".equals(taxType)) { // 选项为空，或者金额类不含税的时候，单价和含税单价区别不大
			return;
		}

		 //分录对象集合
		 DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		 if (dynamicObjectCollection == null) {
			 return;
		 }
		 //分录对象
		 DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		 if (entryDynamic == null) {
			 return;
		 }
		
		 // The tax type is handed down so that the helper takes the same "1" or other branch that
		 // the guard above checked.
		 BigDecimal price = calEntryPriceByTaxAmountNoScale(billDynamicObject, taxType, entryDynamic);
 		// 精度
 		int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
 		price = price.setScale(scale, RoundingMode.HALF_UP);
 		entryDynamic.set(priceKey, price);
	}
	private BigDecimal calEntryPriceByTaxAmountNoScale(DynamicObject billDynamicObject, String taxType, DynamicObject entryDynamic) {
		// 精度
 		int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
 		// Starts from a tax price rebuilt from the stored tax amount, quantity and discount, not
 		// from the stored tax price. Both the tax price and the derived price stay unrounded until
 		// the caller's setScale.
 		BigDecimal taxPrice = calEntryTaxPriceByTaxAmountNoScale(billDynamicObject, entryDynamic);
 		BigDecimal taxRate = entryDynamic.getBigDecimal(taxRateKey);
		BigDecimal price = null;
		if ("1".equals(taxType)) {// 金额极不含税, 未税单价= 含税单价 / (1 + 税率)
			price = CalculateUtils.calPriceNoScale(taxPrice, taxRate, scale);
		} else {// 单价类含税 未税=含税单价-（含税单价*优惠比率）*（1-1/(1+税率)）
			price = CalculateUtils.calPriceIsPriceInTaxNoScale(taxRate, taxPrice, scale);
		}
		return price;
	}
	/**
	 * 不含税，计算不含税单价
	 * @param billDynamicObject
	 * @param entryKey
	 * @param rowIndex
	 */
	@Override
	public void calEntryPriceByAmount(DynamicObject billDynamicObject, String entryKey,int rowIndex) {
		 DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		 if (dynamicObjectCollection == null) {
			 return;
		 }
		 DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		 if (entryDynamic == null) {
			 return;
		 }
		 int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
		 // Shares its price derivation with calEntryTaxPriceByAmountNoScale. Here the price is
		 // rounded and stored, while that method carries it on to a tax price.
		 BigDecimal price = calEntryPriceByAmountNoScale(entryDynamic, scale);
		
 		price = price.setScale(scale, RoundingMode.HALF_UP);
 		entryDynamic.set(priceKey, price);
	}

	private BigDecimal calEntryPriceByAmountNoScale(DynamicObject entryDynamic, int scale) {
		// Reads the amount, discount rate, quantity and discount type from the row, so a change to
		// any of them through initFiledValue redirects this computation.
		BigDecimal amount = entryDynamic.getBigDecimal(amountKey);
		BigDecimal discountRate = entryDynamic.getBigDecimal(discountRateKey);
 		BigDecimal qty = entryDynamic.getBigDecimal(qtyKey);
 		String discountType = getDiscountType(entryDynamic);
 		BigDecimal price = CalculateUtils.calPriceNoScale(discountType,amount, qty, discountRate, scale);
		return price;
	}
	/**
	 * 含税状态， 根据含税金额，计算含税单价
	 * @param billDynamicObject
	 * @param entryKey
	 * @param rowIndex
	 */
	@Override
	public void calEntryTaxPriceByTaxAmount(DynamicObject billDynamicObject, String entryKey,
			 int rowIndex) {
		 //分录对象集合
		 DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		 if (dynamicObjectCollection == null) {
			 return;
		 }
		 //分录对象
		 DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		 if (entryDynamic == null) {
			 return;
		 }
		 // The tax price is rebuilt from the stored tax amount, quantity and discount, then
		 // rounded once to price precision.
		 BigDecimal taxPrice = calEntryTaxPriceByTaxAmountNoScale(billDynamicObject, entryDynamic);
 		// 精度
 		int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
 		taxPrice = taxPrice.setScale(scale, RoundingMode.HALF_UP);
 		entryDynamic.set(taxPriceKey, taxPrice);
	}
	
	/**
	 * 含税状态重算优惠比率
	 */
	@Override
	public void calEntryDiscountRate(DynamicObject billDynamicObject, String entryKey,
			 int rowIndex) {
		 //分录对象集合
		 DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		 if (dynamicObjectCollection == null) {
			 return;
		 }
		 //分录对象
		 DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		 if (entryDynamic == null) {
			 return;
		 }
		 // 数量
		 BigDecimal qty = entryDynamic.getBigDecimal(qtyKey);
		 // The tax price is recomputed from the stored tax amount for every tax type, and the rate
		 // is then derived from the stored discount amount. The rate is produced at price
		 // precision.
		 BigDecimal taxPrice = calEntryTaxPriceByTaxAmountNoScale(billDynamicObject, entryDynamic);
		 // 优惠金额
		 BigDecimal discountAmount = entryDynamic.getBigDecimal(discountAmountKey);
		 
		 String discountType = getDiscountType(entryDynamic);
		 
		 // 精度
 		 int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
		 BigDecimal discountRate = CalculateUtils.calDiscountByPercent(discountType, discountAmount, qty, taxPrice, scale);
		 entryDynamic.set(discountRateKey, discountRate);
	}
	
	/**
	 * 重算不含税总金额
	 * 1. 计算分录总和
	 * 2.保存到不含税合计主表字段
	 * @param billDynamicObject
	 * @param entryKey
	 * @param rowIndex
	 */
	@Override
	public void calSumAmount(DynamicObject billDynamicObject, String entryKey,int rowIndex) {
		 // Totals the amount of every row into the bill. An empty collection writes ZERO, and the
		 // rowIndex argument does not narrow the sum.
		 BigDecimal sumAmount = BigDecimal.ZERO;
		 DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		 if (dynamicObjectCollection == null) {
			 return;
		 }
		 for (DynamicObject entry : dynamicObjectCollection) {
			sumAmount = sumAmount.add(entry.getBigDecimal(amountKey));
		}
		 billDynamicObject.set(sumAmountKey, sumAmount);
		
	}
	/**
	 * 重算税额合计
	 * @param billDynamicObject
	 * @param entryKey
	 */
	@Override
	public void calSumTax(DynamicObject billDynamicObject, String entryKey) {
		 // Totals the row tax values into the bill's tax total, starting from ZERO.
		 BigDecimal sumTax = BigDecimal.ZERO;
		 DynamicObjectCollection col = billDynamicObject.getDynamicObjectCollection(entryKey);
		 for (DynamicObject entry : col) {
			 sumTax = sumTax.add(entry.getBigDecimal(taxKey));
		}
		 billDynamicObject.set(sumTaxKey, sumTax);
	}
	/**
	 * 分录数量变更计算明细
	 * @param dynamicObject
	 * @param entryKey
	 * @param rowIndex
	 */
	public void calByEntryQtyChange(DynamicObject dynamicObject, String entryKey,int rowIndex) {
		// 是否含税
        boolean containTax = isContainTax(dynamicObject);
        // On tax-inclusive bills, the tax amount is written before tax and amount, because both
        // read the stored tax amount. On exclusive bills, the amount comes first, then the tax
        // from that amount, then the tax amount as amount plus tax. The discount amount is
        // refreshed first on both paths.
        if (containTax) {
        	//含税单据
        	// 计算分录的优惠金额
        	calEntryDiscountAmount(dynamicObject, entryKey, rowIndex);
        	// 根据数量，优惠金额，含税价格，优惠方式计算含税金额
        	calEntryTaxAmount(dynamicObject, entryKey, rowIndex);
        	// 根据含税金额，税率计算税额
        	calEntryTax(dynamicObject, entryKey, rowIndex);
        	// 根据含税金额和税额计算不含税金额
        	calEntryAmount(dynamicObject, entryKey, rowIndex);
		} else {
			//不含税单据
        	 // 计算分录的优惠金额
        	calEntryDiscountAmount(dynamicObject, entryKey, rowIndex);
        	// 根据不含税金额和优惠金额计算不含税总金额
        	calEntryAmount(dynamicObject, entryKey, rowIndex);
        	// 根据不含税总金额和税率计算税额
        	calEntryTax(dynamicObject, entryKey, rowIndex);
        	// 根据不含税总金额和税额计算含税金额
        	calEntryTaxAmount(dynamicObject, entryKey, rowIndex);
		}
	}
	
	/**
	 * 数量，含税、不含税、优惠金额变更
	 * @param dynamicObject
	 * @param entryKey
	 * @param rowIndex
	 */
	public void calByEntryQtyByAmountChange(DynamicObject dynamicObject, String entryKey,int rowIndex) {
		// 是否含税
        boolean containTax = isContainTax(dynamicObject);
        // In tax-inclusive mode, the tax price derived from the entered tax amount is stored
        // first, so the later discount step reads it. In exclusive mode, the price and tax price
        // come from the entered amount, then the discount, the tax, the tax amount and the actual
        // prices follow.
        if (containTax) {
        	//含税单据
        	// 根据含税金额和数量计算含税单价
        	calEntryTaxPriceByTaxAmount(dynamicObject, entryKey, rowIndex);
        	// 根据含税单价和税率计算不含税单价
        	calEntryPriceByTaxAmount(dynamicObject, entryKey, rowIndex);
        	// 根据含税金额，税率计算税额
        	calEntryTax(dynamicObject, entryKey, rowIndex);
        	// 根据含税金额和税额计算不含税金额
        	calEntryAmount(dynamicObject, entryKey, rowIndex);
        	// 计算分录的优惠金额
        	calEntryDiscountAmount(dynamicObject, entryKey, rowIndex);
        	// 根据数量、不含税单价、优惠金额和不含税总金额计算实际不含税单价
        	calEntryActualPrice(dynamicObject, entryKey, rowIndex);
        	// 根据数量、含税单价、优惠金额和含税总金额计算实际含税单价
        	calEntryActualTaxPrice(dynamicObject, entryKey, rowIndex);
		} else {
			//不含税单据：根据填写的不含税总金额和数量计算不含税单价
        	calEntryPriceByAmount(dynamicObject, entryKey, rowIndex);
        	// 根据不含税总金额计算含税单价
        	calEntryTaxPriceByAmount(dynamicObject, entryKey, rowIndex);
        	 // 计算分录的优惠金额
        	calEntryDiscountAmount(dynamicObject, entryKey, rowIndex);
        	// 根据不含税总金额和税率计算税额
        	calEntryTax(dynamicObject, entryKey, rowIndex);
        	// 根据不含税总金额和税额计算含税金额
        	calEntryTaxAmount(dynamicObject, entryKey, rowIndex);
        	// 根据数量、不含税单价、优惠金额和不含税总金额计算实际不含税单价
        	calEntryActualPrice(dynamicObject, entryKey, rowIndex);
        	// 根据数量、含税单价、优惠金额和含税总金额计算实际含税单价
        	calEntryActualTaxPrice(dynamicObject, entryKey, rowIndex);
		}
	}
	
	/**
	 * 重算全部合计
	 * @param billDynamicObject
	 * @param entryKey
	 */
	@Override
	public void calSum(DynamicObject billDynamicObject, String entryKey) {
		 // A single pass accumulates four totals. A null collection returns without touching the
		 // bill totals, and an empty one writes zeros. For example, rows with amounts 100.00 and
		 // 50.50 give a sumamount of 150.50.
		 DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		 if (dynamicObjectCollection == null) {
			 return;
		 }
		 BigDecimal sumAmount = BigDecimal.ZERO;
		 BigDecimal sumTax = BigDecimal.ZERO;
		 BigDecimal sumTaxAmount = BigDecimal.ZERO;
		 BigDecimal sumQty = BigDecimal.ZERO;
		 // Each row contributes to all four totals, so the row's amount, tax, tax amount and
		 // quantity must be current before calSum is called.
		 for (DynamicObject entryDynamicObject : dynamicObjectCollection) {
			 // Reads the configurable keys, so totals follow the setters and initFiledValue like the
			 // other sum methods.
			 sumAmount = sumAmount.add(entryDynamicObject.getBigDecimal(amountKey));
			 sumTax = sumTax.add(entryDynamicObject.getBigDecimal(taxKey));
			 sumTaxAmount = sumTaxAmount.add(entryDynamicObject.getBigDecimal(taxAmountKey));
			 sumQty = sumQty.add(entryDynamicObject.getBigDecimal(qtyKey));
		}
		 billDynamicObject.set(sumAmountKey,sumAmount);
		 billDynamicObject.set(sumTaxKey,sumTax);
		 billDynamicObject.set(sumTaxAmountKey,sumTaxAmount);
		 billDynamicObject.set(sumQtyKey,sumQty);
	}
	
	/**
	 * 分录不含税单价变更
	 * @param dynamicObject
	 * @param entryKey
	 * @param rowIndex
	 */
	public void calByEntryPriceChange(DynamicObject dynamicObject, String entryKey,int rowIndex) {
		// 根据不含税单价和税率计算含税单价
		calEntryTaxPriceByPrice(dynamicObject, entryKey, rowIndex);
		// 计算分录的优惠金额
    	calEntryDiscountAmount(dynamicObject, entryKey, rowIndex);
		// 根据不含税单价和数量计算不含税总金额
		calEntryAmount(dynamicObject, entryKey, rowIndex);
		// 根据数量、不含税单价、优惠金额和不含税总金额计算实际不含税单价
		calEntryActualPrice(dynamicObject, entryKey, rowIndex);
		// 根据不含税总金额和税率计算税额
		calEntryTax(dynamicObject, entryKey, rowIndex);
		//根据不含税总金额和税额计算含税金额
		calEntryTaxAmount(dynamicObject, entryKey, rowIndex);
		// 根据数量、含税单价、优惠金额和含税总金额计算实际含税单价
		calEntryActualTaxPrice(dynamicObject, entryKey, rowIndex);
	}
	
	/**
	 * 含税单价变更分录变更触发重算
	 * @param dynamicObject 动态对象
	 * @param entryKey 分录key
	 * @param rowIndex 当前行
	 */
	public void calByEntryTaxPriceChange(DynamicObject dynamicObject, String entryKey,int rowIndex) {
		// Logs the entry key, then derives the exclusive price, tax amount, tax, amount and actual
		// prices, and refreshes the discount amount last from the stored tax price.
		log.info(entryKey + "\u7684taxPrice\u89e6\u53d1\u8ba1\u7b97\u3002\u3002\u3002");
		// 根据含税单价和税率计算不含税单价
		calEntryPriceByTaxPrice(dynamicObject, entryKey, rowIndex);
		// 计算含税金额
		calEntryTaxAmount(dynamicObject, entryKey, rowIndex);
		
		// 计算税额
		calEntryTax(dynamicObject, entryKey, rowIndex);
		
		// 计算不含税金额
		calEntryAmount(dynamicObject, entryKey, rowIndex);
		
		// 计算实际不含税单价
		calEntryActualPrice(dynamicObject, entryKey, rowIndex);
		
		// 根据数量、含税单价、优惠金额和含税总金额计算实际含税单价
		calEntryActualTaxPrice(dynamicObject, entryKey, rowIndex);
		
		// 根据含税单价和数量计算优惠金额
    	calEntryDiscountAmount(dynamicObject, entryKey, rowIndex);
	}
	
	/**
	 * 不含税金额变更分录变更触发重算
	 * @param dynamicObject 动态对象
	 * @param entryKey 分录key
	 * @param rowIndex 当前行
	 */
	public void calByEntryAmountChange(DynamicObject dynamicObject, String entryKey,int rowIndex) {
		// 根据不含税总金额和数量计算不含税单价
		calEntryPriceByAmount(dynamicObject, entryKey, rowIndex);
		// 根据不含税金额计算含税单价
		calEntryTaxPriceByAmount(dynamicObject, entryKey, rowIndex);
		// 根据含税单价计算优惠金额
    	calEntryDiscountAmount(dynamicObject, entryKey, rowIndex);
		// 根据不含税总金额和税率计算税额
		calEntryTax(dynamicObject, entryKey, rowIndex);
		//根据不含税总金额和税额计算含税总额
		calEntryTaxAmount(dynamicObject, entryKey, rowIndex);
		// 计算实际不含税单价
		calEntryActualPrice(dynamicObject, entryKey, rowIndex);
		// 根据数量、含税单价、优惠金额和含税总金额计算实际含税单价
		calEntryActualTaxPrice(dynamicObject, entryKey, rowIndex);
	}
	
	/**
	 * 含税金额变更分录变更触发重算
	 * @param dynamicObject 动态对象
	 * @param entryKey 分录key
	 * @param rowIndex 当前行
	 */
	public void calByEntryTaxAmountChange(DynamicObject dynamicObject, String entryKey,int rowIndex) {
		// 根据含税金额和数量计算含税单价
		calEntryTaxPriceByTaxAmount(dynamicObject, entryKey, rowIndex);
		// 根据含税单价和税率计算不含税单价
		calEntryPriceByTaxAmount(dynamicObject, entryKey, rowIndex);
		// 根据含税金额，税率计算税额
    	calEntryTax(dynamicObject, entryKey, rowIndex);
    	//根据含税金额和税额计算不含税金额
		calEntryAmount(dynamicObject, entryKey, rowIndex);
		// 计算优惠金额
		calEntryDiscountAmount(dynamicObject, entryKey, rowIndex);
		// 计算实际不含税单价
		calEntryActualPrice(dynamicObject, entryKey, rowIndex);
		// 根据数量、含税单价、优惠金额和含税总金额计算实际含税单价
		calEntryActualTaxPrice(dynamicObject, entryKey, rowIndex);
	}
	/**
	 * 优惠比例变更触发分录计算，触发时机为分录失去焦点时
	 * @param dynamicObject 动态对下
	 * @param entryKey  分录key
	 * @param rowIndex 行
	 */
	public void calByEntryDiscountRateChange(DynamicObject dynamicObject, String entryKey,int rowIndex) {
		// Only the three recognised tax types do anything. For any other value, including null,
		// the method writes nothing.
		String taxType = dynamicObject.getString(taxTypeKey);
		if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {// 含税
			// 计算优惠金额
			calEntryDiscountAmount(dynamicObject, entryKey, rowIndex);
			// 根据含税单价和优惠金额计算含税金额
			calEntryTaxAmount(dynamicObject, entryKey, rowIndex);
			// 根据含税金额，税率计算税额
			calEntryTax(dynamicObject, entryKey, rowIndex);
			// 计算不含税金额
			calEntryAmount(dynamicObject, entryKey, rowIndex);
			// 计算实际不含税单价
			calEntryActualPrice(dynamicObject, entryKey, rowIndex);
			// 计算实际含税单价
			calEntryActualTaxPrice(dynamicObject, entryKey, rowIndex);
		} else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {// 不含税
			// 计算优惠金额
			calEntryDiscountAmount(dynamicObject, entryKey, rowIndex);
			// 计算不含税金额
			calEntryAmount(dynamicObject, entryKey, rowIndex);
			// 计算税额
			calEntryTax(dynamicObject, entryKey, rowIndex);
            // 计算含税金额
			calEntryTaxAmount(dynamicObject, entryKey, rowIndex);
			// 计算实际不含税单价
			calEntryActualPrice(dynamicObject, entryKey, rowIndex);
			// 计算实际含税单价
			calEntryActualTaxPrice(dynamicObject, entryKey, rowIndex);
		}
	}
	/**
	 * 优惠金额变更触发分录计算，触发时机为分录失去焦点
	 * @param dynamicObject 动态对下
	 * @param entryKey  分录key
	 * @param rowIndex 行
	 */
	public void calByEntryDiscountAmountChange(DynamicObject dynamicObject, String entryKey,int rowIndex) {
		// The rate is rebuilt from the entered discount amount first, because the amount
		// calculations that follow read the discount rate and not the discount amount. A tax type
		// outside the three recognised ones leaves the row unchanged.
		String taxType = dynamicObject.getString(taxTypeKey);
		if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {// 含税
			// 计算优惠比例
			calEntryDiscountRate(dynamicObject, entryKey, rowIndex);
			//根据含税单价和数量计算含税总金额
			calEntryTaxAmount(dynamicObject, entryKey, rowIndex);
			// 计算税额
			calEntryTax(dynamicObject, entryKey, rowIndex);
			// 计算不含税金额
			calEntryAmount(dynamicObject, entryKey, rowIndex);
			// 计算实际不含税单价
			calEntryActualPrice(dynamicObject, entryKey, rowIndex);
			// 计算实际含税单价
			calEntryActualTaxPrice(dynamicObject, entryKey, rowIndex);
		} else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {// 不含税
			// 计算优惠比例
			calEntryDiscountRate(dynamicObject, entryKey, rowIndex);
			// 计算不含税金额
        	calEntryAmount(dynamicObject, entryKey, rowIndex);
			// 计算税额
			calEntryTax(dynamicObject, entryKey, rowIndex);
			// 计算含税金额
			calEntryTaxAmount(dynamicObject, entryKey, rowIndex);
			// 计算实际不含税单价
			calEntryActualPrice(dynamicObject, entryKey, rowIndex);
			// 计算实际含税单价
			calEntryActualTaxPrice(dynamicObject, entryKey, rowIndex);
		}
	}
	
	
	
	/**
	 * 换税率才触发分录计算
	 * @param dynamicObject 动态对下
	 * @param entryKey  分录key
	 * @param rowIndex 行
	 */
	public void calByEntryTaxRateChange(DynamicObject dynamicObject, String entryKey,int rowIndex) {
		// Tax-inclusive bills keep the tax amount and re-split it into price, tax and amount, then
		// refresh the bill's amount total. Exclusive bills keep the price and amount, re-derive
		// the tax price, discount, tax and tax amount, then refresh the bill's tax-inclusive
		// total.
		boolean containTax = isContainTax(dynamicObject);
		if (containTax) {
			//含税类
			// 根据含税单价和税率计算不含税单价
			calEntryPriceByTaxPrice(dynamicObject, entryKey, rowIndex);
			// 根据含税总金额和税率计算税额
			calEntryTax(dynamicObject, entryKey, rowIndex);
			// 根据含税金额和税额计算不含税金额
			calEntryAmount(dynamicObject, entryKey, rowIndex);
			// 计算实际不含税单价
			calEntryActualPrice(dynamicObject, entryKey, rowIndex);
			// 计算不含税合计
			calSumAmount(dynamicObject, entryKey, rowIndex);
		} else {
			//不含税类
			// 根据不含税单价和税率计算含税单价
			calEntryTaxPriceByPrice(dynamicObject, entryKey, rowIndex);
			// 计算优惠金额
			calEntryDiscountAmount(dynamicObject, entryKey, rowIndex);
			// 计算税额
			calEntryTax(dynamicObject, entryKey, rowIndex);
			// 计算含税金额
			calEntryTaxAmount(dynamicObject, entryKey, rowIndex);
			// 计算含税合计
			calSumTaxAmount(dynamicObject, entryKey);
		}
		// The actual tax-inclusive price is recomputed in both modes. The actual exclusive price
		// is recomputed on the tax-inclusive path, where the amount changes.
		calEntryActualTaxPrice(dynamicObject, entryKey, rowIndex);
	}
	
	
	/**
	 * 换税额才触发更新含税总金额
	 * @param dynamicObject 动态对下
	 * @param entryKey  分录key
	 * @param rowIndex 行
	 */
	public void calByEntryTaxChange(DynamicObject dynamicObject, String entryKey,int rowIndex) {
		// Tax-inclusive bills keep the entered tax and derive the amount from it. Exclusive bills
		// derive the tax amount from the stored amount and the entered tax. Only the matching bill
		// total is refreshed.
		boolean taxIncludeFiledChange = isContainTax(dynamicObject);
		if (taxIncludeFiledChange) {
			// 根据含税金额和税额计算不含税金额
			calEntryAmountByEnteredTax(dynamicObject, entryKey, rowIndex);
			//计算不含税合计
			calSumAmount(dynamicObject, entryKey,rowIndex);
		} else {
			//根据不含税总金额计算含税总金额
			calEntryTaxAmount(dynamicObject, entryKey, rowIndex);
			// 计算含税合计
			calSumTaxAmount(dynamicObject, entryKey);
		}
	}

	/**
	 * Unlike calEntryAmount, this does not recompute the tax from the tax rate. It passes the tax
	 * stored on the row to calAmountInTax, so the amount follows a manually entered tax.
	 */
	private void calEntryAmountByEnteredTax(DynamicObject billDynamicObject, String entryKey, int rowIndex) {
		DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		if (dynamicObjectCollection == null) {
			return;
		}
		DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		if (entryDynamic == null) {
			return;
		}
		int scale = CurrencyUtils.getAmtPrecision(billDynamicObject);
		setEntryAmount(billDynamicObject, entryDynamic,
				CalculateUtils.calAmountInTax(entryDynamic.getBigDecimal(taxAmountKey), entryDynamic.getBigDecimal(taxKey), scale), scale);
	}
	
	/**
	 * 是否含税
	 * @param billDynamicObject 动态对象
	 * @return
	 */
	protected boolean isContainTax(DynamicObject billDynamicObject) {
		// A null tax type compares as false on both tests, so bills without a tax type follow the
		// exclusive paths in the callers.
		String taxType = billDynamicObject.getString(taxTypeKey);
		return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType) ;
	}
	
	
	
	/**
	 * 计算核对不含税金额
	 * 1.不含税单价和征税方式为不含税时： actcheckamount = 实际核对数量*actcheckprice*(1- 优惠系数) 
	 * 2.征税方式为含税时: actcheckamount = 核对含税金额 - 核对税额
	 * @param billDynamicObject
	 * @param entryKey
	 * @param rowIndex
	 */
	public void calEntryActcheckamount(DynamicObject billDynamicObject, String entryKey, int rowIndex) {
		// 分录对象
        DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
        // CollectionUtils.isEmpty also ends the call when the collection is empty, whereas the
        // earlier per-row methods only check for null.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
        DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
        if (entryDynamic == null) {
            return;
        }
        String taxType = billDynamicObject.getString(taxTypeKey);
        BigDecimal amount = BigDecimal.ZERO;
        int scale = CurrencyUtils.getAmtPrecision(billDynamicObject);
        // Tax-inclusive bills derive the check tax from the check tax-inclusive amount through
        // calEntryActTax. TAXSEXPRICE_EXTAX prices the row from quantity, check price and
        // discount. The quantity, discount and discount type keys may carry a suffix from
        // initFiledValue.
        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {// 含税
			BigDecimal taxAmount = entryDynamic.getBigDecimal(actchecktaxamountKey);
			BigDecimal tax = calEntryActTax(billDynamicObject, entryDynamic,actchecktaxamountKey,actcheckamountKey, scale);
			amount = CalculateUtils.calAmountInTax(taxAmount, tax, scale);
		} else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {// 不含税
			BigDecimal discountRate = entryDynamic.getBigDecimal(discountRateKey);
			BigDecimal qty = entryDynamic.getBigDecimal(qtyKey);
			BigDecimal price = entryDynamic.getBigDecimal(actcheckpriceKey);
			String discountType = getDiscountType(entryDynamic);
			amount = CalculateUtils.calAmountByDiscountPercent(discountType, qty, price, discountRate, scale);
		}
       // Any other tax type leaves the amount at ZERO, which is stored as 0.00 at amount precision
       // 2.
       amount = amount.setScale(scale, RoundingMode.HALF_UP);
       entryDynamic.set(actcheckamountKey, amount);
	}
	
	/**
	 * 计算核对税额
	 * @param billDynamicObject
	 * @param entryDynamic
	 * @param actchecktaxamountKeyField 含税金额字段
	 * @param actcheckamountKeyField 不含税金额字段
	 * @param scale
	 * @return
	 */
	private BigDecimal calEntryActTax(DynamicObject billDynamicObject, DynamicObject entryDynamic, String actchecktaxamountKeyField, String actcheckamountKeyField, int scale) {
		// The two amount field names are parameters, so getUnmatchAmount can reuse the same
		// three-branch tax rule on the unmatched amount properties. Any unrecognised tax type
		// yields ZERO.
		String taxType = billDynamicObject.getString(taxTypeKey);
        BigDecimal taxAmount = entryDynamic.getBigDecimal(actchecktaxamountKeyField);
        BigDecimal taxRate = entryDynamic.getBigDecimal(taxRateKey);
        BigDecimal tax = BigDecimal.ZERO;
        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {// 金额类。含税
        	tax = CalculateUtils.calTaxWhenPriceExludeTax(taxAmount, taxRate, scale);
		} else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {// 金额类。不含税
			BigDecimal amount = entryDynamic.getBigDecimal(actcheckamountKeyField);
			tax = CalculateUtils.calTax(amount, taxRate, scale);
		} else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
			tax = CalculateUtils.calTaxWhenPriceInludeTax(taxAmount, taxRate, scale);
		}
		return tax;
	}
	
	/**
	 * 计算核对含税金额 
	 * 1.含税：根据核对含税单价、数量和优惠计算
	 * 2.不含税：核对含税金额 = 核对不含税金额+税额
	 * @param billDynamicObject
	 * @param entryKey
	 * @param rowIndex
	 */
	public void calEntryActTaxAmount(DynamicObject billDynamicObject, String entryKey, int rowIndex) {
		// 分录对象
        DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
        DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
        if (entryDynamic == null) {
            return;
        }
        // 是否含税：含税金额=核对含税单价*数量
        boolean containTax = isContainTax(billDynamicObject);
        // 含税金额
        BigDecimal taxAmount;
		// 精度
        int scale = CurrencyUtils.getAmtPrecision(billDynamicObject);
        // The tax-inclusive path prices from quantity, check tax price and discount. The exclusive
        // path adds the check amount to the row's tax read through taxKey.
        if (containTax) {
        	BigDecimal qty = entryDynamic.getBigDecimal(qtyKey);
        	BigDecimal taxPrice = entryDynamic.getBigDecimal(actchecktaxpriceKey);
        	BigDecimal discount = entryDynamic.getBigDecimal(discountRateKey);
        	String discountType = getDiscountType(entryDynamic);
        	taxAmount = CalculateUtils.calTaxAmountByDiscountPercent(discountType,qty, taxPrice, discount, scale);
        } else {
        	// 不含税：含税金额 = 核对金额+税额
           BigDecimal amount = entryDynamic.getBigDecimal(actcheckamountKey);
           BigDecimal tax = entryDynamic.getBigDecimal(taxKey);
           taxAmount = CalculateUtils.calTaxAmount(amount, tax, scale);
        }
        taxAmount = taxAmount.setScale(scale, RoundingMode.HALF_UP);
        entryDynamic.set(actchecktaxamountKey, taxAmount);
		
	}
	
	/**
	 * 根据核对不含税单价和税率计算核对含税单价
	 * @param billDynamicObject
	 * @param entryKey
	 * @param rowIndex
	 * @param type ： price（实际核对单价） 、amount（实际核对单价不存在，核对金额/数量）
	 */
	public void calEntryActTaxPriceByPrice(DynamicObject billDynamicObject, String entryKey, int rowIndex,String type) {
		 //分录对象集合
		 DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		 if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
			 return;
		 }
		 //分录对象
		 DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		 if (entryDynamic == null) {
			 return;
		 }

 		 // 精度
 		int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
 		// 核对不含税单价
 		BigDecimal price = BigDecimal.ZERO;
 		// In "amount" mode, the exclusive check price is derived from the check amount, quantity
 		// and discount. Any other mode, "price" included, reads the stored check price.
 		if ("amount".equals(type)) {//核对金额不是扩展类型，通过核对金额和数量来取，未税单价
 			BigDecimal qty = entryDynamic.getBigDecimal(qtyKey);
 	 		price = getActPriceByAmount(entryDynamic, qty, scale);
		} else {
			price = entryDynamic.getBigDecimal(actcheckpriceKey);
		}
 		BigDecimal taxRate = entryDynamic.getBigDecimal(taxRateKey);
 		// 计算含税单价
 		BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
 		entryDynamic.set(actchecktaxpriceKey, taxPrice);
	}
	
	/**
	 * 根据核对含税单价计算核对不含税单价
	 * @param billDynamicObject
	 * @param entryKey
	 * @param rowIndex
	 * @param type
	 */
	public void calEntryActPriceByTaxPrice(DynamicObject billDynamicObject, String entryKey,
			 int rowIndex, String type) {
		// 精度
 		int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
 		//分录
 		DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
 		if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
 			return;
 		}
 		DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		if (entryDynamic == null) {
			return;
		}
		// The tax-type guard runs after the row lookup. A null type or "2" leaves the check price
		// unchanged.
		String taxType = billDynamicObject.getString(taxTypeKey);
		if (null == taxType || "2".equals(taxType)) { // 选项为空，或者金额类不含税的时候，单价和含税单价区别不大
			return;
		}
		
		BigDecimal price = getActCheckPriceByTax(billDynamicObject, scale, entryDynamic, type);
 		price = price.setScale(scale, RoundingMode.HALF_UP);
 		entryDynamic.set(actcheckpriceKey, price);
	}
	/**
	 * In "amount" mode, the check tax price comes from the check tax amount and quantity.
	 * Otherwise it is the stored check tax price. Then the same "1" or other split as
	 * calEntryPriceByTaxPrice turns it into an exclusive price, unrounded.
	 */
	private BigDecimal getActCheckPriceByTax(DynamicObject billDynamicObject, int scale, DynamicObject entryDynamic,
			String type) {
		BigDecimal taxPrice = BigDecimal.ZERO;
 		if ("amount".equals(type)) {//核对金额不是扩展类型，通过核对金额和数量来取，含税单价
 			BigDecimal qty = entryDynamic.getBigDecimal(qtyKey);
 	 		taxPrice = getActTaxTriceAmount(entryDynamic, qty, scale);
		} else {
			taxPrice = entryDynamic.getBigDecimal(actchecktaxpriceKey);
		}
 		BigDecimal taxRate = entryDynamic.getBigDecimal(taxRateKey);
 		String taxType = billDynamicObject.getString(taxTypeKey);
 		BigDecimal price = null;
		if ("1".equals(taxType)) {// 金额极不含税, 未税单价= 含税单价 / (1 + 税率)
			price = CalculateUtils.calPriceNoScale(taxPrice, taxRate, scale);
		} else {// 单价类含税 未税=含税单价-（含税单价*优惠比率）*（1-1/(1+税率)）
			price = CalculateUtils.calPriceIsPriceInTaxNoScale(taxRate, taxPrice, scale);
		}
		return price;
	}

	
	/**
	 * 计算核对不含税单价
	 * 1.actcheckprice=actcheckamount/qty
	 * @param billDynamicObject
	 * @param entryKey
	 * @param rowIndex
	 */
	public void calEntryActPriceByAmount(DynamicObject billDynamicObject, String entryKey, int rowIndex) {
		//分录对象集合
		DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		 if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
			 return;
		 }
		 //分录对象
		 DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
		 if (entryDynamic == null) {
			 return;
		 }

 		 // 精度
 		int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
 		BigDecimal qty = entryDynamic.getBigDecimal(qtyKey);
 		// The exclusive check price is derived from the check amount, quantity and discount, then
 		// rounded once to price precision.
 		BigDecimal price = getActPriceByAmount(entryDynamic, qty, scale);
 		
 		// 计算单价
 		price = price.setScale(scale, RoundingMode.HALF_UP);
 		entryDynamic.set(actcheckpriceKey, price);
	}
	private BigDecimal getActPriceByAmount(DynamicObject entryDynamic, BigDecimal qty, int scale) {
		// The quantity is a parameter, so the unmatched-amount code can pass a quantity read
		// through a suffixed key.
		BigDecimal amount = entryDynamic.getBigDecimal(actcheckamountKey);
 		BigDecimal discountRate = entryDynamic.getBigDecimal(discountRateKey);
 		String discountType = getDiscountType(entryDynamic);
 		BigDecimal price = CalculateUtils.calPriceNoScale(discountType, amount, qty, discountRate, scale);
		return price;
	}
	
	/**
	 * 计算核对含税单价
	 * 1.actchecktaxprice=actchecktaxamount/qty
	 * @param billDynamicObject
	 * @param entryKey
	 * @param rowIndex
	 */
	public void calEntryActTaxPriceByTaxAmount(DynamicObject billDynamicObject, String entryKey, int rowIndex) {
		//分录对象集合
		DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
			return;
		}
       //分录对象
       DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
       if (entryDynamic == null) {
           return;
       }

		// 精度
		int scale = CurrencyUtils.getPircePrecision(billDynamicObject);
		BigDecimal qty = entryDynamic.getBigDecimal(qtyKey);
		BigDecimal taxPrice = getActTaxTriceAmount(entryDynamic, qty, scale);
		taxPrice = taxPrice.setScale(scale, RoundingMode.HALF_UP);
		entryDynamic.set(actchecktaxpriceKey, taxPrice);
	}
	/**
	 * 根据核对含税金额、数量和优惠计算实际含税单价
	 * @param entryDynamic
	 * @param qty
	 * @param scale
	 * @return
	 */
	private BigDecimal getActTaxTriceAmount(DynamicObject entryDynamic, BigDecimal qty, int scale) {
		// Mirrors getActPriceByAmount for the tax-inclusive side: the check tax amount, the given
		// quantity and the discount produce an unrounded check tax price.
		BigDecimal taxAmount = entryDynamic.getBigDecimal(actchecktaxamountKey);
 		BigDecimal discountRate = entryDynamic.getBigDecimal(discountRateKey);
 		String discountType = getDiscountType(entryDynamic);
 		BigDecimal taxPrice = CalculateUtils.calTaxPriceNoScale(discountType, taxAmount, qty, discountRate, scale);
		return taxPrice;
	}
	
	/**
	 * 根据核对不含税金额计算核对含税金额
	 * @param billDynamicObject
	 * @param entryKey
	 * @param rowIndex
	 */
	public void calEntryActTaxAmountByActCheckAmount(DynamicObject billDynamicObject, String entryKey, int rowIndex) {
		//分录对象集合
		DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
			return;
		}
       //分录对象
       DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
       if (entryDynamic == null) {
           return;
       }
		// 精度
		int scale = CurrencyUtils.getAmtPrecision(billDynamicObject);
		
		// The tax comes from calEntryActTax. For TAXSEXPRICE_EXTAX it is computed from this same
		// check amount. Amount precision is passed to calTaxAmount.
		BigDecimal amount = entryDynamic.getBigDecimal(actcheckamountKey);
		// 核对税额
		BigDecimal tax = calEntryActTax(billDynamicObject, entryDynamic,actchecktaxamountKey,actcheckamountKey, scale);
		BigDecimal taxAmount = CalculateUtils.calTaxAmount(amount, tax, scale);
		
		entryDynamic.set(actchecktaxamountKey, taxAmount);
	}
	
	/**
	 * 对核对含税金额进行更改时的计算方法
	 * @param dynamicObject
	 * @param entryKey
	 * @param suffix
	 * @param rowIndex
	 */
	public void calByEntryActCheckTaxAmountChange(DynamicObject dynamicObject, String entryKey, String suffix,int rowIndex) {
		// 是否含税
        boolean containTax = isContainTax(dynamicObject);
        // Only tax-inclusive bills recompute. initFiledValue runs first so that the quantity,
        // discount and tax-rate keys point at the suffixed properties before any read.
        if (containTax) {
        	initFiledValue(suffix);
        	//计算核对含税单价
        	calEntryActTaxPriceByTaxAmount(dynamicObject, entryKey, rowIndex);
        	//计算核对不含税单价
        	calEntryActPriceByTaxPrice(dynamicObject, entryKey, rowIndex, "amount");
        	//计算核对不含税金额
        	calEntryActcheckamount(dynamicObject, entryKey, rowIndex);
        	
        	 //开票，入库
    		String name = dynamicObject.getDynamicObjectType().getName();
    		// The unmatched and difference amounts are refreshed only for bills whose type name is
    		// one of these two. The unmatched tax amount runs before the unmatched amount, because
    		// the latter reads it on tax-inclusive bills.
    		if ("scp_check".equals(name) || "pur_check".equals(name)) {
    			 //计算未匹配含税金额
    			calEntryUnmatchAmt(dynamicObject, entryKey, rowIndex, "amount");
        		//计算未匹不含税配金额
    			calEntryUnmatchAmount(dynamicObject, entryKey, rowIndex, "amount");
    			//计算差异额
    			calEntryDiffamtAmount(dynamicObject, entryKey, rowIndex, suffix);
    		}
		}
	}
	
	/**
	 * 对核对含税单价进行更改时的计算方法
	 * @param dynamicObject
	 * @param entryKey
	 * @param suffix
	 * @param rowIndex
	 */
	public void calByEntryActCheckTaxPriceChange(DynamicObject dynamicObject, String entryKey, String suffix,int rowIndex) {
		// 是否含税
        boolean containTax = isContainTax(dynamicObject);
        // Same chain as the tax-amount variant, but started from the entered check tax price. The
        // check exclusive price is therefore derived in "price" mode.
        if (containTax) {
        	initFiledValue(suffix);
			//计算核对含税金额
        	calEntryActTaxAmount(dynamicObject, entryKey, rowIndex);
        	//计算核对不含税单价
        	calEntryActPriceByTaxPrice(dynamicObject, entryKey, rowIndex, "price");
        	//计算核对不含税金额
        	calEntryActcheckamount(dynamicObject, entryKey, rowIndex);
        
        	//开票，入库
			String name = dynamicObject.getDynamicObjectType().getName();
			if ("scp_check".equals(name) || "pur_check".equals(name)) {
	    		//计算未匹配含税金额
				calEntryUnmatchAmt(dynamicObject, entryKey, rowIndex, "price");
	    		//计算未匹不含税配金额
				calEntryUnmatchAmount(dynamicObject, entryKey, rowIndex, "price");
				//计算差异额
				calEntryDiffamtAmount(dynamicObject, entryKey, rowIndex, suffix);
			}
		}
	}
	

	/**
	 * 对核对不含税金额进行更改时的计算方法
	 * @param dynamicObject
	 * @param entryKey
	 * @param suffix
	 * @param rowIndex
	 */
	public void calByEntryActCheckAmountChange(DynamicObject dynamicObject, String entryKey, 
			String suffix,int rowIndex) {
		// 是否含税
        boolean containTax = isContainTax(dynamicObject);
        // Only exclusive bills recompute here. The tax-inclusive side of a check amount change is
        // handled by calByEntryActCheckTaxAmountChange.
        if (!containTax) {
        	initFiledValue(suffix);
        	//计算核对不含税单价
        	calEntryActPriceByAmount(dynamicObject, entryKey, rowIndex);
        	//计算核对含税单价
        	calEntryActTaxPriceByPrice(dynamicObject, entryKey, rowIndex, "amount");
        	//计算核对含税金额
        	calEntryActTaxAmountByActCheckAmount(dynamicObject, entryKey, rowIndex);
        	//开票，入库
    		String name = dynamicObject.getDynamicObjectType().getName();
    		if ("scp_check".equals(name) || "pur_check".equals(name)) {
        		//计算未匹配含税金额
    			calEntryUnmatchAmt(dynamicObject, entryKey, rowIndex, "amount");
        		//计算未匹不含税配金额
    			calEntryUnmatchAmount(dynamicObject, entryKey, rowIndex, "amount");
    			//计算差异额
    			calEntryDiffamtAmount(dynamicObject, entryKey, rowIndex, suffix);
    		}
		}
	}
	

	/**
	 * 对核对不含税单价进行更改时的计算方法
	 * @param dynamicObject
	 * @param entryKey
	 * @param suffix
	 * @param rowIndex
	 */
	public void calByEntryActCheckPriceChange(DynamicObject dynamicObject, String entryKey, String suffix,int rowIndex) {
		// 是否含税
        boolean containTax = isContainTax(dynamicObject);
        // For exclusive bills, the check amount is computed from the entered check price, then
        // grossed up into the check tax price and the check tax-inclusive amount.
        if (!containTax) {
        	initFiledValue(suffix);
        	//计算核对不含税金额
        	calEntryActcheckamount(dynamicObject, entryKey, rowIndex);
        	//计算核对含税单价
        	calEntryActTaxPriceByPrice(dynamicObject, entryKey, rowIndex, "price");
        	//计算核对含税金额
			calEntryActTaxAmountByActCheckAmount(dynamicObject, entryKey, rowIndex);
			 //开票，入库
    		String name = dynamicObject.getDynamicObjectType().getName();
    		if ("scp_check".equals(name) || "pur_check".equals(name)) {
        		//计算未匹配含税金额
    			calEntryUnmatchAmt(dynamicObject, entryKey, rowIndex, "price");
        		//计算未匹不含税配金额
    			calEntryUnmatchAmount(dynamicObject, entryKey, rowIndex, "price");
    			//计算差异额
    			calEntryDiffamtAmount(dynamicObject, entryKey, rowIndex, suffix);
    		}
		}
	}
	

	/*
	 * 重新计算差异额=实际核对含税金额-已确认含税金额。
	 */
	private void calEntryDiffamtAmount(DynamicObject billDynamicObject, String entryKey, int rowIndex,String suffix) {
		
		// The difference uses the check tax-inclusive amount, which the calling chains write
		// before they call this method.
		DynamicObjectCollection dynamicObjectCollection = billDynamicObject.getDynamicObjectCollection(entryKey);
		if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
			return;
		}
		//分录对象
       DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
       if (entryDynamic == null) {
           return;
       }
       
       //实际核对含税金额
       BigDecimal taxAmount = entryDynamic.getBigDecimal(actchecktaxamountKey);
       //已确认含税金额
       BigDecimal inTaxAmount = BigDecimal.ZERO;
       // With an empty suffix every key ends with it, so the plain key is read. With suffix "1"
       // and a key already renamed to "intaxamount1", the key is used as it is instead of becoming
       // "intaxamount11".
       if(inTaxAmountKey.endsWith(suffix)) {
    	   inTaxAmount = entryDynamic.getBigDecimal(inTaxAmountKey);
       }else {
    	   inTaxAmount = entryDynamic.getBigDecimal(inTaxAmountKey + suffix);
       }
       
       int scale = CurrencyUtils.getAmtPrecision(billDynamicObject);
       // For example, a check tax amount of 113.00 and a confirmed amount of 100.004 give 12.996,
       // which is stored as 13.00 at amount precision 2.
       BigDecimal diffAmt = taxAmount.subtract(inTaxAmount).setScale(scale, RoundingMode.HALF_UP);
       entryDynamic.set(diffAmtKey, diffAmt);
	}

	/**
	 * 实际核对数量变化
	 * @param dynamicObject
	 * @param entryKey
	 * @param suffix 后缀
	 * @param rowIndex
	 */
	public void calByEntryActQtyChange(DynamicObject dynamicObject, String entryKey,String suffix, int rowIndex) {
		//初始化字段名
		initFiledValue(suffix);
       //分录对象集合
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entryKey);
        // initFiledValue has already switched the keys before this guard, so an early return still
        // leaves the instance on suffixed names.
        if (dynamicObjectCollection == null) {
            return;
        }
        //分录对象
        DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
        if (entryDynamic == null) {
            return;
        }
        //重新计算价格、税额、含税金额、优惠金额
		calByEntryQtyChange(dynamicObject, entryKey, rowIndex);
		
		//重新计算实际价格、实际含税价格
		BigDecimal discountAmount = entryDynamic.getBigDecimal(discountAmountKey);
		// compareTo ignores scale, so a stored discount of 0.00 counts as zero. In that case the
		// list prices are copied into the actual-price fields without dividing by the quantity.
		if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {//优惠金额为0时，实际核对单价等于核对单价
			BigDecimal taxPrice = entryDynamic.getBigDecimal(taxPriceKey);
			BigDecimal price = entryDynamic.getBigDecimal(priceKey);
			entryDynamic.set(actPriceKey, price);
			entryDynamic.set(actTaxPriceKey, taxPrice);
		} else {
			calEntryActualPrice(dynamicObject, entryKey, rowIndex);//实际核对单价
			calEntryActualTaxPrice(dynamicObject, entryKey, rowIndex);//实际核对含税单价
		}
		
		//重算核对金额
		boolean containTax = isContainTax(dynamicObject);
		// Tax-inclusive bills need the check tax amount before the check amount, because the
		// amount is derived from it. Exclusive bills need the check amount first, because the tax
		// amount adds tax to it.
		if (containTax) {
			calEntryActTaxAmount(dynamicObject, entryKey, rowIndex);//核对含税金额
			calEntryActcheckamount(dynamicObject, entryKey, rowIndex);//核对金额
		} else {
			calEntryActcheckamount(dynamicObject, entryKey, rowIndex);//核对金额
			calEntryActTaxAmount(dynamicObject, entryKey, rowIndex);//核对含税金额
		}
		
        //开票，入库
		String name = dynamicObject.getDynamicObjectType().getName();
		// This per-row chain always uses "price" mode for the unmatched amounts, whatever the
		// bill's inputamount flag says.
		if ("scp_check".equals(name) || "pur_check".equals(name)) {
    		//计算未匹配含税金额
			calEntryUnmatchAmt(dynamicObject, entryKey, rowIndex, "price");
    		//计算未匹不含税配金额
			calEntryUnmatchAmount(dynamicObject, entryKey, rowIndex, "price");
			//计算差异额
			calEntryDiffamtAmount(dynamicObject, entryKey, rowIndex, suffix);
		}
	}
	
	
	/**
	 * 计算核对不含税金额触发整单计算 
	 */
	@Override
	public void calByEntryActCheckAmountChange(DynamicObject dynamicObject, String entryKey, String suffix) {
		// Runs the per-row chain for every index. Each pass calls initFiledValue with the same
		// suffix, and after the first pass the call changes nothing.
		DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entryKey);
        if (dynamicObjectCollection == null) {
            return;
        }
        for (int rowIndex = 0; rowIndex < dynamicObjectCollection.size(); rowIndex++) {
			calByEntryActCheckAmountChange(dynamicObject, entryKey, suffix, rowIndex);
		}
		
	}

	/**
	 * 计算核对含税金额触发的整单计算
	 */
	@Override
	public void calByEntryActCheckTaxAmountChange(DynamicObject dynamicObject, String entryKey, String suffix) {
		// Same row-by-row loop for the check tax-inclusive amount. Rows on exclusive bills pass
		// through unchanged.
		DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entryKey);
        if (dynamicObjectCollection == null) {
            return;
        }
        for (int rowIndex = 0; rowIndex < dynamicObjectCollection.size(); rowIndex++) {
			calByEntryActCheckTaxAmountChange(dynamicObject, entryKey, suffix, rowIndex);
		}
	}

	

	
	
	/**
	 * 实际核对数量发生变化时触发的整单计算
	 */
	@Override
	public void calByEntryActQtyChange(DynamicObject dynamicObject, String entryKey, String suffix) {
		// Applies the quantity chain to every row in order. A null collection returns before
		// initFiledValue is reached.
		DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entryKey);
        if (dynamicObjectCollection == null) {
            return;
        }
        for (int rowIndex = 0; rowIndex < dynamicObjectCollection.size(); rowIndex++) {
			calByEntryActQtyChange(dynamicObject, entryKey, suffix, rowIndex);
		}
	}
	

	/**
	 * 重算单据全部分录未匹配不含税金额
	 * 
	 * @param billDynamicObject 单据对象
	 * @param entryKey 分录key
	 */
	@Override
	public void calEntryUnmatchAmount(DynamicObject billDynamicObject,String entryKey) {
		// The bill's inputamount flag selects the mode: true derives check prices from check
		// amounts, false reads the stored check prices.
		boolean inputamount = billDynamicObject.getBoolean("inputamount");
		if(inputamount) {
			calEntryUnmatchAmount(billDynamicObject, entryKey,"amount");
		}else {
			calEntryUnmatchAmount(billDynamicObject, entryKey,"price");
		}
	}
	
	/**
	 * 重算单据全部分录未匹配含税金额
	 * 
	 * @param billDynamicObject 单据对象
	 * @param entryKey 分录key
	 */
	@Override
	public void calEntryUnmatchAmt(DynamicObject billDynamicObject,String entryKey) {
		boolean inputamount = billDynamicObject.getBoolean("inputamount");
		if(inputamount) {
			calEntryUnmatchAmt(billDynamicObject, entryKey,"amount");
		}else {
			calEntryUnmatchAmt(billDynamicObject, entryKey,"price");
		}
	}
	
	
	
	/**
	 * 重算单据分录行未匹配不含税金额
	 * 
	 * @param dynamicObject 单据对象
	 * @param entryKey 分录key
	 * @param rowIndex 行
	 */
	public void calEntryUnmatchAmount(DynamicObject dynamicObject,String entryKey, 
			int rowIndex, String type) {
		// 精度
		int scale = CurrencyUtils.getAmtPrecision(dynamicObject);
		// Only the entry collection named "entryentity1" uses suffix "1". Every other collection
		// resolves keys without a suffix.
		String suffix = "";
		if("entryentity1".equals(entryKey)) {
			suffix = "1";
		}
		
		DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entryKey);
		if (null == dynamicObjectCollection) {
			return;
		}
		//分录对象
	    DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
	    if (entryDynamic == null) {
	        return;
	    }
	    // The helper resolves suffixed keys itself and rounds to amount precision. The result is
	    // then stored under the unsuffixed unmatchAmountKey.
	    BigDecimal unmatchAmount = getUnmatchAmount(scale, suffix, dynamicObject, entryDynamic, type);
		entryDynamic.set(unmatchAmountKey, unmatchAmount);
	}
	public void calEntryUnmatchAmt(DynamicObject dynamicObject,String entryKey, 
			int rowIndex, String type) {
		// 精度
		int scale = CurrencyUtils.getAmtPrecision(dynamicObject);
		String suffix = "";
		if("entryentity1".equals(entryKey)) {
			suffix = "1";
		}
		DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entryKey);
		if (null == dynamicObjectCollection) {
			return;
		}
		//分录对象
	    DynamicObject entryDynamic = dynamicObjectCollection.get(rowIndex);
	    if (entryDynamic == null) {
	        return;
	    }
		BigDecimal unmatchTaxAmount = getUnmatchTaxAmount(scale, suffix, dynamicObject, entryDynamic, type);
		// getUnmatchAmtKey returns the same field that calEntryUnmatchAmt(bill, entryKey, type)
		// writes directly.
		entryDynamic.set(getUnmatchAmtKey(), unmatchTaxAmount);
	}
	/**
	 * Each input key is resolved the same way: it is used as it is if it already ends with the
	 * suffix, otherwise the suffix is appended. With suffix "1", "taxrate" is read as "taxrate1",
	 * while a key already renamed to "taxrate1" is left alone.
	 */
	private BigDecimal getUnmatchTaxAmount(int scale, String suffix, DynamicObject billDynamicObject,
			DynamicObject entryDynamic, String type) {
		// 获取未匹配含税金额
		BigDecimal unmatchTaxAmount = BigDecimal.ZERO;
		BigDecimal qty = BigDecimal.ZERO;
		String taxType = billDynamicObject.getString(taxTypeKey);
		if (unmatchQtyKey.endsWith(suffix)) {
			qty = entryDynamic.getBigDecimal(unmatchQtyKey);
		} else {
			qty = entryDynamic.getBigDecimal(unmatchQtyKey + suffix);
		}
		// The discount type is read directly by key, so the "A" default that getDiscountType
		// supplies does not apply here.
		String discountType = "";
		if (discountTypekey.endsWith(suffix)) {
			discountType = entryDynamic.getString(discountTypekey);
		} else {
			discountType = entryDynamic.getString(discountTypekey + suffix);
		}
		BigDecimal discount = BigDecimal.ZERO;
		if (discountRateKey.endsWith(suffix)) {
			discount = entryDynamic.getBigDecimal(discountRateKey);
		} else {
			discount = entryDynamic.getBigDecimal(discountRateKey + suffix);
		}
		BigDecimal taxRate = BigDecimal.ZERO;
		if (taxRateKey.endsWith(suffix)) {
			taxRate = entryDynamic.getBigDecimal(taxRateKey);
		} else {
			taxRate = entryDynamic.getBigDecimal(taxRateKey + suffix);
		}
		// Tax-inclusive bills price the unmatched quantity at the check tax price.
		// TAXSEXPRICE_EXTAX bills price it at the check exclusive price with the tax rate. Any
		// other tax type leaves ZERO.
		if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
				|| TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {// 含税 根据核对含税单价计算未匹配含税金额
			BigDecimal actcheckTaxPrice = BigDecimal.ZERO;
			// In "amount" mode the check tax price is the check tax amount over the row's check qty,
			// rounded to price precision, and then used for the unmatched tax amount.
			if("amount".equals(type)) {//核对金额不是扩展类型，通过核对金额和数量来取
				int scaleprice = CurrencyUtils.getPircePrecision(billDynamicObject);
				actcheckTaxPrice = getActTaxTriceAmount(entryDynamic, entryDynamic.getBigDecimal(qtyKey.endsWith(suffix) ? qtyKey : qtyKey + suffix), scaleprice);
			} else {
				actcheckTaxPrice = entryDynamic.getBigDecimal(actchecktaxpriceKey);
			}
			unmatchTaxAmount = CalculateUtils.calTaxAmountByDiscountPercent(discountType, qty, actcheckTaxPrice,discount, scale);
		} else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {// 不含税 根据核对单价计算未匹配含税金额
			BigDecimal actcheckprice = BigDecimal.ZERO;
			if("amount".equals(type)) {//核对金额不是扩展类型，通过核对金额和数量来取
				int scaleprice = CurrencyUtils.getPircePrecision(billDynamicObject);
				actcheckprice = getActPriceByAmount(entryDynamic, entryDynamic.getBigDecimal(qtyKey.endsWith(suffix) ? qtyKey : qtyKey + suffix), scaleprice);
			} else {
				actcheckprice = entryDynamic.getBigDecimal(actcheckpriceKey);
			}
			// This branch is the only one that passes the tax rate, because it must add tax on top
			// of an exclusive price.
			unmatchTaxAmount = CalculateUtils.calTaxAmountByPrice(discountType,qty, actcheckprice, discount, taxRate, scale);
		}
		// 含税金额
		unmatchTaxAmount = unmatchTaxAmount.setScale(scale, RoundingMode.HALF_UP);
		// The result is rounded to amount precision, so an unrecognised tax type returns 0.00 at
		// precision 2.
		return unmatchTaxAmount;
	}
	/**
	 * Mirrors getUnmatchTaxAmount, but it reads the discount type through getDiscountType and gets
	 * its tax-inclusive result by taking tax away from the unmatched tax amount.
	 */
	private BigDecimal getUnmatchAmount(int scale, String suffix, DynamicObject billDynamicObject,
			DynamicObject entryDynamic, String type) {
		// 未匹配金额默认0
		BigDecimal unmatchAmount = BigDecimal.ZERO;
		BigDecimal qty = BigDecimal.ZERO;
		
        String taxType = billDynamicObject.getString(taxTypeKey);
        if (unmatchQtyKey.endsWith(suffix)) {
			qty = entryDynamic.getBigDecimal(unmatchQtyKey);
		} else {
			qty = entryDynamic.getBigDecimal(unmatchQtyKey + suffix);
		}
		String discountType = getDiscountType(entryDynamic);
		BigDecimal discount = BigDecimal.ZERO;
		if (discountRateKey.endsWith(suffix)) {
			discount = entryDynamic.getBigDecimal(discountRateKey);
		} else {
			discount = entryDynamic.getBigDecimal(discountRateKey + suffix);
		}

		if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {// 含税 计算未匹不含税金额
			// Reads the unmatched tax amount stored on the row, so calEntryUnmatchAmt must run
			// first. The unmatched tax is then derived from it through calEntryActTax.
			BigDecimal taxAmount = entryDynamic.getBigDecimal(unmatchAmtKey);
			// 未匹配税额
			BigDecimal tax = calEntryActTax(billDynamicObject, entryDynamic, unmatchAmtKey, unmatchAmountKey, scale);
			unmatchAmount = CalculateUtils.calAmountInTax(taxAmount, tax, scale);
		} else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {// 不含税 计算不含税金额
			BigDecimal actcheckprice = BigDecimal.ZERO;
			if("amount".equals(type)) {//核对金额不是扩展类型，通过核对金额和数量来取
				int scaleprice = CurrencyUtils.getPircePrecision(billDynamicObject);
				actcheckprice = getActPriceByAmount(entryDynamic, entryDynamic.getBigDecimal(qtyKey.endsWith(suffix) ? qtyKey : qtyKey + suffix), scaleprice);
			} else {
				actcheckprice = entryDynamic.getBigDecimal(actcheckpriceKey);
			}
			// 获取未匹配不含税金额 ,计算公式 = 未匹配数量*核对单价*(1-折扣%增)
			unmatchAmount = CalculateUtils.calAmountByDiscountPercent(discountType,qty, actcheckprice, discount, scale);
		}
		// 不含税金额
		unmatchAmount = unmatchAmount.setScale(scale, RoundingMode.HALF_UP);
		return unmatchAmount;
	}
	
	/**
	 * 重算单据
	 */
	@Override
	public void reCalBill(DynamicObject dynamicObject, String entryKey) {
		// Logs the start of the recalculation. The tax type is evaluated once and applies to every
		// row of the collection.
		log.info(entryKey + "@\u5f00\u59cb\u91cd\u7b97--------------------");
		boolean containTax = isContainTax(dynamicObject);
		DynamicObjectCollection entryCols = dynamicObject.getDynamicObjectCollection(entryKey);
		for (int rowIndex = 0; rowIndex< entryCols.size(); rowIndex++) {
			 if (containTax) {
				 // 根据含税单价和税率计算不含税单价
				 calEntryPriceByTaxPrice(dynamicObject, entryKey, rowIndex);
				
				 // 计算含税金额
				 calEntryTaxAmount(dynamicObject, entryKey, rowIndex);
				 
				 // 计算税额
				 calEntryTax(dynamicObject, entryKey, rowIndex);
				 
				 // 计算不含税金额
				 calEntryAmount(dynamicObject, entryKey, rowIndex);
				
			     // On the tax-inclusive path the discount amount is refreshed last, from the tax
			     // price that was stored on the row.
			     calEntryDiscountAmount(dynamicObject, entryKey, rowIndex);
			} else {
				// 根据不含税单价和税率计算含税单价
				 calEntryTaxPriceByPrice(dynamicObject, entryKey, rowIndex);
				 
				 // On the exclusive path the discount is refreshed before the amount, tax and tax
				 // amount, which follow in dependency order.
				 calEntryDiscountAmount(dynamicObject, entryKey, rowIndex);
				 
				 // 计算不含税金额
				 calEntryAmount(dynamicObject, entryKey, rowIndex);
				
				 // 根据不含税总金额和税率计算税额
				 calEntryTax(dynamicObject, entryKey, rowIndex);
				 
				 // 根据不含税金额和税额计算含税金额
				 calEntryTaxAmount(dynamicObject, entryKey, rowIndex);
			}
		}
		// Bill totals are recomputed once, after every row has been recalculated.
		calSum(dynamicObject, entryKey);
		log.info(entryKey + "@\u91cd\u7b97\u7ed3\u675f--------------------");
	}
	
	 /**
     * 重算单据全部分录未匹配不含税金额
     *
     * @param dynamicObject 单据对象
     * @param entryKey      分录key
     */
	public void calEntryUnmatchAmount(DynamicObject dynamicObject, String entryKey, String type) {
        // 精度
		int scale = CurrencyUtils.getAmtPrecision(dynamicObject);
		// Whole-collection variant. It picks the suffix from the entry key and writes every row.
		String suffix = "";
		if("entryentity1".equals(entryKey)) {
			suffix = "1";
		}
		// The keys are switched before the loop, so every row is read through the same suffixed
		// names.
		initFiledValue(suffix);
		DynamicObjectCollection col = dynamicObject.getDynamicObjectCollection(entryKey);
		for (DynamicObject entry : col) {
			BigDecimal unmatchAmount = getUnmatchAmount(scale, suffix, dynamicObject, entry, type);
			entry.set(unmatchAmountKey, unmatchAmount);
		}
	}
	public void calEntryUnmatchAmt(DynamicObject dynamicObject, String entryKey, String type) {
		// 精度
	    int scale = CurrencyUtils.getAmtPrecision(dynamicObject);
	    String suffix = "";
		if("entryentity1".equals(entryKey)) {
			suffix = "1";
		}
		// Keys are suffixed before the loop, as in the unmatched-amount variant, and each row is
		// written under unmatchAmtKey.
		initFiledValue(suffix);
	    DynamicObjectCollection col = dynamicObject.getDynamicObjectCollection(entryKey);
		for (DynamicObject entry : col) {
			BigDecimal unmatchTaxAmount = getUnmatchTaxAmount(scale, suffix, dynamicObject, entry, type);
			entry.set(unmatchAmtKey, unmatchTaxAmount);
		}
	}

	protected void initFiledValue(String suffix) {
		// Only the quantity key is tested. After suffix "1" has turned "qty" into "qty1", a second
		// call with "1" is skipped. A call with an empty suffix is always skipped, so the instance
		// keeps its suffixed names for the rest of its life.
		if(!getQtyKey().endsWith(suffix)) {
			setQtyKey(getQtyKey()+suffix);//数量
			setAmountKey(getAmountKey()+suffix);//核对不含税金额
			setActPriceKey(getActPriceKey()+suffix);//实际核对单价
			setActTaxPriceKey(getActTaxPriceKey()+suffix);//实际核对含税单价
			setDiscountTypekey(getDiscountTypekey() + suffix); // 优惠方式
			setDiscountRateKey(getDiscountRateKey() + suffix); // 优惠比率
			setDiscountAmountKey(getDiscountAmountKey() + suffix);// 优惠金额
			setPriceKey(getPriceKey() + suffix);// 核对不含税单价
			setTaxKey(getTaxKey() + suffix);// 核对税额
			setTaxAmountKey(getTaxAmountKey() + suffix);// 核对含税金额
			setTaxPriceKey(getTaxPriceKey() + suffix);//核对含税单价
			setTaxRateKey(getTaxRateKey() + suffix);// 税率
			setUnmatchQtyKey(getUnmatchQtyKey() + suffix);// 未匹配数量
			setLoctaxamountKey(getLoctaxamountKey() + suffix);// 本位币核对含税金额
			setLocamountKey(getLocamountKey() + suffix);// 本位币核对不含税金额
			setLoctaxKey(getLoctaxKey() + suffix);// 本位币核对税额余额
			setDiffAmtKey(getDiffAmtKey() + suffix);// 差异额
			setInTaxAmountKey(getInTaxAmountKey()+suffix);//已确认含税金额
		}
		
	}
}
