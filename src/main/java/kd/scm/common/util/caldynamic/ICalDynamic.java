package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据分录价格、金额、税额及合计的计算接口
 */
public interface ICalDynamic {

    /** 含税金额合计 */
    void calSumTaxAmount(DynamicObject bill, String entryKey);

    /** 不含税金额合计 */
    void calSumAmount(DynamicObject bill, String entryKey, int rowIndex);

    /** 税额合计 */
    void calSumTax(DynamicObject bill, String entryKey);

    /** 全部合计（数量、金额、税额、含税金额） */
    void calSum(DynamicObject bill, String entryKey);

    /** 分录优惠金额 */
    void calEntryDiscountAmount(DynamicObject bill, String entryKey, int rowIndex);

    /** 分录含税金额 */
    void calEntryTaxAmount(DynamicObject bill, String entryKey, int rowIndex);

    /** 分录税额 */
    void calEntryTax(DynamicObject bill, String entryKey, int rowIndex);

    /** 分录不含税金额 */
    void calEntryAmount(DynamicObject bill, String entryKey, int rowIndex);

    /** 由不含税单价计算含税单价 */
    void calEntryTaxPriceByPrice(DynamicObject bill, String entryKey, int rowIndex);

    /** 实际不含税单价 */
    void calEntryActualPrice(DynamicObject bill, String entryKey, int rowIndex);

    /** 实际含税单价 */
    void calEntryActualTaxPrice(DynamicObject bill, String entryKey, int rowIndex);

    /** 由含税单价计算不含税单价 */
    void calEntryPriceByTaxPrice(DynamicObject bill, String entryKey, int rowIndex);

    /** 由不含税金额计算不含税单价 */
    void calEntryPriceByAmount(DynamicObject bill, String entryKey, int rowIndex);

    /** 由含税金额计算含税单价 */
    void calEntryTaxPriceByTaxAmount(DynamicObject bill, String entryKey, int rowIndex);

    /** 由优惠金额计算优惠比例 */
    void calEntryDiscountRate(DynamicObject bill, String entryKey, int rowIndex);

    /** 核对不含税金额变更，整单重算 */
    void calByEntryActCheckAmountChange(DynamicObject bill, String entryKey, String suffix);

    /** 核对含税金额变更，整单重算 */
    void calByEntryActCheckTaxAmountChange(DynamicObject bill, String entryKey, String suffix);

    /** 实际核对数量变更，整单重算 */
    void calByEntryActQtyChange(DynamicObject bill, String entryKey, String suffix);

    /** 全部分录未匹配不含税金额 */
    void calEntryUnmatchAmount(DynamicObject bill, String entryKey);

    /** 全部分录未匹配含税金额 */
    void calEntryUnmatchAmt(DynamicObject bill, String entryKey);

    /** 整单重算 */
    void reCalBill(DynamicObject bill, String entryKey);
}
