/*
 * Runs ScmcUtil's push and write-back jobs, and the two sccore quantity helpers, against bills
 * saved through SaveServiceHelper. Each test seeds its own bills and may register a convert rule,
 * a save validator or an ERP server. It then calls one entry point and reloads the bills and BOTP
 * links to check quantities, mapped fields and statuses. Every test uses its own id range, so rows
 * saved by one test never match another's lookups. Settings and validators a test turns on are
 * cleared in finally blocks, so later tests run with the defaults.
 */
package kd.scm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Registry;
import kd.bos.stub.Store;
import kd.bos.stub.erp.BuyerErpServer;
import kd.scm.sccore.business.OrderAvailableStockQtyHelper;
import kd.scm.sccore.business.SalOutStockAvailableBasicQtyHelper;

/** Jobs U13-U16: pushes to supply-chain bills, payables and the in-stock write-back, as ScmcUtil's callers run them. */
class ScmcJobsTest {

    /**
     * Builds an unsaved bill whose billno is the entity and id joined by a dash. For example,
     * ("scp_saloutstock", 916200) gives "scp_saloutstock-916200", which u16 copies into
     * srcsysbillno and u18 asserts as the delivery row's billno.
     */
    private static DynamicObject bill(String entity, long id) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("id", id);
        bill.set("billno", entity + "-" + id);
        return bill;
    }

    /**
     * Appends a new row to the named entry collection of the bill, so saving the bill also saves
     * the row.
     */
    private static DynamicObject row(DynamicObject bill, String entry, long id) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        row.set("id", id);
        return row;
    }

    private static void save(DynamicObject... bills) {
        SaveServiceHelper.save(bills);
    }

    /** A supply-chain order (pm_purorderbill) of qty 10 and the collaborative order pointing at it. */
    private static DynamicObject seedOrders(long base) {
        // The supply-chain order takes id base and its line takes base+1.
        DynamicObject pm = bill("pm_purorderbill", base);
        DynamicObject pmRow = row(pm, "billentry", base + 1);
        pmRow.set("qty", new BigDecimal("10"));
        pmRow.set("basicqty", new BigDecimal("10"));
        // The collaborative order (base+2, line base+3) stores the pm ids as strings. With base
        // 913000 it gets poentryid "913001" and pobillid "913000", the link that toPmPurOrder
        // writes in u14.
        DynamicObject po = bill("pur_order", base + 2);
        DynamicObject poRow = row(po, "materialentry", base + 3);
        poRow.set("poentryid", String.valueOf(base + 1));
        poRow.set("pobillid", String.valueOf(base));
        save(pm, po);
        return pm;
    }

    /**
     * A shipped row of type scmc_saloutrow whose fields end in 1. poentryid1 and pobillid1 use the
     * same base as seedOrders, so they name its pm line. suplot1 is "LOT-" plus the entry id, so
     * each row's lot can be traced into the in-stock bill.
     */
    private static DynamicObject salOutRow(long base, String qty, long salEntryId) {
        DynamicObject r = new DynamicObject(Store.type("scmc_saloutrow"));
        r.set("poentryid1", String.valueOf(base + 1));
        r.set("pobillid1", String.valueOf(base));
        r.set("receiveqty1", new BigDecimal(qty));
        r.set("billno1", "SO-" + base);
        r.set("entryid1", String.valueOf(salEntryId));
        r.set("suplot1", "LOT-" + salEntryId);
        return r;
    }

    /**
     * Old receipt path: two shipped rows (4 and 3) against one order line must give two in-stock
     * bills totalling 7, each linked back to the pm line.
     */
    @Test
    void u13PushesOrderLinesToInStockBillsWithTheShippedQty() {
        seedOrders(913000L);
        ConvertMetaServiceHelper.registerRule(new ConvertRuleElement("scmc-u13", "pm_purorderbill", "im_purinbill"));
        List<DynamicObject> rows = new ArrayList<>();
        rows.add(salOutRow(913000L, "4", 913901L));
        rows.add(salOutRow(913000L, "3", 913902L));
        BuyerErpServer.register();
        // Setting the receipt-version flag to "false" selects the per-round path. The finally
        // block clears it, because the split-row test depends on the flag being unset.
        System.setProperty(BuyerErpServer.RECEIPT_VERSION_SETTING, "false");
        Map<String, Object> result;
        try {
            result = ScmcUtil.toImPurInBill("pur_order", "im_purinbill", "scmc-u13", rows, LOT_TO_ENTRY, null);
        } finally {
            System.clearProperty(BuyerErpServer.RECEIPT_VERSION_SETTING);
        }

        // The push's own message is the failure text, so a refused push shows ScmcUtil's reason.
        assertEquals(Boolean.TRUE, result.get("succed"), String.valueOf(result.get("message")));
        // the old path pushes one row per order line a round: two rounds, two in-stock bills
        assertEquals(2, ((List<?>) result.get("data")).size());
        BigDecimal total = BigDecimal.ZERO;
        // Incremented once per returned pk, so the check expects the data list in the order of the
        // input rows: 913901, then 913902.
        long salEntryId = 913901L;
        for (Object pk : (List<?>) result.get("data")) {
            DynamicObject in = BusinessDataServiceHelper.loadSingle(pk, "im_purinbill");
            DynamicObjectCollection entries = in.getDynamicObjectCollection("billentry");
            assertEquals(1, entries.size());
            total = total.add(entries.get(0).getBigDecimal("qty"));
            assertNamesItsDeliveryRow(entries.get(0), 913000L, salEntryId++);
        }
        // compareTo ignores scale, so 4 + 3 matches 7 whatever scale the saved quantities carry.
        assertEquals(0, new BigDecimal("7").compareTo(total));
        // Both in-stock rows trace to the same pm line (913000 + 1), so two target rows are
        // expected.
        List<BFRow> links = BFTrackerServiceHelper.loadTargetRowIds("pm_purorderbill", "billentry", new Long[] {913001L});
        assertEquals(2, links.size());
    }

    /**
     * With the receipt flag unset, both shipped rows (4 and 5) must land in one bill as two rows,
     * in input order.
     */
    @Test
    void u13SplitRowPathPushesOneBillWithOneRowPerShippedRow() {
        seedOrders(913100L);
        ConvertMetaServiceHelper.registerRule(new ConvertRuleElement("scmc-u13s", "pm_purorderbill", "im_purinbill"));
        BuyerErpServer.register();
        List<DynamicObject> rows = new ArrayList<>();
        rows.add(salOutRow(913100L, "4", 913911L));
        rows.add(salOutRow(913100L, "5", 913912L));
        Map<String, Object> result = ScmcUtil.toImPurInBill("pur_order", "im_purinbill", "scmc-u13s", rows, LOT_TO_ENTRY, null);
        assertEquals(Boolean.TRUE, result.get("succed"), String.valueOf(result.get("message")));
        DynamicObject in = BusinessDataServiceHelper.loadSingle(((List<?>) result.get("data")).get(0), "im_purinbill");
        DynamicObjectCollection entries = in.getDynamicObjectCollection("billentry");
        assertEquals(2, entries.size());
        // The second row keeps the second input row's quantity, 5, rather than a merged total.
        assertEquals(0, new BigDecimal("5").compareTo(entries.get(1).getBigDecimal("qty")));
        assertNamesItsDeliveryRow(entries.get(0), 913100L, 913911L);
        assertNamesItsDeliveryRow(entries.get(1), 913100L, 913912L);
    }

    /**
     * Sends each shipped row's suplot1 to billentry.lot of the in-stock bill, the lot that
     * assertNamesItsDeliveryRow reads.
     */
    private static final Map<String, String> LOT_TO_ENTRY = Collections.singletonMap("suplot1", "billentry.lot");

    /** The row's sales-out number and entry, its order line, and the lot sent through the transfer map. */
    private static void assertNamesItsDeliveryRow(DynamicObject entry, long base, long salEntryId) {
        // One joined string shows all five fields in a single failure. For base 913000 and entry
        // 913901 it expects "SO-913000/913901 <- pm_purorderbill/913001, LOT-913901".
        assertEquals("SO-" + base + "/" + salEntryId + " <- pm_purorderbill/" + (base + 1) + ", LOT-" + salEntryId,
                entry.getString("srcsysbillno") + "/" + entry.getString("srcsysbillentryid") + " <- "
                        + entry.getString("srcbillentity") + "/" + entry.getString("srcbillentryid") + ", "
                        + entry.getString("lot"));
    }

    /**
     * With the old path, each shipped row is saved as its own bill, so a refusal in round two can
     * leave round one's bill in place.
     */
    @Test
    void u13RefusedLaterRoundKeepsTheFirstBillAndReportsTheRefusal() {
        seedOrders(913300L);
        ConvertMetaServiceHelper.registerRule(new ConvertRuleElement("scmc-u13r", "pm_purorderbill", "im_purinbill"));
        Registry.registerValidator("im_purinbill", "save", () -> new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity in : getDataEntities()) {
                    // Refuses any in-stock bill whose first row exceeds 4. With inputs 2 and 5,
                    // the first round saves and the second is refused.
                    if (in.getDataEntity().getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty").intValue() > 4) {
                        addErrorMessage(in, "more than the line still open");
                    }
                }
            }
        });
        BuyerErpServer.register();
        System.setProperty(BuyerErpServer.RECEIPT_VERSION_SETTING, "false");
        Map<String, Object> result;
        try {
            result = ScmcUtil.toImPurInBill("pur_order", "im_purinbill", "scmc-u13r",
                    List.of(salOutRow(913300L, "2", 913931L), salOutRow(913300L, "5", 913932L)), null, null);
        } finally {
            System.clearProperty(BuyerErpServer.RECEIPT_VERSION_SETTING);
            // Validators are cleared so later tests can save in-stock bills again.
            Registry.clearValidators();
        }
        assertEquals(Boolean.FALSE, result.get("succed"));
        assertTrue(String.valueOf(result.get("message")).contains("more than the line still open"));
        // The data list still holds the bill saved before the refusal, although succed is false.
        assertEquals(1, ((List<?>) result.get("data")).size());
    }

    @Test
    void u13UnknownOrderLineIsReportedAsInvalidData() {
        // No orders are seeded, so poentryid1 913201 names no pm line; only the rule exists.
        ConvertMetaServiceHelper.registerRule(new ConvertRuleElement("scmc-u13x", "pm_purorderbill", "im_purinbill"));
        Map<String, Object> result = ScmcUtil.toImPurInBill("pur_order", "im_purinbill", "scmc-u13x",
                Collections.singletonList(salOutRow(913200L, "1", 913921L)), null, null);
        assertEquals(Boolean.FALSE, result.get("succed"));
    }

    @Test
    void u14PushesCollaborativeOrderToAuditedSupplyChainOrderAndLinksBack() {
        // Declares the pm order's billentry.material as a bd_material basedata field before the
        // push fills the order.
        Store.declareBasedata("pm_purorderbill", "billentry.material", "bd_material");
        // A bill type with this number is saved, and the pushed order is expected to carry it
        // (914900).
        DynamicObject billType = bill("bos_billtype", 914900L);
        billType.set("number", "pm_PurOrderBill_STD_BT_S");
        save(billType);
        DynamicObject po = bill("pur_order", 914000L);
        DynamicObject line = row(po, "materialentry", 914001L);
        line.set("qty", new BigDecimal("6"));
        save(po);

        // The return value is not checked; results are read through the BOTP links and the
        // reloaded collaborative order.
        ScmcUtil.toPmPurOrder(Collections.singletonList(po));

        List<BFRow> links = BFTrackerServiceHelper.loadTargetRowIds("pur_order", "materialentry", new Long[] {914001L});
        assertEquals(1, links.size());
        DynamicObject pm = BusinessDataServiceHelper.loadSingle(links.get(0).getId().getBillId(), "pm_purorderbill");
        // The pushed order must be in status "C", the audited state named in the test.
        assertEquals("C", pm.getString("billstatus"));
        assertEquals(914900L, pm.getDynamicObject("billtype").getPkValue());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(914000L, "pur_order");
        DynamicObject savedLine = saved.getDynamicObjectCollection("materialentry").get(0);
        // The collaborative line is written back with the new pm line and bill ids as strings, the
        // same link seedOrders sets by hand.
        assertEquals(String.valueOf(links.get(0).getId().getEntryId()), savedLine.getString("poentryid"));
        assertEquals(String.valueOf(pm.getPkValue()), savedLine.getString("pobillid"));
    }

    @Test
    void u15PushesInStockToPayableAndMarksTheCheckEntries() {
        // Declares the payable's detailentry.material as basedata so the push can fill it.
        Store.declareBasedata("ap_finapbill", "detailentry.material", "bd_material");
        DynamicObject im = bill("im_purinbill", 915000L);
        DynamicObject imRow = row(im, "billentry", 915001L);
        imRow.set("qty", new BigDecimal("2"));
        // what the payable rule maps from the in-stock line into the payable's detail row
        imRow.set("e_sourcebillid", "915000");
        imRow.set("e_sourcebillentryid", "915001");
        DynamicObject in = bill("pur_instock", 915100L);
        DynamicObject inRow = row(in, "materialentry", 915101L);
        inRow.set("srcentryid", "915001");
        inRow.set("srcbillid", "915000");
        DynamicObject check = bill("scmc_check", 915200L);
        DynamicObject checkRow = row(check, "entryentity1", 915201L);
        checkRow.set("srcentryid1", "915101");
        checkRow.set("srcbilltype1", "pur_instock");
        checkRow.set("srcbillid1", "915100");
        // The payment markers start as "0" and empty, so the asserts below show that toApFinapbill
        // set them.
        checkRow.set("isentrypay", "0");
        checkRow.set("entrypaybillno", "");
        checkRow.set("entrypaytype", "");
        save(im, in, check);

        // Returns the new payable numbers in brackets; one check row gives "[number]", as the last
        // assert checks.
        String payables = ScmcUtil.toApFinapbill(Collections.singletonList(check));

        List<BFRow> links = BFTrackerServiceHelper.loadTargetRowIds("im_purinbill", "billentry", new Long[] {915001L});
        assertEquals(1, links.size());
        DynamicObject marked = BusinessDataServiceHelper.loadSingle(915200L, "scmc_check")
                .getDynamicObjectCollection("entryentity1").get(0);
        assertEquals("1", marked.getString("isentrypay"));
        assertEquals("1", marked.getString("entrypaytype"));
        assertFalse(marked.getString("entrypaybillno").isEmpty());
        assertEquals("[" + marked.getString("entrypaybillno") + "]", payables);
    }

    @Test
    void u15WithoutAnySourceBillThrows() {
        DynamicObject check = bill("scmc_check", 915300L);
        DynamicObject checkRow = row(check, "entryentity1", 915301L);
        // 915999 names no saved pur_instock line, and the check itself is not saved, so no source
        // bill is found and a KDBizException is expected.
        checkRow.set("srcentryid1", "915999");
        checkRow.set("srcbilltype1", "pur_instock");
        assertThrows(KDBizException.class, () -> ScmcUtil.toApFinapbill(Collections.singletonList(check)));
    }

    @Test
    void u16InStockWritesBackToOrderAndDeliveryNote() {
        DynamicObject po = bill("pur_order", 916000L);
        DynamicObject poRow = row(po, "materialentry", 916003L);
        poRow.set("poentryid", "916001");
        poRow.set("pobillid", "916009");
        poRow.set("qty", new BigDecimal("10"));
        poRow.set("basicqty", new BigDecimal("10"));
        poRow.set("suminstockbaseqty", BigDecimal.ZERO);
        DynamicObject sal = bill("scp_saloutstock", 916200L);
        // The delivery note is saved in status "C" with a bill date.
        sal.set("billstatus", "C");
        sal.set("billdate", new java.util.Date());
        DynamicObject salRow = row(sal, "materialentry", 916201L);
        salRow.set("poentryid", "916001");
        salRow.set("qty", new BigDecimal("10"));
        salRow.set("basicqty", new BigDecimal("10"));
        salRow.set("suminstockqty", BigDecimal.ZERO);
        salRow.set("suminstockbaseqty", BigDecimal.ZERO);
        DynamicObject im = bill("im_purinbill", 916300L);
        DynamicObject imRow = row(im, "billentry", 916301L);
        imRow.set("srcbillentity", "pm_purorderbill");
        imRow.set("srcsysbillno", "scp_saloutstock-916200");
        imRow.set("srcsysbillid", "916200");
        imRow.set("srcsysbillentryid", "916201");
        imRow.set("srcbillentryid", "916001");
        DynamicObject in = bill("pur_instock", 916400L);
        DynamicObject inRow = row(in, "materialentry", 916401L);
        inRow.set("poentryid", "916001");
        inRow.set("basicqty", new BigDecimal("4"));
        inRow.set("srcbillid", "916300");
        inRow.set("srcentryid", "916301");
        inRow.set("pobillid", "916009");
        // the supply-chain interface is configured: the purchase app's order gets the order's status
        BuyerErpServer.register();
        // An enabled CQSCM interface config makes the write-back also update the pm order 916009's
        // statuses.
        DynamicObject config = bill("pbd_apiconfig", 916600L);
        config.set("apitype", "CQSCM");
        config.set("enable", Boolean.TRUE);
        DynamicObject pm = bill("pm_purorderbill", 916009L);
        pm.set("cfmstatus", "B");
        pm.set("logstatus", "B");
        // The scp_order points at pm 916009 through its line's pobillid and holds logstatus "E".
        // The pm order is expected to take that value.
        DynamicObject scp = bill("scp_order", 916010L);
        scp.set("logstatus", "E");
        row(scp, "materialentry", 916011L).set("pobillid", "916009");
        save(po, sal, im, in, config, pm, scp);

        try {
            // The in-stock bill is reloaded from the store rather than passing the unsaved
            // instance built above.
            assertTrue(ScmcUtil.writeBackData(new DynamicObject[] {BusinessDataServiceHelper.loadSingle(916400L, "pur_instock")}, "audit"));
        } finally {
            // The config is deleted even on failure, so later tests run without the interface
            // configured.
            Store.delete("pbd_apiconfig", 916600L);
        }
        DynamicObject status = BusinessDataServiceHelper.loadSingle(916009L, "pm_purorderbill");
        // Confirmation status must move from "B" to "D".
        assertEquals("D", status.getString("cfmstatus"));
        assertEquals("E", status.getString("logstatus"));

        DynamicObject poLine = BusinessDataServiceHelper.loadSingle(916000L, "pur_order").getDynamicObjectCollection("materialentry").get(0);
        assertEquals(0, new BigDecimal("4").compareTo(poLine.getBigDecimal("suminstockbaseqty")));
        DynamicObject salLine = BusinessDataServiceHelper.loadSingle(916200L, "scp_saloutstock").getDynamicObjectCollection("materialentry").get(0);
        assertEquals(0, new BigDecimal("4").compareTo(salLine.getBigDecimal("suminstockbaseqty")));
    }

    @Test
    void u16OnlyInStockAndReceiptBillsWriteBack() {
        // A receipt return on delete returns true, while pur_return on audit throws; neither bill
        // needs to be saved.
        assertTrue(ScmcUtil.writeBackData(new DynamicObject[] {bill("pur_receipt_return", 916500L)}, "delete"));
        assertThrows(KDBizException.class, () -> ScmcUtil.writeBackData(new DynamicObject[] {bill("pur_return", 916501L)}, "audit"));
    }

    @Test
    void u18AvailableQtyPerOrderLineFromTheLocalOrderData() {
        // One order line with basicqty 10, refunds 2, rejects 1, linked outbound 4, a quantity
        // limit and a ship-up limit of 12.
        DynamicObject po = bill("pur_order", 918000L);
        DynamicObject line = row(po, "materialentry", 918001L);
        line.set("poentryid", "918009");
        line.set("basicqty", new BigDecimal("10"));
        line.set("sumrefundbaseqty", new BigDecimal("2"));
        line.set("sumrejqty", new BigDecimal("1"));
        line.set("relateoutstockbaseqty", new BigDecimal("4"));
        line.set("iscontrolqty", Boolean.TRUE);
        line.set("saloutbaseqtyup", new BigDecimal("12"));
        save(po);
        // Each materialentry field is selected under its bare name as an alias.
        List<DynamicObject> orders = OrderAvailableStockQtyHelper.queryOrderData(new QFilter("id", "=", 918000L),
                "materialentry.poentryid poentryid,materialentry.basicqty basicqty,materialentry.sumrefundbaseqty sumrefundbaseqty,"
                        + "materialentry.sumrejqty sumrejqty,materialentry.relateoutstockbaseqty relateoutstockbaseqty,"
                        + "materialentry.iscontrolqty iscontrolqty,materialentry.saloutbaseqtyup saloutbaseqtyup",
                null, new java.util.HashMap<>());

        // The custom map is keyed by entry id (918001); the other map is keyed by the poentryid
        // string ("918009").
        Map<Long, BigDecimal> custom = OrderAvailableStockQtyHelper.assembleOrderAvailableBasicCustomQty(orders, new java.util.HashMap<>());
        assertEquals(0, new BigDecimal("9").compareTo(custom.get(918001L)));
        Map<String, BigDecimal> byPoEntry = OrderAvailableStockQtyHelper.assembleOrderAvailableBasicQty(orders);
        assertEquals(0, new BigDecimal("13").compareTo(byPoEntry.get("918009")));
        // the validator scene of a quantity-controlled line counts the ship-up limit instead of the order qty
        Map<String, String> validator = new java.util.HashMap<>();
        validator.put("getvaluescene", "validator");
        // The validator figure, 11, is 2 above the default 9, exactly the gap between
        // saloutbaseqtyup 12 and basicqty 10.
        assertEquals(0, new BigDecimal("11").compareTo(
                OrderAvailableStockQtyHelper.assembleOrderAvailableBasicCustomQty(orders, validator).get(918001L)));
    }

    @Test
    void u18DeliveryNoteRowsCarryBillNumberAndErpFailureGivesNoQty() {
        DynamicObject sal = bill("scp_saloutstock", 918100L);
        row(sal, "materialentry", 918101L).set("poentryid", "918009");
        save(sal);
        // The delivery note is reloaded from the store before being turned into joint rows.
        List<DynamicObject> rows = SalOutStockAvailableBasicQtyHelper.getJointSalOutStockData(
                new DynamicObject[] {BusinessDataServiceHelper.loadSingle(918100L, "scp_saloutstock")});
        // The row carries the bill's billno, as built by bill(), and the entry id of the saved
        // row.
        assertEquals("scp_saloutstock-918100", rows.get(0).getString("billno"));
        assertEquals(918101L, rows.get(0).getLong("entryid"));
        // no joint channel answers for these rows: the ERP quantities are empty
        assertTrue(SalOutStockAvailableBasicQtyHelper.assmibleSalOutStockAvailableBasicQty(rows, new java.util.HashMap<>()).isEmpty());
    }
}
