/*
 * Checks that bills downstream of a purchase order are tracked through both a field link and a
 * conversion link, and that the relation walk runs up and down from a receipt. seed runs before
 * each test. It saves an order, three receipts and an in-bill pushed from one receipt, then a
 * tracking scheme with three rows, and keeps the ids in the fields. The first test reads the
 * order's downstream bills by scheme id. The second loads the cached scheme and walks it from the
 * receipt with BusinessTrackingEngine.
 */
package kd.scm.common.helper.businesstracking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Links;
import kd.bos.stub.Store;
import kd.scm.common.helper.businesstracking.design.BillRelationDesignLinkInfo;
import kd.scm.common.helper.businesstracking.domain.BillBotpRelationParam;
import kd.scm.common.helper.businesstracking.domain.BillLinkRelationParam;
import kd.scm.common.helper.businesstracking.runtime.BusinessTrackingEngine;

/** Job H10: downstream bills of an order (field links, conversion links), and the up/down relation walk. */
class BusinessTrackingTest {

    /**
     * Set by seed before every test and read by both tests to check which bill ids were tracked or
     * walked.
     */
    private long orderId;
    private long receiptId;
    private long inBillId;
    private String schemeId;

    /**
     * Saves a bill with one materialentry row per poEntryId, so passing no ids gives a bill with
     * no entry rows. The saved object is returned so the caller can read its primary key.
     */
    private static DynamicObject bill(String entity, boolean isReturn, long... poEntryIds) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("isreturn", isReturn);
        for (long poEntryId : poEntryIds) {
            bill.getDynamicObjectCollection("materialentry").addNew().set("poentryid", poEntryId);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * keyValues alternate key and value. An odd count fails at keyValues[i + 1], and a key that is
     * not a String fails the cast.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * The entity object gets the same string as id and number, so scheme rows refer to entities by
     * their number.
     */
    private static DynamicObject entity(String number) {
        return save("bos_entityobject", "id", number, "number", number);
    }

    /** Order -(poentryid)-> receipt -(conversion)-> purchase in-bill; the in-bill starts a row with no targets. */
    @BeforeEach
    void seed() {
        // Both are cleared before seeding, so rows and links saved by one test do not show up in
        // the next.
        Store.clear();
        Links.clear();
        // The order covers entries 9001 and 9002. Only receiptId is a normal receipt on 9001. The
        // return receipt on 9002 and the receipt on 7777, an entry of no seeded order, are the
        // bills the first test expects to be left out.
        orderId = (Long) bill("pur_order", false, 9001L, 9002L).getPkValue();
        receiptId = (Long) bill("pur_receipt", false, 9001L).getPkValue();
        bill("pur_receipt", true, 9002L);
        bill("pur_receipt", false, 7777L);
        PushArgs push = new PushArgs();
        push.setSourceEntityNumber("pur_receipt");
        push.setTargetEntityNumber("im_purinbill");
        push.setSelectedRows(List.of(new ListSelectedRow(receiptId)));
        // Only the first target id is kept; iterator().next() throws if the push produced no
        // target bill.
        inBillId = (Long) ConvertServiceHelper.pushAndSave(push).getTargetBillIds().iterator().next();

        // The field link joins order and receipt wherever poentryid is equal on both sides.
        BillLinkRelationParam fieldLink = new BillLinkRelationParam();
        fieldLink.setOriginLinkFiledKey("poentryid");
        fieldLink.setTargetLinkFiledKey("poentryid");
        BillBotpRelationParam botpLink = new BillBotpRelationParam();
        botpLink.setExecuteSourceEntity("pur_receipt");
        botpLink.setExecuteTargetEntity("im_purinbill");
        // Each define-link row names the parameter class whose JSON is stored in a target row's
        // executelinkconfig.
        DynamicObject byField = save("pbd_definelink", "id", "3DNB1TJBXL99", "paramtypeclass", BillLinkRelationParam.class.getName());
        DynamicObject byBotp = save("pbd_definelink", "id", "3DNB6+0FIY5L", "paramtypeclass", BillBotpRelationParam.class.getName());

        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("pbd_executetracking");
        scheme.set("enable", "1");
        scheme.set("isentrydim", false);
        // Each row holds the source entity, target entity, define link and link parameter. The
        // last row has only a source, so its entry gets no target row.
        Object[][] rows = {{"pur_order", "pur_receipt", byField, fieldLink}, {"pur_receipt", "im_purinbill", byBotp, botpLink}, {"im_purinbill"}};
        int seq = 1;
        for (Object[] r : rows) {
            DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
            // seq runs 1, 2, 3 in the order the rows are listed.
            row.set("seq", seq++);
            row.set("sourceentity", entity((String) r[0]));
            if (r.length > 1) {
                DynamicObject target = row.getDynamicObjectCollection("targetentryentity").addNew();
                target.set("targetentity", entity((String) r[1]));
                target.set("definelink", r[2]);
                // The link parameter is stored as fastjson text of the parameter object.
                target.set("executelinkconfig", com.alibaba.fastjson.JSON.toJSONString(r[3]));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        // Read after the save; both tests find the scheme by this id.
        schemeId = scheme.getString("id");
    }

    @Test
    void downstreamBillsOfAnOrderTracked() {
        // Result keys are entity numbers, each mapped to the tracked bill ids of that entity.
        LinkedHashMap<String, Collection<Long>> tracked = SRMBusinessTrackerExecuteHelper.assembleTrackerList(schemeId, "pur_order", orderId);
        // the return receipt and the receipt of another order are left out
        assertEquals(Set.of(receiptId), Set.copyOf(tracked.get("pur_receipt")));
        assertEquals(Set.of(inBillId), Set.copyOf(tracked.get("im_purinbill")));
    }

    @Test
    void relationWalkedUpAndDownFromTheReceipt() {
        DynamicObject scheme = SRMBillRelationSchemeHelper.getBillRelationCache(schemeId);
        Map<String, Collection<BillRelationDesignLinkInfo>> walked = new BusinessTrackingEngine().assembleBillSchemeData(scheme, "pur_receipt", receiptId);
        BillRelationDesignLinkInfo orderToReceipt = walked.get("pur_order").iterator().next();
        assertEquals(Set.of(orderId), Set.copyOf(orderToReceipt.getSourceInfo().getBillIds()));
        assertEquals(Set.of(receiptId), Set.copyOf(orderToReceipt.getTargetInfo().getBillIds()));
        // The full key joins the entry name and the link field with a dot.
        assertEquals("materialentry.poentryid", orderToReceipt.getSourceInfo().getFullFiledKey());
        // The receipt's own row carries the conversion link, whose targets are the pushed in-bill.
        BillRelationDesignLinkInfo receiptToInBill = walked.get("pur_receipt").iterator().next();
        assertEquals(Set.of(inBillId), Set.copyOf(receiptToInBill.getTargetInfo().getBillIds()));
    }
}
