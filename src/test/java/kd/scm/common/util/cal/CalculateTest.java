/*
 * Checks the price, tax and discount arithmetic of CalculateUtils, and the row, total and
 * check-bill recalculation of AbstractCalDynamic, against BigDecimal results worked out by hand.
 * Each recalculation test builds an in-memory bill with bill(). Its single currency rounds amounts
 * and prices to 2 places, and its exchange rate is 7. Named fields are set on one entry row, a
 * method of an anonymous AbstractCalDynamic with no overrides is called, and the fields it wrote
 * are read back. Results are compared with eq, so only the numeric value counts, not its scale.
 */
package kd.scm.common.util.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.scm.common.util.caldynamic.AbstractCalDynamic;

/** Jobs C13 (CalculateUtils), C14 (row and total recalculation), C15 (check bill recalculation). */
class CalculateTest {

    private static BigDecimal d(String v) {
        return new BigDecimal(v);
    }

    private static void eq(String expected, Object actual) {
        // compareTo ignores scale, so "2" matches 2.00. A null actual throws NullPointerException
        // instead of failing the assertion, and a non-BigDecimal throws ClassCastException.
        assertEquals(0, d(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    /** A bill of that name (type of its own), with its currencies' precisions and one entry row. */
    private static DynamicObject bill(String entity, String taxType, Object... rowFields) {
        // The same currency object serves as both transaction and local currency, so local amounts
        // differ only by the exchange rate: 203.40 × 7 = 1423.80.
        DynamicObject curr = new DynamicObject(new MainEntityType("bd_currency"));
        curr.set("amtprecision", 2L);
        curr.set("priceprecision", 2L);
        DynamicObject bill = new DynamicObject(new MainEntityType(entity));
        bill.set("taxtype", taxType);
        bill.set("curr", curr);
        bill.set("loccurr", curr);
        bill.set("exchrate", d("7"));
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        // rowFields alternate key and value, and an odd count throws
        // ArrayIndexOutOfBoundsException. The row is added even when no fields are given.
        for (int i = 0; i < rowFields.length; i += 2) {
            row.set((String) rowFields[i], rowFields[i + 1]);
        }
        return bill;
    }

    private static DynamicObject row(DynamicObject bill, String entry) {
        return bill.getDynamicObjectCollection(entry).get(0);
    }

    @Test
    void priceTaxDiscountArithmetic() {
        // 100 × 1.13 = 113.00, and back again, 113 / 1.13 = 100.00.
        eq("113.00", CalculateUtils.calTaxPrice(d("100"), d("13"), 2));
        eq("100.00", CalculateUtils.calPrice(d("113"), d("13"), 2));
        // Tax on a tax-inclusive price is expected as 113 × 13% = 14.69, not 113 − 100.
        eq("14.69", CalculateUtils.calTaxWhenPriceInludeTax(d("113"), d("13"), 2));
        // 3 × 33.33 = 99.99, less 10% gives 89.991, which rounds to 89.99.
        eq("89.99", CalculateUtils.calTaxAmountByDiscountPercent("A", d("3"), d("33.33"), d("10"), 2));
        // Per-unit type "B": 90 / 3 = 30, plus the per-unit discount of 5, gives 35.00.
        eq("35.00", CalculateUtils.calTaxPrice("B", d("90"), d("3"), d("5"), 2));
        // (1 − 90 / 100) × 100 = 10.00.
        eq("10.00", CalculateUtils.calDiscountRateByActualTaxPrice(d("90"), d("100"), 2));
        // 2 × 3 × 1.13 = 6.78, so with the false flag the expected discount includes the 13% tax.
        eq("6.78", CalculateUtils.calDiscountAmountByPerunit(d("2"), d("3"), d("13"), 2, false));
        // The null element is skipped: (100 + 200) × 10% = 30.00.
        eq("30.00", CalculateUtils.calPrepayment(new BigDecimal[] {d("100"), null, d("200")}, d("10"), 2));
        eq("710.01", CalculateUtils.calLocalAmount(d("101.43"), d("7"), 2));
    }

    @Test
    void calculationGuardsAndMendedRules() {
        // a per-unit ("B") discount worked back from the line discount amount is per unit
        eq("5.00", CalculateUtils.calDiscountByPercent("B", d("20"), d("4"), d("100"), 2));
        // A zero quantity gives 0 instead of a division by zero.
        eq("0", CalculateUtils.calDiscountByPercent("B", d("20"), d("0"), d("100"), 2));
        // a 100% rate takes half of the gross as tax
        eq("100.00", CalculateUtils.calTaxWhenPriceExludeTax(d("200"), d("100"), 2));
        // The expected values fit gross × rate / (100 + rate): 200 × 100 / 200 = 100.00. A rate of
        // −100 makes the divisor zero, so 0 is expected.
        eq("0", CalculateUtils.calTaxWhenPriceExludeTax(d("200"), d("-100"), 2));
        // no division by zero: zero qty, missing price, 100% percentage discount
        eq("0", CalculateUtils.calTaxPrice("A", d("90"), d("0"), d("10"), 2));
        eq("100.00", CalculateUtils.calDiscountRateByActualTaxPrice(d("90"), null, 2));
        // A 100% discount leaves 1 − 100% = 0 to divide by, so 0 is expected.
        eq("0", CalculateUtils.calTaxPrice("A", d("90"), d("3"), d("100"), 2));
    }

    @Test
    void qtyChangeRecalculatesRowAndTotals() {
        AbstractCalDynamic cal = new AbstractCalDynamic() { };
        DynamicObject bill = bill("calc_order", "1", "qty", d("2"), "taxprice", d("113"), "taxrate", d("13"),
                "dctrate", d("10"), "discounttype", "A");
        cal.calByEntryQtyChange(bill, "entryentity", 0);
        cal.calSum(bill, "entryentity");
        DynamicObject row = row(bill, "entryentity");
        // Worked through: the gross is 2 × 113 = 226, and the 10% discount is 22.60. That leaves a
        // tax amount of 203.40, an amount of 203.40 / 1.13 = 180.00 and tax of 23.40. Local:
        // 203.40 × 7 = 1423.80.
        eq("22.60", row.get("dctamount"));
        eq("203.40", row.get("taxamount"));
        eq("23.40", row.get("tax"));
        eq("180.00", row.get("amount"));
        eq("1423.80", row.get("loctaxamount"));
        // With one row, each total from calSum equals that row's value.
        eq("2", bill.get("sumqty"));
        eq("180.00", bill.get("sumamount"));
        eq("23.40", bill.get("sumtax"));
        eq("203.40", bill.get("sumtaxamount"));
    }

    @Test
    void billRecalculationBranches() {
        // tax-exclusive bill: tax price from price, amount, tax, then tax amount
        AbstractCalDynamic cal = new AbstractCalDynamic() { };
        // Tax type "2" is tax-exclusive. A price of 100 gives a tax price of 113, an amount of 200
        // and tax of 26, so the tax amount is 226.
        DynamicObject ex = bill("calc_order", "2", "qty", d("2"), "price", d("100"), "taxrate", d("13"), "dctrate", d("0"));
        cal.reCalBill(ex, "entryentity");
        eq("113.00", row(ex, "entryentity").get("taxprice"));
        eq("26.00", ex.get("sumtax"));
        eq("226.00", ex.get("sumtaxamount"));

        // a per-unit discount amount entered on a tax-inclusive row is spread per unit, not counted qty times
        DynamicObject in = bill("calc_order", "1", "qty", d("4"), "taxprice", d("100"), "taxrate", d("0"),
                "discounttype", "B", "dctamount", d("20"), "taxamount", d("400"));
        // A zero rate keeps tax out of the result. A discount of 20 over 4 units is a rate of
        // 5.00, and the tax amount becomes 400 − 20 = 380, not 400 − 4 × 20.
        cal.calByEntryDiscountAmountChange(in, "entryentity", 0);
        eq("5.00", row(in, "entryentity").get("dctrate"));
        eq("380.00", row(in, "entryentity").get("taxamount"));

        // totals follow overridden field keys
        AbstractCalDynamic keyed = new AbstractCalDynamic() { };
        // Only the source keys change; the totals are still expected under sumqty, sumamount and
        // sumtaxamount.
        keyed.setQtyKey("qty1");
        keyed.setAmountKey("amount1");
        keyed.setTaxKey("tax1");
        keyed.setTaxAmountKey("taxamount1");
        DynamicObject two = bill("calc_order", "2", "qty1", d("3"), "amount1", d("30"), "tax1", d("3.9"), "taxamount1", d("33.9"));
        keyed.calSum(two, "entryentity");
        eq("3", two.get("sumqty"));
        eq("30", two.get("sumamount"));
        eq("33.9", two.get("sumtaxamount"));
    }

    @Test
    void checkPriceChangeRecalculatesCheckAmountsUnmatchedAndDifference() {
        AbstractCalDynamic cal = new AbstractCalDynamic() { };
        DynamicObject check = bill("scp_check", "2", "qty", d("10"), "taxrate", d("13"), "dctrate", d("0"),
                "discounttype", "A", "actcheckprice", d("100"), "unmatchqty", d("4"), "intaxamount", d("1000"));
        // An empty suffix with row 0 selects the plain field names of the first row.
        cal.calByEntryActCheckPriceChange(check, "entryentity", "", 0);
        DynamicObject row = row(check, "entryentity");
        // 10 × 100 = 1000.00, the tax price is 113, and 10 × 113 = 1130.00. Unmatched: 4 × 113 =
        // 452.00 with tax and 4 × 100 = 400.00 without. The difference is 1130 − intaxamount 1000
        // = 130.00.
        eq("1000.00", row.get("actcheckamount"));
        eq("113.00", row.get("actchecktaxprice"));
        eq("1130.00", row.get("actchecktaxamount"));
        eq("452.00", row.get("unmatchamt"));
        eq("400.00", row.get("unmatchamount"));
        eq("130.00", row.get("diffamt"));
    }

    @Test
    void checkAmountChangeTakesTheUnmatchedAmountsAtTheCheckQtyPrice() {
        AbstractCalDynamic cal = new AbstractCalDynamic() { };
        DynamicObject check = bill("pur_check", "2", "qty", d("10"), "taxrate", d("13"), "dctrate", d("0"),
                "discounttype", "A", "actcheckamount", d("800"), "unmatchqty", d("4"));
        cal.calByEntryActCheckAmountChange(check, "entryentity", "", 0);
        // The check price is 800 / 10 = 80. Unmatched, that is 4 × 80 = 320.00, or 361.60 with 13%
        // tax.
        eq("320.00", row(check, "entryentity").get("unmatchamount"));
        eq("361.60", row(check, "entryentity").get("unmatchamt"));
    }

    @Test
    void checkRecalculationRules() {
        // a tax-inclusive check bill ignores a check price change; other bills get no unmatched/difference
        AbstractCalDynamic cal = new AbstractCalDynamic() { };
        DynamicObject in = bill("scp_check", "1", "qty", d("10"), "taxrate", d("13"), "actcheckprice", d("100"));
        cal.calByEntryActCheckPriceChange(in, "entryentity", "", 0);
        // With tax type "1" nothing is computed, so actcheckamount stays unset.
        assertEquals(null, row(in, "entryentity").get("actcheckamount"));
        DynamicObject other = bill("calc_check", "2", "qty", d("10"), "taxrate", d("13"), "actcheckprice", d("100"),
                "unmatchqty", d("4"));
        cal.calByEntryActCheckPriceChange(other, "entryentity", "", 0);
        // The calc_check entity still gets its tax amount, but unlike scp_check and pur_check it
        // gets no unmatched amount.
        eq("1130.00", row(other, "entryentity").get("actchecktaxamount"));
        assertEquals(null, row(other, "entryentity").get("unmatchamt"));

        // suffix "1": the second entry's suffixed fields, the whole bill from the check amounts
        AbstractCalDynamic cal1 = new AbstractCalDynamic() { };
        // bill() also adds an empty row to "entryentity"; the data used here sits in
        // "entryentity1".
        DynamicObject check = bill("pur_check", "2");
        DynamicObject row1 = check.getDynamicObjectCollection("entryentity1").addNew();
        String[][] f = {{"qty1", "10"}, {"taxrate1", "13"}, {"dctrate1", "0"}, {"actcheckamount", "1000"},
                {"unmatchqty1", "5"}, {"intaxamount1", "1100"}};
        for (String[] kv : f) {
            row1.set(kv[0], d(kv[1]));
        }
        // This call takes no row index. The assertions expect actcheckprice and actchecktaxamount
        // under bare names, and diffamt1 with the suffix.
        cal1.calByEntryActCheckAmountChange(check, "entryentity1", "1");
        // 1000 / 10 = 100.00, and × 1.13 = 1130.00. The difference is 1130 − intaxamount1 1100 =
        // 30.00.
        eq("100.00", row1.get("actcheckprice"));
        eq("1130.00", row1.get("actchecktaxamount"));
        eq("30.00", row1.get("diffamt1"));
    }
}
