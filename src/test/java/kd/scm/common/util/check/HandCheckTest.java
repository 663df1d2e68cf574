/*
 * Saves purchase inbound and return bills through the platform service helpers, then checks what
 * HandCheckImpl.getData returns for a March 2031 bill-date range. The result holds a "detail"
 * collection of rows and a "sum" collection of grouped totals. Each saved bill has one
 * materialentry row whose purchase type is given by id. Only rows of the saved type with checktype
 * "2" are expected in the result.
 */
package kd.scm.common.util.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** Job U17: the supplier reconciliation query, detail rows and grouped sums. */
class HandCheckTest {

    /**
     * clear() zeroes the time fields, so each date is midnight of that March day in the default
     * time zone.
     */
    private static Date day(int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2031, Calendar.MARCH, d);
        return c.getTime();
    }

    private static DynamicObject bill(String entity, long id, Date date, long purType, String qty, String checked) {
        // Declared before each bill is created; the row's purtype is then set to the bare id of a
        // pbd_purtype record.
        Store.declareBasedata(entity, "materialentry.purtype", "pbd_purtype");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("id", id);
        bill.set("billno", entity + "-" + id);
        bill.set("billdate", date);
        bill.set("taxtype", "1");
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
        row.set("id", id + 1);
        row.set("purtype", purType);
        row.set("qty", new BigDecimal(qty));
        row.set("sumcheckqty", new BigDecimal(checked));
        // The tax amount is qty × 10, and a sumcheckamt of 0 means no amount has been checked yet.
        row.set("taxamount", new BigDecimal(qty).multiply(BigDecimal.TEN));
        row.set("sumcheckamt", BigDecimal.ZERO);
        return bill;
    }

    private static Map<String, Map<String, Object>> march2031() {
        // The LinkedHashMap keeps ">=" ahead of "<=" in iteration; the parameter map is keyed by
        // field, then by operator.
        Map<String, Object> range = new LinkedHashMap<>();
        range.put(">=", day(1));
        range.put("<=", day(31));
        Map<String, Map<String, Object>> param = new HashMap<>();
        param.put("billdate", range);
        return param;
    }

    @Test
    void u17ReturnsDetailRowsNetOfChecksAndReturnsInTheSums() {
        DynamicObject inType = BusinessDataServiceHelper.newDynamicObject("pbd_purtype");
        inType.set("id", 917900L);
        inType.set("checktype", "2");
        SaveServiceHelper.save(new DynamicObject[] {inType,
                bill("pur_instock", 917000L, day(5), 917900L, "10", "2"),
                bill("pur_instock", 917010L, day(9), 917900L, "4", "0"),
                bill("pur_return", 917100L, day(7), 917900L, "3", "0"),
                bill("pur_instock", 917200L, day(8), 1L, "50", "0")});

        // The set names extend fields, here taxtype, to carry into detail rows; the second map is
        // empty.
        Map<String, Object> data = new HandCheckImpl(Collections.singleton("taxtype"), Collections.emptyMap()).getData("pur_instock", march2031());

        DynamicObjectCollection detail = (DynamicObjectCollection) data.get("detail");
        assertEquals(3, detail.size());
        // Rows are expected latest bill date first: 917010 (9th), the return (7th), then 917000
        // (5th).
        assertEquals("pur_instock-917010", detail.get(0).getString("billno"));
        // an extend field named by its bare header key keeps its values
        assertEquals("1", detail.get(0).getString("taxtype"));
        // The return's quantity of 3 comes out negative, and 917000 shows 10 − 2 already checked =
        // 8.
        assertEquals(0, new BigDecimal("-3").compareTo(detail.get(1).getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("8").compareTo(detail.get(2).getBigDecimal("qty")));
        DynamicObjectCollection sum = (DynamicObjectCollection) data.get("sum");
        assertEquals(1, sum.size());
        // The sum is 4 − 3 + 8 = 9. The 50 on purchase type 1, which has no saved record, appears
        // in neither collection.
        assertEquals(0, new BigDecimal("9").compareTo(sum.get(0).getBigDecimal("qty")));
        // The period is the start date and the end date, each followed by a colon.
        assertEquals("2031-03-01:2031-03-31:", sum.get(0).getString("checkperiod"));
    }

    @Test
    void unsupportedBillAndMissingBilldateAreRejected() {
        // pur_order is rejected as a business error. A parameter map without billdate fails with
        // NullPointerException.
        assertThrows(KDBizException.class, () -> new HandCheckImpl().getData("pur_order", march2031(), null));
        assertThrows(NullPointerException.class, () -> new HandCheckImpl().getData("pur_instock", new HashMap<>(), null));
    }
}
