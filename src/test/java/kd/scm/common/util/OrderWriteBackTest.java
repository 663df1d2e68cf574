/*
 * Runs the order, delivery-note, check and write-back utilities on bills saved in the test Store,
 * and checks the quantities, amounts and statuses they leave. Most tests seed bills with bill, row
 * and line, save them, call one utility, then reload with load or entry so the assertions see what
 * was persisted. Seed values given as Integer are turned into BigDecimal by set and map, and eq
 * compares numbers while ignoring scale. Store and Links are cleared before each test; some tests
 * also register the buyer ERP server or push bills with ConvertServiceHelper.
 */
package kd.scm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Links;
import kd.bos.stub.Store;
import kd.bos.stub.erp.BuyerErpServer;
import kd.scm.common.enums.CheckStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.util.check.CheckRelationUtil;
import kd.scm.common.util.check.CheckWriteDataEntity;

/** Jobs U1-U12: orders, delivery notes and write-back, on bills in the stand-in store. */
class OrderWriteBackTest {
    /**
     * Entry key used by line and entry and by most seeded bills; bills whose rows live in another
     * entry go through row with their own key.
     */
    private static final String E = "materialentry";
    private static final List<String> ENTRY = List.of(E);

    /**
     * Store and Links are both cleared, so bills, and links made by pushes, cannot carry over
     * between tests.
     */
    @BeforeEach
    void clean() {
        Store.clear();
        Links.clear();
    }

    // ---- seeding and reading ----

