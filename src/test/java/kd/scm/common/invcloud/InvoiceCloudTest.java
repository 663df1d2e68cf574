/*
 * Drives purchase-invoice bills against an invoice cloud server in two modes, chosen per org by
 * the app parameter invoicecloudxh. In aws mode an org carries its own client configuration and
 * token; in xh mode the cloud permits the org directly. seed saves the domain and page paths,
 * enables the INVCLOUD API, and registers the server with client cid/secret and invoices S1 and
 * S2. Tests build an org with awsOrg or xhOrg, a bill whose lines carry cloud serial numbers, and
 * a bill view whose plug-in captures close callbacks. Page tests open the shown form with openPage
 * and feed it events, then read the server's relations, invoices and received calls.
 */
package kd.scm.common.invcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.Store;
import kd.bos.stub.invcloud.InvoiceCloudServer;
import kd.scm.common.invcloud.bean.InvoiceCloudResp;
import kd.scm.common.invcloud.bean.InvoiceData;
import kd.scm.common.invcloud.bean.ValidateInvocieRespParam;
import kd.scm.common.invcloud.bean.aws.InvoiceCloudCfg;

/** Jobs V1-V7: a purchase-invoice bill and the invoice cloud, in both modes. */
class InvoiceCloudTest {
    /**
     * Base address the server is registered under. Page URLs are expected to start with it plus a
     * saved path, e.g. DOMAIN + "/select?".
     */
    private static final String DOMAIN = "http://localhost/invoicecloud";
    /**
     * Created anew in seed, so relations, signatures and received calls start over in each test.
     */
    private InvoiceCloudServer cloud;

