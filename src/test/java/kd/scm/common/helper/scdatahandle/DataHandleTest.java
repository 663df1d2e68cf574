/*
 * Exercises the EIP query and push services and the data-handle channel runs against a portal
 * server, a buyer ERP server and shared Store, Queues and Links state. Helpers first save host
 * bills. Then configure writes a pbd_scdatahandle record, in which each template pairs a service
 * array with its own plug-in entry, and a pbd_scdataconfig record that names the channel and the
 * sender class. run initializes a channel service with a channel info, the handle key and the
 * bills, then calls excute on the same bills. Tests then read what the ERP server received, the
 * log and retry queues, and the stored records. The portal starts once per class and its settings
 * go into system properties, while each test begins with cleared state and a fresh ERP server.
 */
package kd.scm.common.helper.scdatahandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Links;
import kd.bos.stub.Queues;
import kd.bos.stub.Store;
import kd.bos.stub.eip.EipPortalServer;
import kd.bos.stub.erp.BuyerErpServer;
import kd.scm.common.eip.impl.PurOrderConfirmService;
import kd.scm.common.eip.impl.PurOrderService;
import kd.scm.common.eip.impl.PurchasePersonService;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.multisystemjoint.mq.MultiSystemJointHandleConsumer;
import kd.scm.common.helper.multisystemjoint.mq.ScDataHandleLogConsumer;
import kd.scm.common.helper.scdatahandle.args.EASParamArgs;
import kd.scm.common.helper.scdatahandle.args.ScStoreDataHandleMessageInfo;
import kd.scm.common.helper.scdatahandle.args.XkParamArgs;
import kd.scm.common.helper.scdatahandle.channel.CosmicChannelService;
import kd.scm.common.helper.scdatahandle.channel.EASChannelService;
import kd.scm.common.helper.scdatahandle.channel.ScChannelHandleService;
import kd.scm.common.helper.scdatahandle.channel.XKChannelService;
import kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo;
import kd.scm.common.helper.scdatahandle.handleservice.ScCheckAuditWriteBackService;
import kd.scm.common.helper.scdatahandle.args.MajorDataParamArgs;
import kd.scm.common.helper.scdatahandle.args.ScHandleParamProxy;
import kd.scm.common.helper.scdatahandle.handleplugin.ScDataServiceInfo;
import kd.scm.common.helper.scdatahandle.handleservice.ScOrderAutoConfirmStatusService;
import kd.scm.common.helper.scdatahandle.handleservice.ScOrderLogisticsStatusService;
import kd.scm.common.helper.scdatahandle.handleservice.ScSalOutStockLogisticsService;
import kd.scm.common.helper.scdatahandle.handleverify.ScScpOrderUnConfirmVerify;
import kd.scm.common.helper.scdatahandle.handleverify.ScScpSalOutStockAuditVerify;
import kd.scm.common.helper.scdatahandle.log.ScDataHandleLog;
import kd.scm.common.helper.scdatahandle.storedata.CosmicPushDataHandler;
import kd.scm.common.helper.scdatahandle.storedata.IscPushDataHandler;
import kd.scm.sccore.multijoint.verifyplugin.MultiScpOrderUnConfirmScenePlugin;
import kd.scm.sccore.multijoint.verifyplugin.MultiScpSalOutStockAuditScenePlugin;

/** Jobs D1-D7, D10: EIP services and the old data-handle framework, as the host calls them. */
class DataHandleTest {

    /**
     * Facade address used as the EAS args' facade. Joined with ':' and a method name, it is also
     * the key under which the ERP server records or refuses calls, e.g. FACADE +
     * ":doOrderConfirm".
     */
    private static final String FACADE = "facade://com.kd.eas.scm.nsrm.app.BizDealFacade";

    /**
     * Static and shared by every test: started in startPortal and stopped in stopPortal. clean
     * does not reset it, so records and rejections added to it stay for the rest of the class.
     */
    private static EipPortalServer portal;

    /**
     * Replaced in clean before each test, so every test works with its own registration and links.
     */
    private BuyerErpServer erp;