    private static DynamicObject bill(String entity, Object... kv) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    /**
     * Adds a row to the named entry of the bill and fills it, so saving the bill later saves the
     * row with it.
     */
    private static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
        return set(bill.getDynamicObjectCollection(entry).addNew(), kv);
    }

    private static DynamicObject line(DynamicObject bill, Object... kv) {
        return row(bill, E, kv);
    }

    /**
     * Applies alternating key/value pairs. An Integer value becomes a BigDecimal, so qty 10 is
     * stored as BigDecimal 10, while Long ids, Strings, Dates and DynamicObjects are stored as
     * given.
     */
    private static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1] instanceof Integer ? new BigDecimal((Integer) kv[i + 1]) : kv[i + 1]);
        }
        return o;
    }

    /**
     * Returns the same object so callers can read its pk once it is saved.
     */
    private static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Reads the bill again by pk and entity name, so assertions see the stored values and not the
     * object the test changed.
     */
    private static DynamicObject load(DynamicObject o) {
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), o.getDataEntityType().getName());
    }

    /**
     * Reloads the whole bill on every call and returns row i of the materialentry entry.
     */
    private static DynamicObject entry(DynamicObject bill, int i) {
        return load(bill).getDynamicObjectCollection(E).get(i);
    }

    /**
     * Casts the pk to Long; a pk of any other type throws ClassCastException.
     */
    private static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    /**
     * Compares through BigDecimal.compareTo on the string forms, so 5, "5" and 5.00 all count as
     * equal; a null actual throws NullPointerException.
     */
    private static void eq(Object expected, Object actual) {
        assertEquals(0, new BigDecimal(expected.toString()).compareTo(new BigDecimal(actual.toString())), "got " + actual);
    }

    private static String log(LogisticsStatusEnum s) {
        return s.getVal();
    }

    /**
     * Builds a HashMap with toString keys, so Long entry ids become strings, and applies the same
     * Integer-to-BigDecimal step as set. The cast to T is unchecked, so a type mismatch only shows
     * when a value is read.
     */
    private static <T> Map<String, T> map(Object... kv) {
        Map<String, T> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            @SuppressWarnings("unchecked")
            T v = (T) (kv[i + 1] instanceof Integer ? new BigDecimal((Integer) kv[i + 1]) : kv[i + 1]);
            m.put(kv[i].toString(), v);
        }
        return m;
    }

    /**
     * Saves a line type whose controlcriterion is LineTypeUtil.CONTROLCRITERION_AMOUNT. In
     * statusByQuantityVersusByAmount, rows using it get their status from tax amounts, with no
     * received qty.
     */
    private static DynamicObject amountLineType() {
        return save(bill("bd_linetype", "controlcriterion", LineTypeUtil.CONTROLCRITERION_AMOUNT));
    }

    // ---- one test a job ----

    @Test
    void u1CheckQuantitiesWrittenToSourceBillAndOrderPayables() {
        DynamicObject po = bill("pur_order", "billno", "PO-U1");
        line(po, "poentryid", "U1-1", "payableqty", 2, "payableamt", 20);
        save(po);
        DynamicObject rcv = bill("pur_receipt", "billno", "RC-U1");
        // The receipt row carries the order's billno and entry id U1-1, and starts at 1 checked
        // qty and 10 checked amount.
        DynamicObject e = line(rcv, "pobillno", "PO-U1", "poentryid", "U1-1", "qty", 10, "sumcheckqty", 1, "sumcheckamt", 10);
        save(rcv);
        // Checks 4 more qty and 40 more amount on audit. The receipt goes from 1 to 5 and from 10
        // to 50 and is marked ischeckorinvoice, and the order payables go from 2 to 6 and from 20
        // to 60.
        BatchCheckUtil.writeBackSrcBill("pur_receipt", List.of(id(rcv)), List.of(id(e)), Map.of(id(e), new BigDecimal(4)),
                Map.of(id(e), new BigDecimal(40)), "audit");
        DynamicObject saved = entry(rcv, 0);
        eq(5, saved.get("sumcheckqty"));
        eq(50, saved.get("sumcheckamt"));
        assertEquals(Boolean.TRUE, saved.get("ischeckorinvoice"));
        eq(6, entry(po, 0).get("payableqty"));
        eq(60, entry(po, 0).get("payableamt"));

        // Applying −70 to payableamt 60 is expected to leave 10, the size of 60 − 70.
        BatchCheckUtil.writeBackSrcOrderBill(map("U1-1", -70), "audit");
        eq(10, entry(po, 0).get("payableamt"));
        DynamicObject closed = load(rcv);
        closed.getDynamicObjectCollection(E).get(0).set("entrystatus", "B");
        // With its only entry set to entrystatus B, the bill is expected to get billstatus D; the
        // assertion reads the in-memory bill that was passed in.
        BatchCheckUtil.updateBillStatus(new DynamicObject[] {closed});
        assertEquals("D", closed.getString("billstatus"));
    }

    @Test
    void u2SummaryRowsMatchedAgainstDetailRows() {
        DynamicObject check = bill("pur_checkapply");
        // Detail rows give M1 a quantity of 2 + 3 = 5 and an amount of 20 + 30 = 50, and give M2 1
        // and 10.
        row(check, "entryentity", "groupkey1", "M1", "outqty1", 2, "outtaxamount1", 20);
        row(check, "entryentity", "groupkey1", "M1", "outqty1", 3, "outtaxamount1", 30);
        row(check, "entryentity", "groupkey1", "M2", "outqty1", 1, "outtaxamount1", 10);
        // Zeros the match and difference fields on each summary row before matching.
        Object[] blank = {"cfmqty", 0, "cfmamt", 0, "outqty", 0, "outtaxamount", 0, "checkstatus", "", "diffqty", 0, "diffamt", 0};
        set(row(check, "sumentryentity", "groupkey", "M1", "qty", 5, "taxamount", 50), blank);
        set(row(check, "sumentryentity", "groupkey", "M2", "qty", 1, "taxamount", 12), blank);
        BatchCheckUtil.fillMatchData(new AbstractFormDataModel(check), bill("pur_checkscheme", "nodifftype", "1"),
                "entryentity", "1", true);
        DynamicObjectCollection sums = check.getDynamicObjectCollection("sumentryentity");
        // M1's summary of 5 and 50 equals its detail totals, so it has no difference and takes
        // outqty 5 and cfmamt 50.
        assertEquals(CheckStatusEnum.NODIFFERENCE.getVal(), sums.get(0).getString("checkstatus"));
        eq(5, sums.get(0).get("outqty"));
        eq(50, sums.get(0).get("cfmamt"));
        // M2's quantities agree at 1, but its summary amount is 12 against 10 from detail; the
        // test expects diffamt −2 and diffqty 0.
        assertEquals(CheckStatusEnum.DIFFERENCE.getVal(), sums.get(1).getString("checkstatus"));
        eq(-2, sums.get(1).get("diffamt"));
        eq(0, sums.get(1).get("diffqty"));
    }

    @Test
    void u3OrderStatusRecomputedSavedAndAutoPushed() {
        // Turns on automatic delivery-note pushing through the parameter record stored under
        // AutoPushSalOutUtil.PARAM_AUTOPUSHSALOUT.
        save(bill("pbd_paramconfig", "paramkey", AutoPushSalOutUtil.PARAM_AUTOPUSHSALOUT, "paramvalue", "true"));
        DynamicObject po = bill("pur_order", "billno", "PO-U3", "cfmstatus", "B");
        // Three rows at three stages: U3-1 fully shipped and received but only 6 of 10 in stock,
        // U3-2 fully shipped, and U3-3 untouched.
        line(po, "poentryid", "U3-1", "qty", 10, "sumoutstockqty", 10, "sumreceiptqty", 10, "suminstockqty", 6);
        line(po, "poentryid", "U3-2", "qty", 5, "sumoutstockqty", 5);
        line(po, "poentryid", "U3-3", "qty", 3);
        save(po);
        OrderUtil.updateOrderCfmStatusByOrders(OrderUtil.getOrderInfo(new Object[] {po.getPkValue()}, "pur_order"));
        DynamicObject saved = load(po);
        // The header is expected to be PARTINSTOCK, matching U3-1, while each row keeps its own
        // status.
        assertEquals(log(LogisticsStatusEnum.PARTINSTOCK), saved.getString("logstatus"));
        DynamicObjectCollection rows = saved.getDynamicObjectCollection(E);
        assertEquals(log(LogisticsStatusEnum.PARTINSTOCK), rows.get(0).getString("rowlogstatus"));
        assertEquals(log(LogisticsStatusEnum.ALLOUTSTOCK), rows.get(1).getString("rowlogstatus"));
        assertEquals(log(LogisticsStatusEnum.CONFIRM), rows.get(2).getString("rowlogstatus"));
        // The expected 4 equals received 10 minus in stock 6.
        eq(4, rows.get(0).get("vmistockqty"));
        // only the confirmed line that nothing was shipped for becomes a delivery note, once
        List<DynamicObject> notes = Store.rows("pur_saloutstock");
        assertEquals(1, notes.size());
        DynamicObjectCollection noteRows = notes.get(0).getDynamicObjectCollection(E);
        assertEquals(1, noteRows.size());
        assertEquals("U3-3", noteRows.get(0).getString("poentryid"));
        eq(3, noteRows.get(0).get("qty"));
        // A second status run, this time by pk, must not push another delivery note.
        OrderUtil.updateOrderCfmStatusByPks(new Object[] {po.getPkValue()}, "pur_order");
        assertEquals(1, Store.rows("pur_saloutstock").size());
    }

    @Test
    void u4MallOrderMirrorsOrderStatusAndNetQuantities() {
        DynamicObject mal = bill("mal_order", "billno", "MAL-1");
        row(mal, "entryentity", "sumorderqty", 10);
        save(mal);
        long malEntryId = id(mal.getDynamicObjectCollection("entryentity").get(0));
        // The order's row below links to the mall row through srcentryid, which holds the mall
        // entry id as a string.
        DynamicObject po = bill("pur_order", "billno", "PO-U4", "billstatus", "C", "logstatus", "A", "srctype",
                "1", "cfmstatus", "B");
        line(po, "srcentryid", String.valueOf(malEntryId), "qty", 10, "sumreceiptqty", 8, "sumrecretqty", 2,
                "suminstockqty", 5, "suminstockretqty", 1);
        // The order is never saved; the mall order is updated from the in-memory order and then
        // reloaded.
        OrderUtil.updateMalOrderByOrder(new DynamicObject[] {po});
        DynamicObject e = load(mal).getDynamicObjectCollection("entryentity").get(0);
        // The mall row mirrors the order's billno and billstatus, and logstatus A with cfmstatus B
        // is expected to show as CONFIRMED.
        assertEquals("PO-U4", e.getString("erpbillnumber"));
        assertEquals("C", e.getString("erpbillstatus"));
        assertEquals(log(LogisticsStatusEnum.CONFIRMED), e.getString("erplogstatus"));
        // Quantities are netted: received 8 − returned 2 = 6, and in stock 5 − returned 1 = 4.
        eq(6, e.get("sumreceiptqty"));
        eq(4, e.get("suminstockqty"));
    }

    @Test
    void u5OrderAndSourceLookups() {
        DynamicObject purType = save(bill("pbd_purtype", "number", "PT1"));
        DynamicObject po = bill("pur_order", "billno", "PO-U5");
        // pobillid and poentryid are seeded as the strings "900" and "901". The lookups below take
        // the entry id as Long 901 or as string "901", depending on the method.
        DynamicObject poRow = line(po, "pobillid", "900", "poentryid", "901", "purtype", purType, "price", 5);
        save(po);
        DynamicObjectCollection src = OrderUtil.querySrcBillInfo(List.of(901L));
        DynamicObject found = OrderUtil.getSrcBillEntry(src, "901");
        // The found source entry gives the order row's own pk as entryId and the purchase type's
        // pk as purtypeid.
        assertEquals(id(poRow), found.getLong("entryId"));
        assertEquals(id(purType), found.getLong("purtypeid"));
        assertEquals(1, SaloutUtil.querySrcBillInfo(List.of("901")).size());

        DynamicObject scp = bill("scp_order", "billno", "SO-U5", "logstatus", log(LogisticsStatusEnum.ALLOUTSTOCK));
        line(scp, "pobillid", "900", "poentryid", "901", "qty", 2);
        // Two scp_order rows share poentryid 901, so the qty map sums them: 2 + 3 = 5.
        line(scp, "pobillid", "900", "poentryid", "901", "qty", 3);
        save(scp);
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS("id,logstatus", Set.of("901"));
        assertEquals(1, OrderUtil.getOrdersByPoBillIdS("id", Set.of("900")).length);
        // With true the set is {"900"}, the value seeded as pobillid; with false it is empty for
        // these orders.
        assertEquals(Set.of("900"), OrderUtil.getPkValueSet(orders, true));
        assertTrue(OrderUtil.getPkValueSet(orders, false).isEmpty());
        // Expected to map pobillid 900 to "C", while the order's logstatus is ALLOUTSTOCK.
        assertEquals(Map.of("900", "C"), OrderUtil.getPKValueStr(orders));
        eq(5, SaloutUtil.getPoEntryIdQtyMap(orders).get("901"));
        assertEquals(Set.of("901"), SaloutUtil.getPoEntryIds(orders));
    }

    @Test
    void u6ImportedBillsFilledFromSourceOrder() {
        DynamicObject org = save(bill("bos_org", "number", "O1"));
        DynamicObject purType = save(bill("pbd_purtype", "number", "PT1"));
        // The order settles centrally through org O1, and its row carries the purchase type to
        // copy.
        DynamicObject po = bill("pur_order", "billno", "PO-U6", "centersettle", true, "settleorg", org);
        line(po, "pobillid", "U6-B", "poentryid", "U6-1", "purtype", purType);
        save(po);
        // ret shares the order's settleorg and poentryid U6-1, while other has settleorg 1 and
        // poentryid "none", which matches no order row.
        DynamicObject ret = bill("pur_receipt", "billno", "RT-1", "settleorg", id(org));
        DynamicObject retRow = line(ret, "pobillid", "U6-B", "poentryid", "U6-1");
        DynamicObject other = bill("pur_receipt", "billno", "RT-2", "settleorg", 1L);
        DynamicObject otherRow = line(other, "pobillid", "U6-B", "poentryid", "none");
        List<DynamicObject> objs = List.of(ret, other);
        // entryData is keyed "0" and "1", and headData by the lower-cased billnos "rt-1" and
        // "rt-2".
        Map<String, Map<String, Object>> entryData = map("0", map("poentryid", "U6-1"), "1", map("poentryid", "none"));
        Map<String, Map<String, Object>> headData = map("rt-1", map("type", "1"), "rt-2", map("type", "1"));
        OrderUtil.setPurTypeByOrder(objs, headData, entryData, E);
        OrderUtil.setIsCenterSettleByOrder(objs, entryData, E);
        // The matched row gets the order row's purchase type pk, and the unmatched row is expected
        // to get the fixed id on the next line instead.
        assertEquals(id(purType), retRow.get("purtype"));
        assertEquals(530841016689795072L, otherRow.get("purtype"));
        assertEquals("1", ret.getString("iscentersettle"));
        // Only ret, the bill with a matching order row, is expected back from the write-back
        // selection.
        assertEquals(List.of(ret), OrderUtil.getWriteBackObjesByOrder(new ArrayList<>(objs), headData, E));
    }

    @Test
    void u7ReturnWrittenBackToOrderWithRefund() {
        DynamicObject po = bill("pur_order", "billno", "PO-U7", "cfmstatus", "B");
        line(po, "poentryid", "U7-1", "qty", 10, "sumreceiptqty", 10, "sumrecretqty", 0,
                "suminstockretqty", 0, "sumrefundqty", 0);
        save(po);
        DynamicObject ret = bill("pur_receipt", "replenishtype", "1", "isreturn", true);
        // The return row's qty is negative, and the write-back is expected to add its size, 3, to
        // the order; ret itself is never saved.
        line(ret, "pobillid", "U7-B", "poentryid", "U7-1", "qty", -3);
        OrderUtil.writeBackOrderReturnInfo(List.of(ret), List.of("sumrecretqty"), E, "audit");
        DynamicObject saved = entry(po, 0);
        eq(3, saved.get("sumrecretqty"));
        eq(3, saved.get("sumrecretbaseqty"));
        // One call fills sumrecretqty, sumrecretbaseqty and sumrefundqty with 3 each.
        eq(3, saved.get("sumrefundqty"));
        // receipt status nets the returned 3 out of the 10 received
        assertEquals(log(LogisticsStatusEnum.PARTRECIPT), load(po).getString("logstatus"));
    }

    @Test
    void u8OrdersAndRequestsSyncedToBuyerErp() {
        BuyerErpServer erp = BuyerErpServer.register();
        // An enabled EAS api config must exist before the sync sends anything; the last test shows
        // the failure without it.
        save(bill("pbd_apiconfig", "apitype", ApiConfigUtil.EAS, "enable", true));
        DynamicObject material = save(bill("bd_material", "number", "MAT-1"));
        DynamicObject po = bill("pur_order", "billno", "PO-U8");
        line(po, "material", material, "qty", 4, "note", "n1");
        save(po);
        // Map.of("note", "remark") renames the order row's note field to remark in the sent row.
        Map<?, ?> answer = (Map<?, ?>) OrderUtil.synCreateEasOrder(List.of(po.getPkValue()), "pur_order",
                Map.of("note", "remark"), Boolean.FALSE);
        assertEquals(true, answer.get("success"));
        // The buyer ERP records each body received at SynOrderUtil.EAS_CREATEORDER; each body has
        // a bills list of header maps, each with its materialentry row list.
        List<Map<String, Object>> got = erp.received(SynOrderUtil.EAS_CREATEORDER);
        Map<?, ?> sent = (Map<?, ?>) ((List<?>) got.get(0).get("bills")).get(0);
        assertEquals("PO-U8", sent.get("billno"));
        Map<?, ?> sentRow = (Map<?, ?>) ((List<?>) sent.get(E)).get(0);
        // The material goes out as its number, and the quantity as the string "4".
        assertEquals("MAT-1", sentRow.get("material"));
        assertEquals("4", sentRow.get("qty"));
        assertEquals("n1", sentRow.get("remark"));

        DynamicObject req = save(bill("pur_request", "billno", "RQ-1"));
        assertEquals(true, ((Map<?, ?>) OrderUtil.synCreateEasPurRequest(List.of(req.getPkValue()), "pur_request")).get("success"));
        assertEquals(1, erp.received(SynOrderUtil.EAS_CREATEPURREQUEST).size());
    }

    @Test
    void u9CumulativeQuantityWrittenToUpstreamOrder() {
        DynamicObject po = bill("pur_order", "billno", "PO-U9", "cfmstatus", "B");
        line(po, "poentryid", "U9-1", "qty", 10, "sumreceiptqty", 0, "sumreceiptbaseqty", 0);
        save(po);
        // Pushes the order to a receipt with BOTP, so the receipt row that the write-back starts
        // from is derived from the order row.
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("pur_order");
        args.setTargetEntityNumber("pur_receipt");
        args.setSelectedRows(List.of(new kd.bos.entity.datamodel.ListSelectedRow(po.getPkValue())));
        DynamicObject rcv = save(ConvertServiceHelper.push(args).targets().get(0));
        Long rcvEntryId = id(rcv.getDynamicObjectCollection(E).get(0));
        // Only sumreceiptbaseqty is named, yet sumreceiptqty is expected to move with it.
        Map<String, List<String>> pros = Map.of(E, List.of("sumreceiptbaseqty"));
        Map<String, BigDecimal> qty = map(String.valueOf(rcvEntryId), 4);
        WriteBackUtil.skipAuditWriteBackBill("pur_receipt", pros, List.of(rcvEntryId), qty, "pur_order");
        eq(4, entry(po, 0).get("sumreceiptbaseqty"));
        eq(4, entry(po, 0).get("sumreceiptqty"));
        assertEquals(log(LogisticsStatusEnum.PARTRECIPT), load(po).getString("logstatus"));
        // Unaudit takes the same 4 back off, so both quantities return to 0 and the order falls
        // back to CONFIRM.
        WriteBackUtil.skipUnAuditWriteBackBill("pur_receipt", pros, List.of(rcvEntryId), qty, "pur_order");
        eq(0, entry(po, 0).get("sumreceiptqty"));
        assertEquals(log(LogisticsStatusEnum.CONFIRM), load(po).getString("logstatus"));
    }

    @Test
    void u9AuditWriteBackFillsOnlyRowsStillShortAndKeepsTheOthers() {
        DynamicObject po = bill("pur_order", "billno", "PO-U9F");
        // Row 1 has 4 of its 5 still open; row 2 is already fully received.
        line(po, "qty", 5, "sumreceiptqty", 1, "entrystatus", "A");
        line(po, "qty", 6, "sumreceiptqty", 6, "entrystatus", "A");
        save(po);
        long first = id(entry(po, 0));
        long second = id(entry(po, 1));
        // The map keys are the entry ids as strings. Row 1 goes from 1 to 1 + 3 = 4, within its
        // qty of 5. Row 2, already at its qty of 6, keeps 6 rather than rising to 15.
        WriteBackUtil.writeBackSaloutBill("pur_order", List.of(first, second), map(first, 3, second, 9), "audit");
        eq(4, entry(po, 0).get("sumreceiptqty"));
        eq(6, entry(po, 1).get("sumreceiptqty"));
    }

    @Test
    void u10PartRejectionWrittenToDeliveryNoteAndOrder() {
        DynamicObject po = bill("pur_order", "billno", "PO-U10");
        line(po, "poentryid", "U10-1", "sumrejqty", 0);
        save(po);
        DynamicObject note = bill("scp_saloutstock", "billno", "SN-U10");
        line(note, "poentryid", "U10-1", "qty", 5, "rejectqty", 0);
        save(note);
        // Rejection details are keyed by poentryid, with one map per entry holding qty, reason,
        // inbound bill number and date.
        HashMap<String, HashMap<String, Object>> rej = new HashMap<>();
        rej.put("U10-1", new HashMap<>(map("poentryid_rej", "U10-1", "rejectqty_rej", 5, "rejectreason_rej", "broken",
                "inbillno_rej", "IN-1", "rejdate_rej", new Date())));
        // For add, the first list holds the poentryids and the second the note pks.
        WriteBackUtil.partRejWriteBack(List.of("U10-1"), List.of(note.getPkValue()), rej, null, "add");
        eq(5, entry(po, 0).get("sumrejqty"));
        DynamicObject saved = load(note);
        // Rejecting the whole shipped qty of 5 is expected to give the note logstatus H.
        assertEquals("H", saved.getString("logstatus"));
        DynamicObject noteRow = saved.getDynamicObjectCollection(E).get(0);
        eq(5, noteRow.get("rejectqty"));
        assertEquals("broken", noteRow.getString("rejectreason"));
        assertEquals("IN-1", saved.getDynamicObjectCollection("rejentryentity").get(0).getString("inbillno_rej"));

        // For delete the arguments move: the second list holds the poentryids, and the fourth the
        // inbound bill numbers whose rejection rows are undone.
        WriteBackUtil.partRejWriteBack(null, List.of("U10-1"), null, List.of("IN-1"), "delete");
        saved = load(note);
        eq(0, saved.getDynamicObjectCollection(E).get(0).get("rejectqty"));
        assertTrue(saved.getDynamicObjectCollection("rejentryentity").isEmpty());
        eq(0, entry(po, 0).get("sumrejqty"));
    }

    @Test
    void u11DeliveryNoteStatusRecomputed() {
        // Row 1 is fully received and row 2 not at all.
        DynamicObject note = bill("scp_saloutstock", "billno", "SN-U11", "cfmstatus", "");
        line(note, "qty", 10, "sumreceiptqty", 10, "suminstockqty", 0);
        line(note, "qty", 5, "sumreceiptqty", 0, "suminstockqty", 0);
        save(note);
        SaloutUtil.updateCfmStatusByPks(new Object[] {note.getPkValue()}, "scp_saloutstock");
        DynamicObject saved = load(note);
        assertEquals(log(LogisticsStatusEnum.PARTRECIPT), saved.getString("logstatus"));
        assertEquals(log(LogisticsStatusEnum.ALLRECIPT), saved.getDynamicObjectCollection(E).get(0).getString("rowlogstatus"));
        // The untouched row is expected to get rowlogstatus "C", and the header PARTRECIPT, with
        // one of its two rows fully received.
        assertEquals("C", saved.getDynamicObjectCollection(E).get(1).getString("rowlogstatus"));
    }

    /**
     * Builds the write data for receipt row R-1 of bill RB-1 against poEntryId, mapping qty and
     * basicqty onto the note's sumreceiptqty and sumreceiptbaseqty. With a note row, it also names
     * that row as the target and gives it the qty. With null, no note row is named, as in the
     * delete step of writeBackLimitsAndDeliveryNoteReopening.
     */
    private static CheckWriteDataEntity receiptWrite(DynamicObject noteRow, String poEntryId, int qty) {
        CheckWriteDataEntity w = new CheckWriteDataEntity();
        w.setWriteData(poEntryId, "R-1", new BigDecimal(qty));
        w.setEntryIdBillIdMap("R-1", "RB-1");
        w.setSrcEntityKey("pur_receipt");
        w.setTarEntityKey("pur_saloutstock");
        w.putWritePropertyMap("pur_saloutstock", Map.of("qty", "sumreceiptqty", "basicqty", "sumreceiptbaseqty"));
        if (noteRow != null) {
            w.setSaloutBillInfoList("SN", "1", noteRow.getPkValue().toString());
            w.setSaloutWriteBackMapOne(noteRow.getPkValue().toString(), new BigDecimal(qty));
        }
        return w;
    }

    @Test
    void u12ReceiptWrittenToDeliveryNoteWithLinkRecords() {
        DynamicObject note = bill("scp_saloutstock", "billno", "SN-U12", "billstatus", "C", "billdate", new Date());
        DynamicObject noteRow = line(note, "poentryid", "U12-1", "qty", 10, "basicqty", 10, "sumreceiptqty", 0,
                "sumreceiptbaseqty", 0, "entrystatus", "A");
        save(note);
        // Receiving 4 of 10 leaves the row open (A) and sets the note to PARTRECIPT. It also adds
        // a check relation record with qty 4, source bill id RB-1 and the note's billno.
        SaloutUtil.updateReciptQtyOrInstockQtyEx(receiptWrite(noteRow, "U12-1", 4), "sumreceiptbaseqty", "audit");
        DynamicObject saved = entry(note, 0);
        eq(4, saved.get("sumreceiptqty"));
        eq(4, saved.get("sumreceiptbaseqty"));
        assertEquals("A", saved.getString("entrystatus"));
        assertEquals(log(LogisticsStatusEnum.PARTRECIPT), load(note).getString("logstatus"));
        DynamicObject link = Store.rows(CheckRelationUtil.PUR_CHECKRELATION).get(0);
        eq(4, link.get("qty"));
        assertEquals("RB-1", link.getString("srcbillid"));
        assertEquals("SN-U12", link.getString("tarbillno"));
        // 8 more against 6 open: capped at the row, the row closes, the link records the 6 taken
        SaloutUtil.updateReciptQtyOrInstockQtyEx(receiptWrite(noteRow, "U12-1", 8), "sumreceiptbaseqty", "audit");
        saved = entry(note, 0);
        eq(10, saved.get("sumreceiptqty"));
        assertEquals("B", saved.getString("entrystatus"));
        eq(6, Store.rows(CheckRelationUtil.PUR_CHECKRELATION).get(1).get("qty"));
        assertEquals(log(LogisticsStatusEnum.ALLRECIPT), load(note).getString("logstatus"));
    }

    // ---- the rules the jobs rest on ----

    @Test
    void statusByQuantityVersusByAmount() {
        DynamicObject amount = amountLineType();
        DynamicObject all = bill("pur_order", "billno", "PO-A", "cfmstatus", "B");
        // An amount-type line that is fully accepted, 100 of 100 tax amount, with qty 1 and no
        // received qty.
        line(all, "poentryid", "A-1", "linetype", amount, "qty", 1, "taxamount", 100, "sumaccepttaxamount", 100,
                "sumapaccepttaxamount", 100);
        DynamicObject mixed = bill("pur_order", "billno", "PO-M", "cfmstatus", "B");
        // The mixed order's amount line has 30 of 100 accepted, while its quantity line is fully
        // shipped, 4 of 4.
        line(mixed, "poentryid", "M-1", "linetype", amount, "qty", 1, "taxamount", 100, "sumaccepttaxamount", 30,
                "sumapaccepttaxamount", 0);
        line(mixed, "poentryid", "M-2", "qty", 4, "sumoutstockqty", 4);
        save(all);
        save(mixed);
        DynamicObject[] orders = OrderUtil.getOrderInfo(new Object[] {all.getPkValue(), mixed.getPkValue()}, "pur_order");
        // The list holds every poentryid of both orders. The orders are changed only in memory, so
        // the assertions read the array, not the store.
        OrderUtil.updateOrderCfmStatus(orders, new ArrayList<>(List.of("A-1", "M-1", "M-2")), true);
        assertEquals(log(LogisticsStatusEnum.ALLRECIPT), orders[0].getString("logstatus"));
        // a mixed order takes its header from the quantity lines; the amount line keeps its own row status
        assertEquals(log(LogisticsStatusEnum.ALLOUTSTOCK), orders[1].getString("logstatus"));
        assertEquals(log(LogisticsStatusEnum.PARTRECIPT), orders[1].getDynamicObjectCollection(E).get(0).getString("rowlogstatus"));
        assertEquals("", load(all).getString("logstatus"), "in a transaction the caller saves");

        DynamicObject apply = bill("scp_accept_apply", "billno", "AA-1", "billstatus", "C");
        line(apply, "poentryid", "AA-1", "linetype", amount, "taxamount", 100, "sumaccepttaxamount", 0);
        save(apply);
        // Writes 100 against the amount line of an apply bill with billstatus C and tax amount
        // 100.
        CheckWriteDataEntity w = new CheckWriteDataEntity();
        w.setWriteData("AA-1", "R-9", new BigDecimal(100));
        // a used-up source entry listed after the one that still has an amount does not hide it
        w.setWriteData("AA-1", "R-10", BigDecimal.ZERO);
        SaloutUtil.updateReceiptTaxAmount(w, "sumaccepttaxamount", "audit");
        DynamicObject saved = load(apply);
        // 100 of 100 accepted closes the entry (B) and gives the bill ALLRECIPT.
        eq(100, saved.getDynamicObjectCollection(E).get(0).get("sumaccepttaxamount"));
        assertEquals("B", saved.getDynamicObjectCollection(E).get(0).getString("entrystatus"));
        assertEquals(log(LogisticsStatusEnum.ALLRECIPT), saved.getString("logstatus"));
    }

    @Test
    void returnAndRefundSigns() {
        DynamicObject po = bill("pur_order", "billno", "PO-R");
        // The order row starts with sumrefundqty 1, payableqty 10 and payableamt 100.
        line(po, "pobillid", "R-B", "poentryid", "R-1", "qty", 10, "sumrefundqty", 1, "payableqty", 10, "payableamt", 100);
        save(po);
        DynamicObject ret = bill("pur_receipt", "isreturn", true, "replenishtype", "1");
        line(ret, "pobillid", "R-B", "poentryid", "R-1", "qty", -4);
        DynamicObject notReturn = bill("pur_receipt", "isreturn", false, "replenishtype", "1");
        line(notReturn, "pobillid", "R-B", "poentryid", "R-1", "qty", 7);
        // Only the bill with isreturn true counts: its −4 adds 4, giving 1 + 4 = 5, and the 7 on
        // the non-return bill is ignored. The next call, with false, takes the 4 off again, back
        // to 1.
        OrderUtil.writeBackOrderRefundInfo(new DynamicObject[] {ret, notReturn}, true, true);
        eq(5, entry(po, 0).get("sumrefundqty"));
        OrderUtil.writeBackOrderRefundInfo(new DynamicObject[] {ret}, false, true);
        eq(1, entry(po, 0).get("sumrefundqty"));

        // a bill in negativeList lowers the order's payables on audit and raises them back on delete
        DynamicObject rr = bill("pur_receipt_return", "billno", "RR-1");
        DynamicObject rrRow = line(rr, "pobillno", "PO-R", "poentryid", "R-1", "qty", -3);
        save(rr);
        for (String op : List.of("audit", "delete")) {
            // With rr's id in the last list, audit takes the checked 3 off the order's payableqty,
            // 10 − 3 = 7, and delete puts it back to 10. Meanwhile the rr row's sumcheckqty goes
            // to 3 and back to 0.
            BatchCheckUtil.writeBackSrcBill("pur_receipt_return", List.of(id(rr)), List.of(id(rrRow)),
                    Map.of(id(rrRow), new BigDecimal(3)), Map.of(id(rrRow), new BigDecimal(30)), op, List.of(id(rr)));
            eq("audit".equals(op) ? 7 : 10, entry(po, 0).get("payableqty"));
            eq("audit".equals(op) ? 3 : 0, entry(rr, 0).get("sumcheckqty"));
        }
        // the check amount never keeps a sign
        BatchCheckUtil.writeBackSrcBill(map(String.valueOf(id(rrRow)), 20), "pur_receipt_return", "audit");
        // The expected 30 is the size of 20 − 50.
        BatchCheckUtil.writeBackSrcBill(map(String.valueOf(id(rrRow)), 50), "pur_receipt_return", "delete");
        eq(30, entry(rr, 0).get("sumcheckamt"));
    }

    @Test
    void writeBackLimitsAndDeliveryNoteReopening() {
        DynamicObject po = bill("pur_order", "billno", "PO-L", "cfmstatus", "B");
        DynamicObject full = line(po, "poentryid", "L-1", "qty", 5, "sumoutstockqty", 5);
        DynamicObject open = line(po, "poentryid", "L-2", "qty", 5, "sumoutstockqty", 0);
        save(po);
        Map<String, List<String>> pros = Map.of(E, List.of("sumoutstockqty"));
        // full is already at 5 of 5, so adding 2 on audit is expected to leave 5; open goes from 0
        // to 2, and the order becomes PARTOUTSTOCK.
        WriteBackUtil.writeBackBill("pur_order", pros, List.of(id(full)), map(String.valueOf(id(full)), 2), "audit");
        eq(5, entry(po, 0).get("sumoutstockqty"));
        WriteBackUtil.writeBackBill("pur_order", pros, List.of(id(open)), map(String.valueOf(id(open)), 2), "audit");
        eq(2, entry(po, 1).get("sumoutstockqty"));
        assertEquals(log(LogisticsStatusEnum.PARTOUTSTOCK), load(po).getString("logstatus"));

        DynamicObject note = bill("scp_saloutstock", "billno", "SN-L", "billstatus", "C");
        DynamicObject noteRow = line(note, "poentryid", "L-2", "qty", 10, "basicqty", 10, "sumreceiptqty", 10,
                "sumreceiptbaseqty", 10, "entrystatus", "B");
        save(note);
        // The note row is closed at 10 of 10 received, so adding 1 leaves 10.
        WriteBackUtil.writeBackSaloutBill("scp_saloutstock", List.of(id(noteRow)), map(String.valueOf(id(noteRow)), 1), "audit");
        eq(10, entry(note, 0).get("sumreceiptqty"));
        // Deleting 12 from 10 received is expected to give 0, not −2, and to reopen the row to
        // entrystatus A.
        SaloutUtil.updateReciptQtyOrInstockQtyEx(receiptWrite(null, "L-2", 12), "sumreceiptbaseqty", "delete");
        DynamicObject saved = entry(note, 0);
        eq(0, saved.get("sumreceiptqty"));
        assertEquals("A", saved.getString("entrystatus"));
    }

    @Test
    void returnsToSupplierRaiseOrderShippedQuantity() {
        DynamicObject po = bill("pur_order", "billno", "PO-W");
        line(po, "pobillid", "W-B", "poentryid", "W-1", "qty", 10, "sumoutstockqty", 6);
        save(po);
        // The scp_order is saved with the order's pk as its id, so both bills share one pk.
        DynamicObject scp = bill("scp_order", "id", po.getPkValue(), "billno", "PO-W");
        line(scp, "poentryid", "W-1", "qty", 10);
        save(scp);
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("scp_order");
        args.setTargetEntityNumber("scp_saloutstock");
        args.setSelectedRows(List.of(new kd.bos.entity.datamodel.ListSelectedRow(scp.getPkValue())));
        // Pushes a delivery note from the scp_order and saves it before the return is written.
        save(ConvertServiceHelper.push(args).targets().get(0));
        DynamicObject ret = bill("scp_salreturn", "replenishtype", "1");
        line(ret, "pobillid", "W-B", "poentryid", "W-1", "qty", 2);
        line(ret, "pobillid", "W-B", "poentryid", "W-1", "qty", 1);
        save(ret);
        // The two return rows give 2 + 1 = 3 on top of 6 shipped, making 9; running it again for
        // the same return leaves 9.
        SaloutUtil.writeOrderSumoutstockqty(List.of(ret.getPkValue()));
        eq(9, entry(po, 0).get("sumoutstockqty"));
        SaloutUtil.writeOrderSumoutstockqty(List.of(ret.getPkValue()));
        eq(9, entry(po, 0).get("sumoutstockqty"));
    }

    @Test
    void rejectionRowsUndoneOnlyForTheGivenInboundBills() {
        DynamicObject po = bill("pur_order", "billno", "PO-J");
        line(po, "poentryid", "J-1", "sumrejqty", 3);
        save(po);
        DynamicObject note = bill("scp_saloutstock", "billno", "SN-J");
        line(note, "poentryid", "J-1", "qty", 5, "rejectqty", 3, "rejectreason", "late");
        // Two rejection rows for J-1: IN-1 with 1 and reason old, and IN-2 with 2 and reason late;
        // together they make the row's rejectqty 3.
        row(note, "rejentryentity", "poentryid_rej", "J-1", "inbillno_rej", "IN-1", "rejectqty_rej", 1,
                "rejectreason_rej", "old", "rejdate_rej", new Date(1000));
        row(note, "rejentryentity", "poentryid_rej", "J-1", "inbillno_rej", "IN-2", "rejectqty_rej", 2,
                "rejectreason_rej", "late", "rejdate_rej", new Date(2000));
        save(note);
        // Undoing only IN-2 takes 2 off, so the note row and the order drop to 1. The row's reason
        // becomes old, from the remaining IN-1 row.
        WriteBackUtil.partRejWriteBack(null, List.of("J-1"), null, List.of("IN-2"), "delete");
        DynamicObject saved = load(note);
        DynamicObject noteRow = saved.getDynamicObjectCollection(E).get(0);
        eq(1, noteRow.get("rejectqty"));
        assertEquals("old", noteRow.getString("rejectreason"));
        assertEquals(1, saved.getDynamicObjectCollection("rejentryentity").size());
        eq(1, entry(po, 0).get("sumrejqty"));
    }

    @Test
    void matchingResetsDifferencesPerRowAndRefusesHugeRows() {
        DynamicObject check = bill("pur_checkapply");
        // Zeros the match and difference fields before matching, this time using inqty and
        // intaxamount.
        Object[] blank = {"cfmqty", 0, "cfmamt", 0, "inqty", 0, "intaxamount", 0, "checkstatus", "", "diffqty", 0, "diffamt", 0};
        set(row(check, "sumentryentity", "groupkey", "G1", "qty", 5, "taxamount", 50), blank);
        set(row(check, "sumentryentity", "groupkey", "G2", "qty", 2, "taxamount", 20), blank);
        AbstractFormDataModel model = new AbstractFormDataModel(check);
        // G2 is in the quantity totals only: its amount difference is none, not G1's
        BatchCheckUtil.fillMatchRowData(model, map("G1", 5, "G2", 2), map("G1", 40), "sumentryentity", "", "inqty",
                "intaxamount", "1", false);
        DynamicObjectCollection sums = check.getDynamicObjectCollection("sumentryentity");
        // G1's summary amount of 50 against the 40 given gives diffamt 10 and a difference status.
        assertEquals(CheckStatusEnum.DIFFERENCE.getVal(), sums.get(0).getString("checkstatus"));
        eq(10, sums.get(0).get("diffamt"));
        assertEquals(CheckStatusEnum.NODIFFERENCE.getVal(), sums.get(1).getString("checkstatus"));

        // Setting one row's qty to 10000000000000 makes the whole call fail, even with empty
        // totals.
        sums.get(1).set("qty", new BigDecimal("10000000000000"));
        assertThrows(KDBizException.class, () -> BatchCheckUtil.fillMatchRowData(model, map(), map(), "sumentryentity",
                "", "inqty", "intaxamount", "1", false));
    }

    @Test
    void erpSyncFailsWithoutConfigOrWhenTheErpRefuses() {
        BuyerErpServer erp = BuyerErpServer.register();
        DynamicObject po = save(bill("pur_order", "billno", "PO-F"));
        List<DynamicObject> bills = Arrays.asList(BusinessDataServiceHelper.load("pur_order", "id",
                new QFilter[] {new QFilter("id", "=", po.getPkValue())}));
        // With no enabled EAS api config, the sync reports success false.
        assertEquals(false, ((Map<?, ?>) OrderUtil.synCreateEasOrder(bills)).get("success"));
        save(bill("pbd_apiconfig", "apitype", ApiConfigUtil.EAS, "enable", true));
        erp.reject(SynOrderUtil.EAS_CREATEORDER, "supplier unknown");
        // With the config present but the target refused, the answer carries success false and the
        // ERP's reason, and the buyer ERP records nothing at that target.
        Map<?, ?> answer = (Map<?, ?>) OrderUtil.synCreateEasOrder(bills, Boolean.TRUE);
        assertEquals(false, answer.get("success"));
        assertEquals("supplier unknown", answer.get("message"));
        assertTrue(erp.received(SynOrderUtil.EAS_CREATEORDER).isEmpty());
    }
}