    /** The calling bill's plug-in: keeps what the invoice page hands back. */
    static class BillPlugin extends AbstractFormPlugin {
        /**
         * Holds the last close event; it stays null until a page closes back to the bill.
         */
        ClosedCallBackEvent closed;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            closed = e;
        }
    }

    @BeforeEach
    void seed() {
        Store.clear();
        // The production domain plus the select, view and list paths the helper builds page URLs
        // from.
        String[][] params = {{"invoicecloud.domain_prod", DOMAIN}, {"invoicecloud.pc_surl_prod", "/select"},
            {"invoicecloud.pc_vurl_prod", "/view"}, {"invoicecloud.pc_vlisturl_prod", "/list"}};
        for (String[] p : params) {
            save("pur_updateparamconfig", "paramkey", p[0], "paramvalue", p[1]);
        }
        save("pbd_apiconfig", "apitype", "INVCLOUD", "enable", true);
        // The server knows only client cid with this secret, so awsOrg with any other secret has
        // its token refused.
        cloud = new InvoiceCloudServer(DOMAIN).register();
        cloud.addClient("cid", "secret");
        // Amounts and taxes match what bill() writes: S1 is 100 plus tax 13, giving 113; S2 is 200
        // plus 26, giving 226.
        cloud.addInvoice(invoice("S1", "1001", "100", "13"));
        cloud.addInvoice(invoice("S2", "1002", "200", "26"));
    }

    /**
     * Saves one entity from flat key/value pairs, then reloads it by primary key so callers get
     * the stored object with its assigned id.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), entity);
    }

    private static Map<String, Object> invoice(String serialNo, String invoiceNo, String amount, String tax) {
        Map<String, Object> inv = new HashMap<>();
        inv.put("serialNo", serialNo);
        inv.put("invoiceCode", "044001");
        inv.put("invoiceNo", invoiceNo);
        inv.put("invoiceDate", "2024-03-01");
        inv.put("amount", new BigDecimal(amount));
        inv.put("taxAmount", new BigDecimal(tax));
        inv.put("buyerName", "甲公司");
        inv.put("buyerTaxNo", "TAX-A");
        inv.put("salerName", "乙公司");
        // The check code, CC plus the serial number, matches the invid that bill() writes and the
        // value v7 reads back, e.g. CCS1.
        inv.put("checkCode", "CC" + serialNo);
        return inv;
    }

    private static void mode(String value) {
        // Stores invoicecloudxh for the current request's org. A later call replaces an earlier
        // one, which is how tests switch between aws and xh mid-test.
        AppParam app = new AppParam();
        app.setAppId("eae607fb000143ac");
        app.setOrgId(RequestContext.get().getOrgId());
        SystemParamServiceHelper.saveAppParameter(app, "invoicecloudxh", value);
    }

    /** An org of the buyer with an AWS configuration signed with the given secret. */
    private static DynamicObject awsOrg(String secret) {
        // Sets aws mode, then saves the org and its enabled configuration. The tax number matches
        // the invoices' buyer tax number, and the firm name's ASCII parentheses are expected back
        // full-width in v3.
        mode("aws");
        DynamicObject org = save("bos_org", "ffirmname", "甲公司", "ftaxregnum", "TAX-A");
        save(KingdeeInvoiceCloudConfig.ER_BD_KDINVOICECLOUDCFG, "org", org, "enable", true, "client_id", "cid",
            "client_secret", secret, "firmname", "甲公司(总部)", "taxregnum", "TAX-A", "reimed_ci", true, "checknotpass_ci", true);
        return org;
    }

    private DynamicObject xhOrg() {
        mode("xh");
        DynamicObject org = save("bos_org", "ffirmname", "甲公司", "ftaxregnum", "TAX-A");
        // The cloud serves this org in xh mode only after permitOrg is called with its id.
        cloud.permitOrg((Long) org.getPkValue());
        return org;
    }

    /** An audited purchase invoice whose lines carry the given invoices from the cloud. */
    private static DynamicObject bill(DynamicObject org, String... serialNos) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
        // A fresh store id makes each bill number unique, so several bills in one test do not
        // clash.
        bill.set("billno", "PI-" + Store.newId());
        bill.set("org", org);
        for (String s : serialNos) {
            DynamicObject e = bill.getDynamicObjectCollection("entryentity").addNew();
            e.set("invserialnum", s);
            e.set("invsource", "2");
            // Any serial other than S1 gets S2's number and amounts. S1 lines are 1001, 100 and
            // 113; all others are 1002, 200 and 226.
            e.set("invno", "S1".equals(s) ? "1001" : "1002");
            e.set("invcode", "044001");
            e.set("invid", "CC" + s);
            e.set("invdate", java.sql.Date.valueOf("2024-03-01"));
            e.set("invoiceamount", new BigDecimal("S1".equals(s) ? "100" : "200"));
            e.set("invamount", new BigDecimal("S1".equals(s) ? "113" : "226"));
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pur_invoice");
    }

    private static FormView billView(DynamicObject bill, BillPlugin plugin) {
        FormView view = new FormView(new AbstractFormDataModel(bill));
        view.addPlugin(plugin);
        return view;
    }

    /** The host's part: opens the invoice page the bill asked for, with its controls and plug-in. */
    private static FormView openPage(FormShowParameter p, AwsInvoiceCloudPagePlugin plugin) {
        // The page model is a new object of the form the bill asked for. htmlap and
        // iframewebsocket are the controls the page plug-in fills with its cloud page content and
        // socket URL.
        FormView page = new FormView(new AbstractFormDataModel(BusinessDataServiceHelper.newDynamicObject(p.getFormId())));
        page.setFormShowParameter(p);
        page.addControl(new Html("htmlap"));
        page.addControl(new IFrame("iframewebsocket"));
        page.addPlugin(plugin);
        // beforeBindData is called directly so both controls are filled from the show parameter
        // before the test reads them.
        plugin.beforeBindData(new EventObject(page));
        return page;
    }

    @Test
    void v1InvoicesSelectedOnTheCloudPageGoBackToTheBill() {
        // In aws mode the helper shows pur_awsinvoice_page and passes userKey and linkKey in its
        // custom params.
        DynamicObject bill = bill(awsOrg("secret"));
        BillPlugin billPlugin = new BillPlugin();
        FormView billView = billView(bill, billPlugin);
        InvoiceCloudHelper.showSelectedInvoicePage(billPlugin, billView.getModel(), "importInvoice", Collections.emptySet());

        FormShowParameter p = billView.getShownForms().get(0);
        assertEquals("pur_awsinvoice_page", p.getFormId());
        FormView page = openPage(p, new AwsInvoiceCloudPagePlugin());
        String userKey = (String) p.getCustomParams().get("userKey");
        assertTrue(page.<Html>getControl("htmlap").getConent().contains(DOMAIN + "/select?") );
        assertTrue(page.<Html>getControl("htmlap").getConent().contains("userKey=" + userKey));
        String socket = page.<IFrame>getControl("iframewebsocket").getSrc();
        assertTrue(socket.startsWith(RequestContext.get().getClientFullContextPath() + "invoicecloud/ws.html?"));
        assertTrue(socket.contains("pageid=" + page.getPageId()));

        // The cloud returns a message for the selection made under linkKey. It reaches the page
        // plug-in as the invoice custom event from iframewebsocket, which closes the page and
        // returns state 0 and "S1,S2" to the bill with action selectInvoice.
        String msg = cloud.selectOnPage((String) p.getCustomParams().get("linkKey"), Arrays.asList("S1", "S2"));
        page.getPlugins().get(0).customEvent(new CustomEventArgs(page, "iframewebsocket", "invoice", msg));
        assertTrue(page.isClosed());
        assertEquals("selectInvoice", billPlugin.closed.getActionId());
        Map<?, ?> back = (Map<?, ?>) billPlugin.closed.getReturnData();
        assertEquals("0", back.get("state"));
        assertEquals("S1,S2", back.get("serialNos"));

        // After switching to xh, the same call shows rim_fpzs_main with the caller's action id and
        // the bill number; a null selection set is passed here.
        mode("xh");
        InvoiceCloudHelper.showSelectedInvoicePage(billPlugin, billView.getModel(), "importInvoice", null);
        FormShowParameter xh = billView.getShownForms().get(1);
        assertEquals("rim_fpzs_main", xh.getFormId());
        assertEquals("importInvoice", xh.getCloseCallBack().getActionId());
        assertEquals(bill.getString("billno"), xh.getCustomParams().get("billNo"));
    }

    @Test
    void v2BillInvoicesShownInBothModes() {
        DynamicObject bill = bill(awsOrg("secret"), "S1");
        BillPlugin billPlugin = new BillPlugin();
        FormView billView = billView(bill, billPlugin);
        // In aws mode the view page URL uses the /view path with the serial as a query parameter.
        // In xh mode rim_view_invoice gets the serial list and the bill id as text.
        InvoiceCloudHelper.showInvoiceList(billPlugin, billView.getModel(), Collections.singleton("S1"), "viewInvoice");
        FormShowParameter p = billView.getShownForms().get(0);
        FormView page = openPage(p, new AwsInvoiceCloudPagePlugin());
        assertTrue(page.<Html>getControl("htmlap").getConent().contains(DOMAIN + "/view?"));
        assertTrue(page.<Html>getControl("htmlap").getConent().contains("serialNo=S1"));

        mode("xh");
        InvoiceCloudHelper.showInvoiceList(billPlugin, billView.getModel(), Collections.singleton("S1"), "viewInvoice");
        FormShowParameter xh = billView.getShownForms().get(1);
        assertEquals("rim_view_invoice", xh.getFormId());
        assertEquals(Collections.singletonList("S1"), xh.getCustomParams().get("serialNos"));
        assertEquals(bill.getPkValue().toString(), xh.getCustomParams().get("billId"));
    }

    @Test
    void v3ConfigurationReadForBothModesAndMissingReportedUnavailable() {
        DynamicObject org = awsOrg("secret");
        InvoiceCloudCfg cfg = KingdeeInvoiceCloudConfig.getConfig((Long) org.getPkValue());
        assertEquals("甲公司（总部）", cfg.getFirmname());
        // The ticket parameter is 10010 for an org with a configuration and 11111 for one without.
        assertEquals("10010", KingdeeInvoiceCloudConfig.getTicketParam((Long) org.getPkValue()));
        assertTrue(InvoiceCloudHelper.hasInvCloudConfig(org));

        DynamicObject bare = save("bos_org", "ffirmname", "丙公司");
        assertEquals("11111", KingdeeInvoiceCloudConfig.getTicketParam((Long) bare.getPkValue()));
        assertFalse(InvoiceCloudHelper.hasInvCloudConfig(bare));
        // With no configuration, invoiceSave returns null rather than a response.
        assertNull(InvoiceCloudHelper.invoiceSave(bill(bare, "S1")));

        // In xh mode the permitted org counts as configured while the bare org still does not, and
        // checking a bare org's bill gives an empty result.
        DynamicObject xh = xhOrg();
        assertTrue(InvoiceCloudHelper.hasInvCloudConfig(xh));
        assertFalse(InvoiceCloudHelper.hasInvCloudConfig(bare));
        assertTrue(InvoiceCloudHelper.check(bill(bare, "S1"), bill(bare, "S1").getDynamicObjectCollection("entryentity")).isEmpty());
    }

    @Test
    void v4RelationSavedOnAuditAndRemovedOnDelete() {
        DynamicObject bill = bill(awsOrg("secret"), "S1", "S2");
        // In aws mode the cloud keeps the relation under pur_invoice_ plus the bill id, with
        // status 1 and the serial numbers in line order.
        String key = "pur_invoice_" + bill.getPkValue();
        assertTrue(InvoiceCloudHelper.invoiceSave(bill).isSuccess());
        assertEquals(Arrays.asList("S1", "S2"), cloud.relation(key).get("serialNos"));
        assertEquals("1", cloud.relation(key).get("status"));
        InvoiceCloudHelper.deleteInvoice(bill);
        assertNull(cloud.relation(key));

        DynamicObject xhBill = bill(xhOrg(), "S1");
        // A line carrying only a serial number is added. The xh relation, kept under the bare bill
        // id, is expected to list S1 alone.
        xhBill.getDynamicObjectCollection("entryentity").addNew().set("invserialnum", "PAPER-1");
        assertEquals("0000", InvoiceCloudHelper.invoiceSave(xhBill).getErrcode());
        assertEquals(Collections.singletonList("S1"), cloud.relation(xhBill.getPkValue().toString()).get("serialNos"));
        InvoiceCloudHelper.deleteInvoice(xhBill);
        assertNull(cloud.relation(xhBill.getPkValue().toString()));
    }

    @Test
    void v5InvoicesCheckedOneByOne() {
        Map<String, Object> voided = invoice("S3", "1003", "50", "5");
        voided.put("voided", true);
        cloud.addInvoice(voided);
        DynamicObject bill = bill(awsOrg("secret"), "S1", "S2");
        List<DynamicObject> rows = bill.getDynamicObjectCollection("entryentity");
        // The second line becomes voided invoice S3, total 55 against amount 50. The check returns
        // one result per row, in row order: S1 passes with the cloud's amounts, and S3 fails with
        // the voided message and its invoice number.
        rows.get(1).set("invserialnum", "S3");
        rows.get(1).set("invno", "1003");
        rows.get(1).set("invamount", new BigDecimal("55"));
        rows.get(1).set("invoiceamount", new BigDecimal("50"));

        List<ValidateInvocieRespParam> result = InvoiceCloudHelper.check(bill, rows);
        assertTrue(result.get(0).isPass());
        assertEquals(0, new BigDecimal("100").compareTo(result.get(0).getInvoiceAmount()));
        assertEquals(0, new BigDecimal("113").compareTo(result.get(0).getTotalAmount()));
        assertEquals("乙公司", result.get(0).getSalerName());
        assertFalse(result.get(1).isPass());
        assertEquals("发票已作废", result.get(1).getMsg());
        assertEquals("1003", result.get(1).getInvoiceNo());
    }

    @Test
    void v6InvoicesSignedAndUnsigned() {
        DynamicObject bill = bill(xhOrg(), "S1");
        List<String> serials = Collections.singletonList("S1");
        // Signing an invoice that is already signed returns false. So sign, sign, unsign gives
        // true, false, true and leaves signed false on the cloud.
        assertTrue(InvoiceCloudHelper.signInvoice(bill, serials));
        assertEquals(Boolean.TRUE, cloud.invoice("S1").get("signed"));
        assertFalse(InvoiceCloudHelper.signInvoice(bill, serials));
        assertTrue(InvoiceCloudHelper.unsignInvoice(bill, serials));
        assertEquals(Boolean.FALSE, cloud.invoice("S1").get("signed"));

        // In aws mode signInvoice returns true without sending anything, so the server's
        // received-call count must not change.
        int calls = cloud.received().size();
        assertTrue(InvoiceCloudHelper.signInvoice(bill(awsOrg("secret"), "S1"), serials));
        assertEquals(calls, cloud.received().size());
    }

    @Test
    void v7InvoiceDetailsQueried() {
        DynamicObject org = awsOrg("secret");
        // aws queries take the org id and a comma-joined serial list. xh queries take a list and
        // leave out unknown serials such as NONE.
        List<InvoiceData> aws = AwsInvoiceCloudServiceHelper.queryCloudInvoice((Long) org.getPkValue(), "S1,S2");
        assertEquals(2, aws.size());
        assertEquals(0, new BigDecimal("226").compareTo(aws.get(1).getTotalAmount()));

        List<InvoiceData> xh = InvoiceCloudServiceHelper.query(Arrays.asList("S2", "NONE"));
        assertEquals(1, xh.size());
        assertEquals("1002", xh.get(0).getInvoiceNo());
        assertEquals("CCS1", InvoiceCloudServiceHelper.queryVerify(Collections.singletonList("S1")).get(0).getCheckCode());
    }

    @Test
    void groupConfigPrefersOwnThenPrivateThenNewest() {
        DynamicObject org = save("bos_org", "ffirmname", "甲公司");
        DynamicObject other = save("bos_org", "ffirmname", "集团");
        // With pattern 2 saved, configurations are looked up in er_bd_kdinvoicecloudcfgct.
        save("pur_updateparamconfig", "paramkey", "invoicecloud.configpattern", "paramvalue", "2");
        String ct = "er_bd_kdinvoicecloudcfgct";
        // Two shared configs (ctrlstrategy 5) are created by another org. The one with the later
        // modifytime is expected for org: 2000 ms against 1000 ms.
        save(ct, "createorg", other, "ctrlstrategy", "5", "enable", true, "client_id", "shared-new", "firmname", "集团",
            "taxregnum", "T1", "modifytime", new Date(2000));
        save(ct, "createorg", other, "ctrlstrategy", "5", "enable", true, "client_id", "shared-old", "firmname", "集团(二)",
            "taxregnum", "T2", "modifytime", new Date(1000));
        assertEquals("shared-new", KingdeeInvoiceCloudConfig.getConfig((Long) org.getPkValue()).getClientId());

        DynamicObject org2 = save("bos_org", "ffirmname", "乙");
        // org2's own config (ctrlstrategy 7) wins despite its older modifytime. Its tax numbers
        // and firm names are expected joined with = across all three, shared ones first, with
        // full-width parentheses.
        save(ct, "createorg", org2, "ctrlstrategy", "7", "enable", true, "client_id", "own", "firmname", "乙",
            "taxregnum", "T3", "modifytime", new Date(0));
        InvoiceCloudCfg cfg = KingdeeInvoiceCloudConfig.getConfig((Long) org2.getPkValue());
        assertEquals("own", cfg.getClientId());
        assertEquals("T1=T2=T3", cfg.getTaxRegnum());
        assertEquals("集团=集团（二）=乙", cfg.getFirmname());
    }

    @Test
    void cloudErrorsReachTheCaller() {
        // bad signature: the token call is refused
        DynamicObject badOrg = awsOrg("not-the-secret");
        DynamicObject badBill = bill(badOrg, "S1");
        KDBizException e = assertThrows(KDBizException.class,
            () -> InvoiceCloudHelper.check(badBill, badBill.getDynamicObjectCollection("entryentity")));
        assertTrue(e.getMessage().startsWith("获取token失败"));
        // The last call the server received is the token API, KD_SRM_AWS_GETTOKEN.
        assertEquals("KD_SRM_AWS_GETTOKEN", cloud.received().get(cloud.received().size() - 1).getString("api"));

        // Xh: a failing check, and an error code on save (the invoice belongs to another bill)
        DynamicObject org = xhOrg();
        // S9 is voided, so its xh check fails with a message starting with the voided text.
        Map<String, Object> voided = invoice("S9", "1009", "10", "1");
        voided.put("voided", true);
        cloud.addInvoice(voided);
        DynamicObject bill = bill(org, "S9");
        ValidateInvocieRespParam check = InvoiceCloudHelper.check(bill, bill.getDynamicObjectCollection("entryentity")).get(0);
        assertFalse(check.isPass());
        assertTrue(check.getMsg().startsWith("发票已作废"));

        // The first bill relates S1 and gets code 0000. A second bill carrying S1 gets code 1005
        // and a description naming that bill's number.
        assertEquals("0000", InvoiceCloudHelper.invoiceSave(bill(org, "S1")).getErrcode());
        DynamicObject second = bill(org, "S1");
        InvoiceCloudResp resp = InvoiceCloudHelper.invoiceSave(second);
        assertEquals("1005", resp.getErrcode());
        assertEquals("开票单" + second.getString("billno") + "审核时保持报销单关系异常。", resp.getDescription());
    }

    @Test
    void closingTheSelectPageAsksFirst() {
        DynamicObject bill = bill(awsOrg("secret"));
        BillPlugin billPlugin = new BillPlugin();
        FormView billView = billView(bill, billPlugin);
        InvoiceCloudHelper.showSelectedInvoicePage(billPlugin, billView.getModel(), "importInvoice", Set.of("S1"));
        FormView page = openPage(billView.getShownForms().get(0), new AwsInvoiceCloudPagePlugin());
        // close on the select page only asks for confirmation. The page closes after the answer
        // Yes, and the bill receives a close event with null return data.
        page.close();
        assertFalse(page.isClosed());
        page.answerConfirm("Yes");
        assertTrue(page.isClosed());
        assertNull(billPlugin.closed.getReturnData());
    }
}