    @BeforeAll
    static void startPortal() {
        portal = EipPortalServer.start();
        portal.addUser("srm", "pwd");
        // The EIP services take their connection from these properties. eipFailuresAreRaised later
        // sets a wrong password here and expects the next query to fail.
        System.setProperty("scm.eip.host", portal.getHost());
        System.setProperty("scm.eip.port", portal.getPort());
        System.setProperty("scm.eip.user", "srm");
        System.setProperty("scm.eip.password", "pwd");
    }

    @AfterAll
    static void stopPortal() {
        portal.stop();
    }

    @BeforeEach
    void clean() {
        // Clears saved entities, queued messages and bill links so no test sees another's data. It
        // then registers a new ERP server with the EAS_LINK link that channel() puts into every
        // channel info.
        Store.clear();
        Queues.clear();
        Links.clear();
        erp = BuyerErpServer.register();
        erp.addLink("EAS_LINK");
    }

    // ---------------------------------------------------------------- host data

    private static DynamicObject bill(String entity, String billno, String status, Object... entryPairs) {
        // Creates a bill of the given entity and saves it. entryPairs are flat key/value pairs
        // written to materialentry rows, so their count must be even.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billno);
        bill.set("billstatus", status);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
        DynamicObject row = null;
        for (int i = 0; i < entryPairs.length; i += 2) {
            // A new row starts at every "id" key, or at the first pair when no row exists yet, and
            // later keys fill the current row. For example
            // "id",15L,"poentryid","75","id",16L,"poentryid","0" gives two rows: 15 with 75 and 16
            // with 0.
            if ("id".equals(entryPairs[i]) || row == null) {
                row = rows.addNew();
            }
            row.set((String) entryPairs[i], entryPairs[i + 1]);
        }
        // Saved before returning so that loads inside the services under test can find the bill.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** A data handle with one service per plug-in entry, and the channel's config with its templates. */
    private static void configure(String handleKey, String failStrategy, String channelId, String sender,
            String[] service, String[]... templates) {
        DynamicObject handle = BusinessDataServiceHelper.newDynamicObject("pbd_scdatahandle");
        handle.set("number", handleKey);
        handle.set("name", handleKey + " handle");
        handle.set("entitykey", "scp_order");
        handle.set("failstrategy", failStrategy);
        DynamicObjectCollection plugins = handle.getDynamicObjectCollection("entryentity");
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("pbd_scdataconfig");
        config.set("scdatachannel", channelId);
        config.set("storeeclass", sender);
        DynamicObjectCollection rows = config.getDynamicObjectCollection("entryentity");
        // Each template adds one plug-in entry to the handle and one row to the config, both
        // carrying the template's first element as serviceid.
        for (String[] template : templates) {
            DynamicObject plugin = plugins.addNew();
            // keys[0] takes the template's service id, and keys[1..6] take service[0..5] in order.
            // service must therefore hold at least six values: plug-in class, entity key, link
            // property, value property, handle property and handle values, as in LOGISTICS and
            // AUTO_CONFIRM.
            String[] keys = {"serviceid", "pluginclass", "entitykey", "linkproperty", "valueproperty", "handleproperty", "handlevalues"};
            plugin.set(keys[0], template[0]);
            for (int i = 1; i < keys.length; i++) {
                plugin.set(keys[i], service[i - 1]);
            }
            DynamicObject row = rows.addNew();
            row.set("scdatahandle", handleKey);
            row.set("serviceid", template[0]);
            // The rest of the template is read as property/value pairs from index 1, and the test
            // i + 1 < length drops an unpaired last element. For the d3d5 template this sets
            // argsclass, facade, method and action on the row.
            for (int i = 1; i + 1 < template.length; i += 2) {
                row.set(template[i], template[i + 1]);
            }
        }
        // Handle and config are saved together in one call.
        SaveServiceHelper.save(new DynamicObject[]{handle, config});
    }

    private static ScDataMultiJointChannelInfo channel(String id, String type) {
        // Every channel info uses link EAS_LINK, matching the link clean() adds to the ERP server.
        // The id and type come from the test, e.g. "801" and "eas".
        ScDataMultiJointChannelInfo info = new ScDataMultiJointChannelInfo();
        info.setChannelId(id);
        info.setIscLinkNumber("EAS_LINK");
        info.setJointSystemType(type);
        return info;
    }

    private static ScDataHandleResult run(ScChannelHandleService service, String channelId, String type, String handleKey,
            DynamicObject... bills) throws Exception {
        // initialize must run first: it receives the channel, the handle key and the bills, and
        // excute is then given the same bills.
        service.initialize(channel(channelId, type), handleKey, bills);
        return service.excute(bills);
    }

    private static List<ScDataHandleLogInfo> logs() {
        List<ScDataHandleLogInfo> logs = new ArrayList<>();
        // Collects the bodies of the log queue's messages in queue order. The list holds every log
        // queued so far in the test, which is why a second run's log is read at index 1.
        Queues.messages(ScDataHandleLog.QUEUE).forEach(m -> logs.add((ScDataHandleLogInfo) m.body));
        return logs;
    }

    /** Supplier orders C (confirmed) with ERP order ids 9001/9002 and entries linked to ERP entries 71/72. */
    private static DynamicObject[] confirmedOrders() {
        // Both orders have status C, the value AUTO_CONFIRM accepts. Each has one row, so bill()
        // yields row ids 11 and 12 with poentryid 71/72 and pobillid 9001/9002.
        return new DynamicObject[]{
                bill("scp_order", "SO-1", "C", "id", 11L, "poentryid", "71", "pobillid", "9001"),
                bill("scp_order", "SO-2", "C", "id", 12L, "poentryid", "72", "pobillid", "9002")};
    }

    /**
     * Service array for configure: plug-in class, entity scp_order, link property
     * materialentry.poentryid, value properties billno,logstatus,materialentry.pobillid, handle
     * property logstatus and handle values D,E.
     */
    private static final String[] LOGISTICS = {ScOrderLogisticsStatusService.class.getName(), "scp_order",
            "materialentry.poentryid", "billno,logstatus,materialentry.pobillid", "logstatus", "D,E"};

    /** Supplier orders with logistics status D and E for ERP orders 9001/9002. */
    private static DynamicObject[] logisticsOrders() {
        // Sets the logistics status on the already saved orders and saves them again, so the
        // stored values are D for 9001 and E for 9002.
        DynamicObject[] orders = confirmedOrders();
        orders[0].set("logstatus", "D");
        orders[1].set("logstatus", "E");
        SaveServiceHelper.save(orders);
        return orders;
    }

    /**
     * Same layout as LOGISTICS, but the handle property is billstatus with the single handle value
     * C. Orders in status A, such as SO-3 and SO-9, are therefore not handled.
     */
    private static final String[] AUTO_CONFIRM = {ScOrderAutoConfirmStatusService.class.getName(), "scp_order",
            "materialentry.poentryid", "billno,cfmstatus,materialentry.pobillid", "billstatus", "C"};

    // ---------------------------------------------------------------- D1, D2: EIP

    @Test
    void d1QueryServicesImportErpData() {
        // One purchase order record with one entry, which the portal returns for
        // NEXT_PurOrder_Query.
        Map<String, Object> order = new HashMap<>();
        order.put("id", 555);
        order.put("billno", "EIP-PO-1");
        order.put("supplier", "S01");
        order.put("materialentry", Arrays.asList(Map.of("material", "M1", "qty", new BigDecimal("3.5"))));
        portal.addRecord("NEXT_PurOrder_Query", order);
        portal.addRecord("NEXT_PurchasePerson_Query", Map.of("number", "P01", "name", "Li"));

        // The first query creates the order. The second, filtered by its billno, finds the same
        // order and counts it as updated. The result text reports added and updated counts per
        // entity.
        assertEquals("pur_order：新增1条，更新0条", new PurOrderService().execute(Map.of("supplier", "S01")));
        assertEquals("pur_order：新增0条，更新1条", new PurOrderService().execute(Map.of("billno", "EIP-PO-1")));
        assertEquals("bd_operator：新增1条，更新0条", new PurchasePersonService().execute(new HashMap<>()));

        // After both queries only one pur_order with billno EIP-PO-1 may exist. Its single entry's
        // quantity is compared with compareTo, so 3.5 matches at any scale.
        DynamicObject[] saved = BusinessDataServiceHelper.load("pur_order", "id", new QFilter[]{new QFilter("billno", "=", "EIP-PO-1")});
        assertEquals(1, saved.length);
        assertEquals(1, saved[0].getDynamicObjectCollection("materialentry").size());
        assertEquals(0, new BigDecimal("3.5").compareTo(saved[0].getDynamicObjectCollection("materialentry").get(0).getBigDecimal("qty")));
        assertEquals("Li", BusinessDataServiceHelper.loadSingle("bd_operator", "id", new QFilter[]{new QFilter("number", "=", "P01")}).getString("name"));
    }

    @Test
    void d2PushServicesSendToTheirInterface() {
        // Push services return the portal's answer text, and the record sent to
        // NEXT_PurOrder_Confirm_Rec is checked by its billno.
        String answer = new PurOrderConfirmService().execute(Map.of("billno", "PO-7", "cfmstatus", "3"));
        assertTrue(answer.contains("\"count\":1"), answer);
        assertEquals("PO-7", portal.received("NEXT_PurOrder_Confirm_Rec").get(0).get("billno"));
    }

    @Test
    void eipFailuresAreRaised() {
        // A rejection on the portal is expected to surface as a KDBizException carrying the
        // portal's message.
        portal.reject("NEXT_PurOrder_Reject_Rec", "order closed");
        KDBizException rejected = assertThrows(KDBizException.class,
                () -> new kd.scm.common.eip.impl.PurOrderRejectService().execute(Map.of("billno", "PO-8")));
        assertTrue(rejected.getMessage().contains("order closed"));

        // The password is restored in finally so that later tests, which share the static portal
        // and the system properties, can still log in.
        System.setProperty("scm.eip.password", "wrong");
        try {
            assertThrows(KDBizException.class, () -> new PurOrderService().execute(new HashMap<>()));
        } finally {
            System.setProperty("scm.eip.password", "pwd");
        }
    }

    // ---------------------------------------------------------------- D3, D5: one channel run

    @Test
    void d3d5AutoConfirmSentToEasAndLogged() throws Exception {
        configure("dh_confirm", "retry", "801", IscPushDataHandler.class.getName(), AUTO_CONFIRM,
                new String[]{"svc_confirm", "argsclass", EASParamArgs.class.getName(), "facade", FACADE, "method", "doOrderConfirm", "action", "confirm"});
        // SO-9 is in status A, outside AUTO_CONFIRM's handle value C. So the billno set sent holds
        // only SO-1 and SO-2, even though SO-9 shares poentryid 71.
        bill("scp_order", "SO-9", "A", "id", 19L, "poentryid", "71");
        DynamicObject[] orders = confirmedOrders();

        ScDataHandleResult result = run(new EASChannelService(), "801", "eas", "dh_confirm", orders);

        // The call recorded under FACADE:doOrderConfirm carries the data map plus autoConfirm and
        // the template's action.
        Map<String, Object> sent = erp.received(FACADE + ":doOrderConfirm").get(0);
        Map<String, Object> data = (Map<String, Object>) sent.get("data");
        assertEquals(new HashSet<>(Arrays.asList("SO-1", "SO-2")), data.get("billno"));
        assertEquals("3", data.get("cmfstatus"));
        assertEquals(1, sent.get("autoConfirm"));
        assertEquals("confirm", sent.get("action"));
        assertEquals(Boolean.TRUE, result.getSuccess());
        // The success log is the first message on the log queue, and its id is the one the result
        // returns as scDataLogId.
        ScDataHandleLogInfo log = logs().get(0);
        assertEquals("successlog", log.getLogType());
        assertEquals(log.getId(), result.getScDataLogId());
        assertEquals("scp", log.getLogAppId());
        assertTrue(log.getParams().contains("doOrderConfirm"));
        assertTrue(log.getResult().contains("\"count\":1"));
    }

    @Test
    void d5AutoConfirmSameOrderIdsToPurchaseApp() throws Exception {
        configure("dh_confirm_self", "ignore", "802", CosmicPushDataHandler.class.getName(), AUTO_CONFIRM,
                new String[]{"svc_confirm", "argsclass", kd.scm.common.helper.scdatahandle.args.CosmicParamArgs.class.getName(),
                        "cloudid", "scmc", "appid", "pm", "servicename", "PmSupColService", "methodname", "upOrderConfirmStatus"});
        // ERP purchase orders 9001 and 9002 start at cfmstatus A, and the cosmic channel run is
        // expected to set both to D.
        for (long id : new long[]{9001L, 9002L}) {
            DynamicObject po = BusinessDataServiceHelper.newDynamicObject(BuyerErpServer.PURORDER);
            po.set("id", id);
            po.set("cfmstatus", "A");
            SaveServiceHelper.save(new DynamicObject[]{po});
        }

        run(new CosmicChannelService(), "802", "self", "dh_confirm_self", confirmedOrders());

        assertEquals("D", Store.get(BuyerErpServer.PURORDER, 9001L).getString("cfmstatus"));
        assertEquals("D", Store.get(BuyerErpServer.PURORDER, 9002L).getString("cfmstatus"));
    }

    @Test
    void failedSendIsLoggedAndQueuedForRetry() throws Exception {
        configure("dh_fail", "retry", "803", IscPushDataHandler.class.getName(), AUTO_CONFIRM,
                new String[]{"svc_confirm", "argsclass", EASParamArgs.class.getName(), "facade", FACADE, "method", "doOrderConfirm", "action", "confirm"});
        // Every call to doOrderConfirm is refused in this test, so the send fails under the retry
        // strategy.
        erp.reject(FACADE + ":doOrderConfirm", "EAS is closing the period");

        DynamicObject[] orders = confirmedOrders();
        ScDataHandleResult result = run(new EASChannelService(), "803", "eas", "dh_fail", orders);

        ScDataHandleLogInfo log = logs().get(0);
        assertEquals("faillog", log.getLogType());
        assertEquals("fail", log.getState());
        assertEquals(0, log.getRetry());
        assertTrue(log.getResult().contains("EAS is closing the period"));
        assertEquals(log.getId(), result.getScDataFailId());
        assertEquals(Boolean.FALSE, result.getSuccess());
        // With failstrategy retry, one message goes to the task queue. It keeps the fail log's id
        // and the EASParamArgs built for the send, so a retry can resend those args.
        List<Queues.Message> retries = Queues.messages(ScDataHandleTaskHelper.QUEUE);
        assertEquals(1, retries.size());
        ScStoreDataHandleMessageInfo retry = (ScStoreDataHandleMessageInfo) retries.get(0).body;
        assertEquals(log.getId(), retry.getScDataHandleFailId());
        assertEquals("doOrderConfirm", ((EASParamArgs) retry.getScDataHandleArgs()).getMethod());
        // The refused call is not among the ERP server's received calls.
        assertTrue(erp.received(FACADE + ":doOrderConfirm").isEmpty());

        // an error outside the send (a data handle that is not defined) is logged as a failure too
        assertThrows(KDException.class, () -> run(new EASChannelService(), "803", "eas", "dh_undefined", orders));
        ScDataHandleLogInfo unexpected = logs().get(1);
        assertEquals("faillog", unexpected.getLogType());
        assertEquals("fail", unexpected.getState());
    }

    @Test
    void d3RetryResendsTheKeptArgsAndLogsAgainstTheFailRecord() throws Exception {
        // The log consumer is registered first so the failure log is consumed into a
        // pbd_scdatahandlefail record, which is loaded below by the result's fail id.
        Queues.register(ScDataHandleLog.QUEUE, new ScDataHandleLogConsumer());
        String inStockId = bill("pur_instock", "IN-1", "C", "id", 501L, "srcbilltype", "pur_order", "srcbillid", "7001", "srcentryid", "8001").getString("id");
        DynamicObject checked = bill("pur_check", "CK-1", "C", "id", 601L, "srcbilltype", "pur_instock", "srcbillid", inStockId, "srcentryid", "501");
        configure("dh_check_retry", "retry", "809", IscPushDataHandler.class.getName(),
                new String[]{ScCheckAuditWriteBackService.class.getName(), "pur_instock", "", "", "", ""},
                new String[]{"svc_check", "argsclass", XkParamArgs.class.getName(), "method", "BatchSave", "action", "reconciliation"});
        // BatchSave is refused on the first run and accepted afterwards.
        erp.reject("BatchSave", "XK is closing the period");

        ScDataHandleResult result = run(new XKChannelService(), "809", "xkcloud", "dh_check_retry", checked);
        // The endpoint is reopened before the retry consumer is registered. The assertions then
        // expect three things: the queued message acknowledged, a resend carrying the kept action,
        // and the fail record at state success with retry count 1.
        erp.accept("BatchSave");
        Queues.register(ScDataHandleTaskHelper.QUEUE, new MultiSystemJointHandleConsumer());

        assertEquals("ack", Queues.messages(ScDataHandleTaskHelper.QUEUE).get(0).outcome);
        assertEquals("reconciliation", erp.received("BatchSave").get(0).get("action"));
        DynamicObject fail = BusinessDataServiceHelper.loadSingle(result.getScDataFailId(), "pbd_scdatahandlefail");
        assertEquals("success", fail.getString("state"));
        assertEquals(1, fail.getInt("retry"));
    }

    @Test
    void nothingToSendIsLoggedAsEmptyAndUnknownHandleFails() throws Exception {
        configure("dh_empty", "retry", "804", IscPushDataHandler.class.getName(), AUTO_CONFIRM,
                new String[]{"svc_confirm", "argsclass", EASParamArgs.class.getName(), "facade", FACADE, "method", "doOrderConfirm"});
        // SO-3 is in status A, which AUTO_CONFIRM's handle value C excludes, so there is nothing
        // to send. The log's params read empty ParamArgs and the ERP server sees no calls.
        DynamicObject draft = bill("scp_order", "SO-3", "A", "id", 13L, "poentryid", "73");

        run(new EASChannelService(), "804", "eas", "dh_empty", draft);

        assertEquals("empty ParamArgs", logs().get(0).getParams());
        assertTrue(erp.calls().isEmpty());
        // dh_none was never configured, and the run raises a KDException with error code
        // SC_DATA_ERROR_CODE_001.
        KDException e = assertThrows(KDException.class, () -> run(new EASChannelService(), "804", "eas", "dh_none", draft));
        assertEquals("SC_DATA_ERROR_CODE_001", e.getErrorCode().getCode());
    }

    @Test
    void d4LogisticsStatusSentToEas() throws Exception {
        configure("dh_logistics", "ignore", "807", IscPushDataHandler.class.getName(), LOGISTICS,
                new String[]{"svc_log", "argsclass", EASParamArgs.class.getName(), "facade", FACADE, "method", "syncSrmProgress", "action", "syncSrmProgress"});

        run(new EASChannelService(), "807", "eas", "dh_logistics", logisticsOrders());

        // The data maps each ERP order id taken from materialentry.pobillid to its logstatus: 9001
        // to D and 9002 to E.
        Map<String, Object> sent = erp.received(FACADE + ":syncSrmProgress").get(0);
        assertEquals("scp_order", sent.get("billtype"));
        assertEquals(Map.of("billid", Map.of("9001", "D", "9002", "E")), sent.get("data"));
    }

    @Test
    void sameStatusOrdersSentTogetherAndEachRequestKeepsItsBills() throws Exception {
        configure("dh_logistics_self", "ignore", "808", CosmicPushDataHandler.class.getName(), LOGISTICS,
                new String[]{"svc_log", "argsclass", kd.scm.common.helper.scdatahandle.args.CosmicParamArgs.class.getName(),
                        "cloudid", "scmc", "appid", "pm", "servicename", "PmSupColService", "methodname", "upLogisticsStatus"});
        // ERP purchase orders 9001 and 9002 exist without a logistics status, so the run's writes
        // can be read back.
        for (long id : new long[]{9001L, 9002L}) {
            DynamicObject po = BusinessDataServiceHelper.newDynamicObject(BuyerErpServer.PURORDER);
            po.set("id", id);
            SaveServiceHelper.save(new DynamicObject[]{po});
        }

        run(new CosmicChannelService(), "808", "self", "dh_logistics_self", logisticsOrders());

        assertEquals("D", Store.get(BuyerErpServer.PURORDER, 9001L).getString("logstatus"));
        assertEquals("E", Store.get(BuyerErpServer.PURORDER, 9002L).getString("logstatus"));
        // Two log messages are expected from this run. The second log's config text names the
        // svc_log service with entity scp_order.
        List<ScDataHandleLogInfo> logs = logs();
        assertEquals(2, logs.size());
        assertTrue(logs.get(1).getConfig().contains("svc_log=scp_order"), logs.get(1).getConfig());
    }

    @Test
    void d7RelatedDeliveryNotesStatusRecomputed() {
        // the order's second row has no order line (id 0), and neither has the unrelated note SAL-9
        DynamicObject order = bill("scp_order", "SO-5", "C", "id", 15L, "poentryid", "75", "id", 16L, "poentryid", "0");
        // SAL-9 shares poentryid 0 with the order's second row, yet it is expected to stay out of
        // the result.
        bill("scp_saloutstock", "SAL-9", "C", "id", 159L, "poentryid", "0", "qty", new BigDecimal("10"),
                "sumreceiptqty", new BigDecimal("10"), "suminstockqty", new BigDecimal("10"));
        // SAL-1 has all 10 received and stocked in. SAL-2 has 4 of 10 received and none stocked
        // in. The expected statuses are G and D respectively.
        bill("scp_saloutstock", "SAL-1", "C", "id", 151L, "poentryid", "75", "qty", new BigDecimal("10"),
                "sumreceiptqty", new BigDecimal("10"), "suminstockqty", new BigDecimal("10"));
        bill("scp_saloutstock", "SAL-2", "C", "id", 152L, "poentryid", "75", "qty", new BigDecimal("10"),
                "sumreceiptqty", new BigDecimal("4"), "suminstockqty", BigDecimal.ZERO);
        // The plug-in reads the order through a ScHandleParamProxy around MajorDataParamArgs.
        // setContext gets null for the other arguments and a service info for scp_saloutstock,
        // linked by materialentry.poentryid, with an empty handle value set.
        MajorDataParamArgs major = new MajorDataParamArgs();
        major.setDynamicObjects(new DynamicObject[]{order});
        ScSalOutStockLogisticsService plugin = new ScSalOutStockLogisticsService();
        plugin.setContext(null, null, new ScDataServiceInfo("svc_sal", "scp_saloutstock", "materialentry.poentryid",
                "billno,logstatus,materialentry.qty", "logstatus", new HashSet<>()), null, new ScHandleParamProxy(major));

        Map<String, String> status = new HashMap<>();
        // assembleRefHandleArgs returns the related delivery notes with their logstatus
        // recomputed; they are collected by billno for comparison.
        for (DynamicObject salout : plugin.assembleRefHandleArgs()) {
            status.put(salout.getString("billno"), salout.getString("logstatus"));
        }
        assertEquals(Map.of("SAL-1", "G", "SAL-2", "D"), status);
    }

    @Test
    void d7RecomputedDeliveryNoteStatusIsStoredByTheChannelRun() throws Exception {
        // The handle values here are empty, and the config template only names the args class.
        configure("dh_sal", "ignore", "810", IscPushDataHandler.class.getName(),
                new String[]{ScSalOutStockLogisticsService.class.getName(), "scp_saloutstock", "materialentry.poentryid",
                        "billno,logstatus,materialentry.qty", "logstatus", ""},
                new String[]{"svc_sal", "argsclass", EASParamArgs.class.getName()});
        bill("scp_saloutstock", "SAL-1", "C", "id", 151L, "poentryid", "75", "qty", new BigDecimal("10"),
                "sumreceiptqty", new BigDecimal("10"), "suminstockqty", new BigDecimal("10"));
        bill("scp_saloutstock", "SAL-2", "C", "id", 152L, "poentryid", "75", "qty", new BigDecimal("10"),
                "sumreceiptqty", new BigDecimal("4"), "suminstockqty", BigDecimal.ZERO);

        // After the run, every stored scp_saloutstock is loaded with an empty filter. Only SAL-1
        // and SAL-2 exist in this test, so the stored statuses must equal the recomputed ones.
        run(new EASChannelService(), "810", "eas", "dh_sal", bill("scp_order", "SO-5", "C", "id", 15L, "poentryid", "75"));

        Map<String, String> stored = new HashMap<>();
        for (DynamicObject salout : BusinessDataServiceHelper.load("scp_saloutstock", "billno,logstatus", new QFilter[0])) {
            stored.put(salout.getString("billno"), salout.getString("logstatus"));
        }
        assertEquals(Map.of("SAL-1", "G", "SAL-2", "D"), stored);
    }

    // ---------------------------------------------------------------- D6: check flag to the XK source bills

    @Test
    void d6CheckFlagOfEachCheckBillWrittenToItsSourceEntries() throws Exception {
        String inStockId = bill("pur_instock", "IN-1", "C", "id", 501L, "srcbilltype", "pur_order", "srcbillid", "7001",
                "srcentryid", "8001", "id", 502L, "srcbilltype", "pur_order", "srcbillid", "7001", "srcentryid", "8002").getString("id");
        DynamicObject checked = bill("pur_check", "CK-1", "C", "id", 601L, "srcbilltype", "pur_instock", "srcbillid", inStockId, "srcentryid", "501");
        DynamicObject open = bill("pur_check", "CK-2", "A", "id", 602L, "srcbilltype", "pur_instock", "srcbillid", inStockId, "srcentryid", "502");
        configure("dh_check", "ignore", "806", IscPushDataHandler.class.getName(),
                new String[]{ScCheckAuditWriteBackService.class.getName(), "pur_instock", "", "", "", ""},
                new String[]{"svc_check", "argsclass", XkParamArgs.class.getName(), "method", "BatchSave", "action", "reconciliation"});

        run(new XKChannelService(), "806", "xkcloud", "dh_check", checked, open);

        // The sent data is keyed by source bill id 7001, and its entries by source entry id. Each
        // check bill's flag therefore lands on the entry its in-stock line came from: Y with CK-1
        // for 8001, and N with an empty bill number for 8002.
        Map<String, Object> sent = erp.received("BatchSave").get(0);
        assertEquals("reconciliation", sent.get("action"));
        Map<String, Object> inStock = (Map<String, Object>) ((Map<String, Object>) sent.get("data")).get("7001");
        assertEquals("STK_InStock", inStock.get("XK_billType"));
        Map<String, Map<String, String>> entries = (Map<String, Map<String, String>>) inStock.get("entry");
        assertEquals(Map.of("F_CQ_IsReconciliation", "Y", "F_CQ_ReconciliationBillNo", "CK-1"), entries.get("8001"));
        assertEquals(Map.of("F_CQ_IsReconciliation", "N", "F_CQ_ReconciliationBillNo", ""), entries.get("8002"));
    }

    // ---------------------------------------------------------------- D10: verify services

    @Test
    void d10LinkedTradeBillsFoundBeforeUnconfirmAndAudit() {
        Links.add(new Links.Link("scp_order", 11L, 111L, "pur_trade", 21L, 211L));
        Links.add(new Links.Link("scp_order", 11L, 112L, "pur_trade", 22L, 221L));
        Links.add(new Links.Link("pur_trade", 23L, 231L, "scp_saloutstock", 31L, 311L));

        // Order 12 has no target, so it is absent from the returned map. The audit check walks
        // links backward, from note 31 to its source 23.
        Map<Long, Set<Long>> targets = new ScScpOrderUnConfirmVerify().execute("scp_order", new HashSet<>(Arrays.asList(11L, 12L)));
        assertEquals(Map.of(11L, Set.of(21L, 22L)), targets);
        Map<Long, Set<Long>> sources = new ScScpSalOutStockAuditVerify().execute("scp_saloutstock", Set.of(31L));
        assertEquals(Map.of(31L, Set.of(23L)), sources);
        // The scene plug-ins are expected to return the same maps as the verify services for the
        // same input.
        assertEquals(targets, new MultiScpOrderUnConfirmScenePlugin().execute("scp_order", Set.of(11L, 12L)));
        assertEquals(sources, new MultiScpSalOutStockAuditScenePlugin().execute("scp_saloutstock", Set.of(31L)));
        // excute is a second entry point on the audit verify service, and only a non-null entry
        // for 31 is checked.
        assertNotNull(new ScScpSalOutStockAuditVerify().excute("scp_saloutstock", Set.of(31L)).get(31L));
    }
}
