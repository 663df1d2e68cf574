/*
 * Runs the multi-system joint framework through its public helpers against a buyer ERP server
 * registered in setup, using three channels: eas, xkcloud, and a default "self" channel. Helper
 * methods save the host data the framework reads. This covers channel types with ISC links and
 * data sources, execute schemes with one entry per service config, ERP purchase orders with linked
 * supplier orders, and one execute bill per channel. Tests then start manual scenes or operation
 * events and check the ERP calls received, execute counts, log and fail rows, and queue outcomes.
 * Setup registers the log consumer and switches executemultiparamservice on. Tests that need
 * another state change it themselves.
 */
package kd.scm.common.helper.multisystemjoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.Queues;
import kd.bos.stub.Store;
import kd.bos.stub.erp.BuyerErpServer;
import kd.bos.stub.erpwebapi.ErpWebApiServer;
import kd.scm.common.helper.multisystemjoint.business.MultiChannelDispatchHelper;
import kd.scm.common.helper.multisystemjoint.business.MultiChannelTypeFactoryHelper;
import kd.scm.common.helper.multisystemjoint.business.MultiDataChannelHelper;
import kd.scm.common.helper.multisystemjoint.business.MultiDataExecuteSchemeConfigHelper;
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamServiceProxyHelper;
import kd.scm.common.helper.multisystemjoint.business.ScConsistencyOpRegisterHelper;
import kd.scm.common.helper.multisystemjoint.business.ScDataMultiJointChannelMetaHelper;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.multisystemjoint.jointchannel.ScMultiXkChannelHandleService;
import kd.scm.common.helper.multisystemjoint.mq.MultiSystemJointHandleConsumer;
import kd.scm.common.helper.multisystemjoint.mq.ScDataHandleLogConsumer;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCustomHttpParamArgs;
import kd.scm.common.helper.multisystemjoint.param.api.IMultiParamDefineService;
import kd.scm.common.helper.multisystemjoint.param.engine.MultiCustomHttpPushHandler;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleException;
import kd.scm.common.helper.scdatahandle.channel.XKChannelService;
import kd.scm.common.helper.scdatahandle.log.ScDataHandleLog;
import kd.scm.sccore.business.OrderAvailableStockQtyHelper;
import kd.scm.sccore.multijoint.plugin.OrderAutoConfirmStatusForCosmicStdPlugin;
import kd.scm.sccore.multijoint.plugin.OrderAutoConfirmStatusForEASStdPlugin;
import kd.scm.sccore.multijoint.plugin.OrderAutoConfirmStatusForXkStdPlugin;
import kd.scm.sccore.multijoint.plugin.OrderLogisticsStatusForCosmicStdPlugin;
import kd.scm.sccore.multijoint.plugin.OrderLogisticsStatusForEASStdPlugin;
import kd.scm.sccore.multijoint.plugin.OrderLogisticsStatusForXkStdPlugin;

/** Jobs H1-H9, D8, D9: the multi-system joint framework and its plug-ins, as the host calls them. */
class MultiSystemJointTest {

    /**
     * The ERP server records calls under this prefix joined to a method name, for example FACADE +
     * "syncSrmProgress".
     */
    private static final String FACADE = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:";
    /**
     * Numbers of service definitions set as a scheme's executeservice. PLUGIN schemes take
     * plugin(...) configs; STD_JSON and ISC_JSON schemes take the service JSON written out in h1
     * and h4.
     */
    private static final String PLUGIN = "613CA21E";
    private static final String STD_JSON = "CAB64757";
    private static final String ISC_JSON = "5E88E793";

    /**
     * Set up fresh by clean before each test; erp records the calls a push makes, and the three
     * channels are what schemes and execute bills point at.
     */
    private BuyerErpServer erp;
    private DynamicObject eas;
    private DynamicObject xk;
    private DynamicObject self;

    @BeforeEach
    void clean() {
        // Cleared first and the log consumer registered again, so log messages sent during a test
        // are consumed, as h7 checks with "ack".
        Store.clear();
        Queues.clear();
        Queues.register(ScDataHandleLog.QUEUE, new ScDataHandleLogConsumer());
        erp = BuyerErpServer.register();
        // Only these three connection numbers are added to the ERP server; d8 and d9 group the
        // received calls by them.
        erp.addLink("MJ-EASLINK");
        erp.addLink("MJ-XKDS");
        erp.addLink("MJ-XKLINK");
        eas = channel("mj-eas", "eas", "MJ-EASLINK", "MJ-EASDS", false);
        xk = channel("mj-xk", "xkcloud", "MJ-XKLINK", "MJ-XKDS", false);
        // self is the only channel saved as default, which channel resolution falls back to for
        // bills with no channel.
        self = channel("mj-self", "self", "MJ-SELFLINK", "MJ-SELFDS", true);
        // the XK data source publishes the logistics facade as a metadata schema
        save("isc_metadata_schema", "number", "MJ-SCHEMA", "full_name", FACADE + "syncSrmProgress",
                "group", save("isc_data_source", "number", "MJ-XKDS"));
        // Operation pushes run only while this is "true"; h2 sets it to "false" and gets no
        // results.
        param("executemultiparamservice", "true");
    }

    // ---------------------------------------------------------------- host data

    private static DynamicObject save(String entity, Object... pairs) {
        // pairs alternate field key and value, like the pair helper in the tracking test.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * A key starting with "e." is set on the single materialentry row with "e." removed; other
     * keys go on the bill header. For example "e.poentryid", "8001" sets the row's poentryid.
     */
    private static DynamicObject bill(String entity, String billno, Object... pairs) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billno);
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
        for (int i = 0; i < pairs.length; i += 2) {
            (((String) pairs[i]).startsWith("e.") ? row : bill).set(((String) pairs[i]).replace("e.", ""), pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * The channel type gets the standard factory class for its system type. The channel then
     * points at that type and at a newly saved ISC link and data source. isDefault is stored as
     * "1" or "0".
     */
    private static DynamicObject channel(String number, String systemType, String link, String dataSource, boolean isDefault) {
        DynamicObject type = save("pbd_datachanneltype", "number", number, "jointsystemtype", systemType,
                "jointchannelfactoryclass", MultiChannelTypeFactoryHelper.getStdJointSystemTypeFactoryClass(systemType));
        return save("pbd_scdatachannel", "number", number, "name", number, "enable", "1", "isdefault", isDefault ? "1" : "0",
                "jointchanneltype", type, "isclink", save("isc_database_link", "number", link),
                "iscdatasource", save("isc_data_source", "number", dataSource));
    }

    /**
     * Saves the parameter for the fixed app id and the org of the current request, which is what
     * the framework reads the switch from.
     */
    private static void param(String key, String value) {
        AppParam appParam = new AppParam();
        appParam.setAppId("eae607fb000143ac");
        appParam.setOrgId(kd.bos.context.RequestContext.get().getOrgId());
        SystemParamServiceHelper.saveAppParameter(appParam, key, value);
    }

    /**
     * Builds but does not save the object; it only serves as a reference carrying a number inside
     * a scheme.
     */
    private static DynamicObject basedata(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    /** An execute scheme of a channel: operation (or manual scene when opKey is empty), one entry per service config. */
    private static DynamicObject scheme(DynamicObject channel, String entity, String sceneEntity, String scene, String opKey,
            String failStrategy, String service, String... configs) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("pbd_dataexecutescheme");
        // The number is the scene plus the channel number, for example "logistics-mj-eas".
        scheme.set("number", scene + "-" + channel.getString("number"));
        scheme.set("name", scene);
        scheme.set("entity", basedata("bos_entityobject", "number", entity));
        scheme.set("executescene", save("pbd_executescene", "number", scene, "entity", basedata("bos_entityobject", "number", sceneEntity)));
        scheme.set("executeservice", basedata("pbd_servicedefine", "number", service));
        scheme.set("executechannel", channel);
        scheme.set("operatekey", opKey);
        scheme.set("executeinterface", "mj");
        // An empty opKey makes a manual scheme, started by scene name; otherwise it fires on that
        // operation.
        scheme.set("executetype", opKey.isEmpty() ? "manual" : "operateevent");
        scheme.set("failstrategy", failStrategy);
        scheme.set("enable", "1");
        // Starts at zero; tests expect 1 after one run of the scheme.
        scheme.set("executecount", BigDecimal.ZERO);
        for (String config : configs) {
            scheme.getDynamicObjectCollection("entryentity").addNew().set("executeserviceconfig", config);
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return scheme;
    }

    private static String plugin(Class<?> plugin, String valueOption) {
        // Builds config text by joining strings. For example, OrderLogisticsStatusForEASStdPlugin
        // with "B" gives {"executePlugin":"<class name>","customConfigMap":{"valueoption":"B"}}.
        // valueOption is inserted as is, so it must not contain a quote.
        return "{\"executePlugin\":\"" + plugin.getName() + "\",\"customConfigMap\":{\"valueoption\":\"" + valueOption + "\"}}";
    }

    /** ERP purchase orders 7001-7003; supplier orders linked to their entries 8001-8003 (logistics B, confirm E). */
    private void orders() {
        // For i = 1..3 this gives order 7000+i with entry 8000+i, instock quantity 10i and receive
        // quantity 20i. So entry 8002 has instock 20 and entry 8003 has receive 60, as h1 checks.
        // The supplier order SO-i stores poentryid "800i" and pobillid "700i".
        for (int i = 1; i <= 3; i++) {
            DynamicObject po = BusinessDataServiceHelper.newDynamicObject(BuyerErpServer.PURORDER);
            po.set("id", 7000L + i);
            DynamicObject entry = po.getDynamicObjectCollection("billentry").addNew();
            entry.set("id", 8000L + i);
            entry.set("instockbaseqty", new BigDecimal(10 * i));
            entry.set("receivebaseqty", new BigDecimal(20 * i));
            SaveServiceHelper.save(new DynamicObject[]{po});
            bill("mj_order", "SO-" + i, "logstatus", "B", "cfmstatus", "E", "e.poentryid", "800" + i, "e.pobillid", "700" + i);
        }
    }

    /** Execute bills linked to the supplier orders' entries, one per channel (eas, xk, self). */
    private Long[] executeBills(String entity) {
        // Bill i, counting from 0, links entry 800(i+1) to channel i. So eas gets SO-1 and order
        // 7001, xk gets SO-2 and 7002, and self gets SO-3 and 7003. d8 and d9 rely on this
        // mapping.
        DynamicObject[] channels = {eas, xk, self};
        Long[] ids = new Long[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = (Long) bill(entity, entity + i, "e.poentryid", "800" + (i + 1),
                    "e.jointdatachannelid", channels[i].getString("id")).getPkValue();
        }
        return ids;
    }

    private static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static DynamicObject[] rows(String entity) {
        // An empty filter array, so every saved row of the entity is loaded.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[0]);
    }

    private static String outcome(String queue) {
        List<Queues.Message> messages = Queues.messages(queue);
        // Outcome of the newest message, or null when the queue has no messages; h6 also reads
        // null while a message waits for a consumer.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).outcome;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void h1ManualScenePushReturnsTheErpAnswer() {
        orders();
        // The empty opKey makes this a manual scheme on the self channel; the ${ids} placeholder
        // is typed as a list of longs.
        DynamicObject scheme = scheme(self, "mj_order", "mj_order", "manualqueryorderavailableqty", "", "ignore", STD_JSON,
                "{\"cloudId\":\"scmc\",\"appId\":\"pm\",\"serviceName\":\"PmSupColService\",\"methodName\":\"queryAvailableQty\","
                        + "\"paramEntry\":[{\"paramname\":\"ids\",\"paramtype\":\"listlong\",\"paramvalue\":\"${ids}\"}]}");
        List<DynamicObject> orders = Arrays.asList(rows("mj_order"));

        MultiDataHandleResult result = ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualqueryorderavailableqty",
                orders, "id", "jointdatachannelid", new HashMap<>());

        // read as OrderAvailableStockQtyHelper reads it: {poentryid: {inBaseQtySum, receiveBaseQtySum}}
        Map<String, Map<String, String>> answer = SerializationUtils.fromJsonString(result.getMessage(), Map.class);
        // 20 is the instock quantity of entry 8002 (10 × 2) and 60 the receive quantity of 8003
        // (20 × 3), so the answer is keyed by poentryid.
        assertEquals("20", answer.get("8002").get("inBaseQtySum"));
        assertEquals("60", answer.get("8003").get("receiveBaseQtySum"));
        assertEquals(Boolean.TRUE, result.getSuccess());
        // One manual run raises the scheme's execute count from 0 to 1.
        assertEquals(1, load("pbd_dataexecutescheme", scheme.getPkValue()).getInt("executecount"));
        assertTrue(QueryServiceHelper.queryOne("pbd_scdatahandlelog", "result", new QFilter[0]).getString("result").contains("inBaseQtySum"));

        // U18's optional ERP query reads the same scene into quantities per poentryid
        Map<String, Map<String, BigDecimal>> erpQty = OrderAvailableStockQtyHelper.getErpStockBasicQty(
                "manualqueryorderavailableqty", orders, new HashMap<>());
        // compareTo is used so the check does not depend on the scale of the returned quantity.
        assertEquals(0, new BigDecimal("60").compareTo(erpQty.get("8003").get("receiveBaseQtySum")));
        assertEquals(0, new BigDecimal("10").compareTo(erpQty.get("8001").get("inBaseQtySum")));
    }

    @Test
    void h2OperationPushRunsOnlyWhenSwitchedOnAndConfigured() {
        orders();
        scheme(eas, "mj_salout", "mj_order", "logistics", "audit", "ignore", PLUGIN, plugin(OrderLogisticsStatusForEASStdPlugin.class, "B"));
        Long[] ids = executeBills("mj_salout");

        // No scheme exists for submit, so nothing runs even with the switch on.
        assertTrue(ScMultiDataHandleServiceHelper.executeOperateEventHandle("mj_salout", "submit", "mj", ids).isEmpty());
        param("executemultiparamservice", "false");
        // With the switch off even the configured audit operation returns no result; it is
        // switched back on before the real run.
        assertTrue(ScMultiDataHandleServiceHelper.executeOperateEventHandle("mj_salout", "audit", "mj", ids).isEmpty());
        param("executemultiparamservice", "true");
        List<MultiDataHandleResult> results = ScMultiDataHandleServiceHelper.executeOperateEventHandle("mj_salout", "audit", "mj", ids);

        // only the eas channel has a scheme for the operation
        assertEquals(1, results.size());
        assertEquals(1, erp.received(FACADE + "syncSrmProgress").size());
    }

    @Test
    void h3ChannelRunPushesEachSchemeEntryLogsAndCountsTheScheme() {
        orders();
        // Two service configs in one scheme give two pushes and two log rows in the order listed,
        // but one increment of the execute count.
        DynamicObject scheme = scheme(eas, "mj_salout", "mj_order", "logistics", "audit", "ignore", PLUGIN,
                plugin(OrderLogisticsStatusForEASStdPlugin.class, "B"), plugin(OrderAutoConfirmStatusForEASStdPlugin.class, ""));

        MultiDataHandleResult result = ScMultiDataHandleServiceHelper.executeOperateEventHandle("mj_salout", "audit", "mj",
                executeBills("mj_salout")).get(0);

        assertEquals(Boolean.TRUE, result.getSuccess());
        assertEquals(1, erp.received(FACADE + "syncSrmProgress").size());
        assertEquals(1, erp.received(FACADE + "doOrderConfirm").size());
        assertEquals(1, load("pbd_dataexecutescheme", scheme.getPkValue()).getInt("executecount"));
        DynamicObjectCollection logs = QueryServiceHelper.query("pbd_scdatahandlelog", "params,config", new QFilter[0]);
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).getString("params").contains("syncSrmProgress"));
        assertTrue(logs.get(1).getString("params").contains("doOrderConfirm"));
        assertTrue(logs.get(1).getString("config").contains("mj_salout(mj_salout)audit"));
    }

    @Test
    void h4ArgsFromSchemeJsonKeepFixedValuesAndTypedPlaceholders() {
        DynamicObject scheme = scheme(eas, "mj_order", "mj_order", "manualsync", "", "ignore", ISC_JSON,
                "{\"iscSourceFullName\":\"" + FACADE + "syncSrmStock\",\"paramEntry\":["
                        + "{\"paramname\":\"billtype\",\"paramtype\":\"string\",\"paramvalue\":\"scp_order\"},"
                        + "{\"paramname\":\"ids\",\"paramtype\":\"setlong\",\"paramvalue\":\"${ids}\"}]}");
        // The pool is built from the scheme's info, and the single service in it is used.
        Map<String, IMultiParamDefineService> pool = MultiJointParamServiceProxyHelper.getJointParamServicePool(
                MultiDataExecuteSchemeConfigHelper.getMultiDataExecuteSchemeInfo(Arrays.asList(scheme)));
        IMultiParamDefineService service = pool.values().iterator().next();
        // The service is given the eas channel info before assembling arguments; the other inputs
        // are null here.
        service.initializeOperationResult(MultiDataChannelHelper.getMultiScDataChannelInfo(eas.getString("id")), null, null);

        ScMultiCosmicIscParamArgs args = (ScMultiCosmicIscParamArgs) service.assembleMultiParamArgs(null);

        Map<String, Object> custom = (Map<String, Object>) args.getCustomMap().get("custommap");
        assertEquals("scp_order", custom.get("billtype"));
        // With no bill data the typed ${ids} placeholder becomes an empty set, while the fixed
        // billtype value is kept as written.
        assertTrue(((java.util.Set<?>) custom.get("ids")).isEmpty());
        assertEquals("ISCDataCopyService", args.getStdDelegate().getServiceName());
        // The ISC execute service number is the eas channel's link number.
        assertEquals("MJ-EASLINK", args.getIscExecuteServiceNumber());
        assertEquals(FACADE + "syncSrmStock", args.getIscSourceFullName());
    }

    @Test
    void h5HttpArgsArePostedToTheErpWebApi() {
        // The server is stopped in finally, so a failed assertion does not leave it running.
        ErpWebApiServer k3 = ErpWebApiServer.start();
        try {
            k3.addUser("DC1", "srm", "pwd");
            // The link record points at the started server's host and port, with the data center,
            // user and password added with addUser.
            save("isc_database_link", "number", "MJ-K3", "http_protocal", "http", "server_ip", k3.getHost(),
                    "server_port", String.valueOf(k3.getPort()), "data_center", "DC1", "user", "srm", "newpwd", "pwd");
            ScMultiCustomHttpParamArgs args = new ScMultiCustomHttpParamArgs();
            args.setIscLinkNumber("MJ-K3");
            args.getCustomMap().put("FormId", "PUR_PurchaseOrder");
            args.getCustomMap().put("Model", Map.of("FBillNo", "PO-1", "FLogStatus", "B"));
            MultiDataHandleResult result = new MultiDataHandleResult();

            new MultiCustomHttpPushHandler().executePush(result, args);

            assertEquals(Boolean.TRUE, result.getSuccess());
            assertTrue(result.getMessage().contains("PO-1"), result.getMessage());
            assertEquals("B", k3.getBills("PUR_PurchaseOrder").values().iterator().next().getString("FLogStatus"));

            // The same args and result are reused with a link number that has no saved record: the
            // push throws and marks the result failed.
            args.setIscLinkNumber("MJ-NOLINK");
            assertThrows(ScDataHandleException.class, () -> new MultiCustomHttpPushHandler().executePush(result, args));
            assertEquals(Boolean.FALSE, result.getSuccess());
        } finally {
            k3.stop();
        }
    }

    @Test
    void h6FailedPushWithRetryStrategyIsRetriedFromTheQueue() {
        orders();
        // The retry strategy queues a message for a failed push; compare the ignore strategy at
        // the end of setupErrorsAndIgnoredFailures.
        scheme(eas, "mj_salout", "mj_order", "logistics", "audit", "retry", PLUGIN, plugin(OrderLogisticsStatusForEASStdPlugin.class, "B"));
        erp.reject(FACADE + "syncSrmProgress", "ERP is closing the period");

        MultiDataHandleResult result = ScMultiDataHandleServiceHelper.executeOperateEventHandle("mj_salout", "audit", "mj",
                executeBills("mj_salout")).get(0);

        DynamicObject fail = load("pbd_scdatahandlefail", result.getScDataFailId());
        assertEquals("fail", fail.getString("state"));
        assertTrue(fail.getString("result").contains("closing the period"));
        assertEquals(1, Queues.messages(MultiSystemJointHandleConsumer.QUEUE).size());
        // No consumer is registered for this queue yet, so the queued message has no outcome.
        assertNull(outcome(MultiSystemJointHandleConsumer.QUEUE));

        erp.accept(FACADE + "syncSrmProgress");
        // Accepting the call before registering the consumer lets the queued retry succeed when it
        // is processed.
        Queues.register(MultiSystemJointHandleConsumer.QUEUE, new MultiSystemJointHandleConsumer());

        assertEquals("ack", outcome(MultiSystemJointHandleConsumer.QUEUE));
        assertEquals(1, erp.received(FACADE + "syncSrmProgress").size());
        fail = load("pbd_scdatahandlefail", result.getScDataFailId());
        assertEquals("success", fail.getString("state"));
        // The fail record moves to success, with one retry counted.
        assertEquals(1, fail.getInt("retry"));
    }

    @Test
    void h7LogsAndFailRecordsAreStoredAndAcked() {
        kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo log = new kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo();
        log.setId("MJLOG1");
        log.setLogType("successlog");
        log.setState("success");
        log.setEntityDesc("order(mj_order)");
        log.setOperateDesc("logistics");
        log.setConfig("{\"dataJson\":\"[]\"}");
        log.setResult("success");
        // A success log is stored only as a log row, with no fail record.
        new ScDataHandleLog().info(log);
        assertEquals("ack", outcome(ScDataHandleLog.QUEUE));

        log.setId("MJLOG2");
        log.setLogType("faillog");
        log.setState("fail");
        log.setRetry(0);
        // A fail log also stores a fail record under the log's id, which the log row points to
        // through datahandlefailid.
        new ScDataHandleLog().info(log);

        assertEquals("ack", outcome(ScDataHandleLog.QUEUE));
        assertEquals("fail", load("pbd_scdatahandlefail", "MJLOG2").getString("state"));
        DynamicObjectCollection logs = QueryServiceHelper.query("pbd_scdatahandlelog", "opdesc,config,datahandlefailid", new QFilter[0]);
        assertEquals(2, logs.size());
        // opdesc joins the entity description and the operation description with nothing in
        // between.
        assertEquals("order(mj_order)logistics", logs.get(0).getString("opdesc"));
        assertEquals("{\"dataJson\":\"[]\"}", logs.get(0).getString("config"));
        assertEquals("MJLOG2", logs.get(1).getString("datahandlefailid"));
    }

    @Test
    void h8ChannelMasterDataAndTheSingleChannelOfABatch() {
        // the channel's basedata fields, as the host's metadata declares them (a channel is then set by ids)
        Store.declareBasedata("pbd_scdatachannel", "iscdatasource", "isc_data_source");
        Store.declareBasedata("pbd_scdatachannel", "isclink", "isc_database_link");
        Store.declareBasedata("pbd_scdatachannel", "jointchanneltype", "pbd_datachanneltype");
        DynamicObject link = save("isc_database_link", "number", "MJ-K3LINK");
        DynamicObject source = save("isc_data_source", "number", "MJ-ERPDS", "name", "External ERP", "connection_type", "k3cloud", "dblink", link);

        // From a data source with no channel yet, a channel is created and its id returned. The
        // channel takes its name and link from the data source and gets the XK service and factory
        // classes.
        String channelId = MultiDataChannelHelper.getChannelDataId((Long) source.getPkValue());

        DynamicObject created = load("pbd_scdatachannel", channelId);
        assertEquals("External ERP", created.getString("name"));
        assertEquals(link.getPkValue(), created.getLong("isclink_id"));
        assertEquals(XKChannelService.class.getName(), created.getString("channelclass"));
        assertEquals(ScMultiXkChannelHandleService.class.getName(), created.getString("channelfactoryclass"));
        // found again through its data source, and its type read through the channel
        assertEquals(channelId, MultiDataChannelHelper.getChannelDataId((Long) source.getPkValue()));
        ScDataMultiJointChannelInfo info = MultiDataChannelHelper.getMultiScDataChannelInfo(channelId);
        assertEquals("xkcloud", info.getJointSystemType());
        assertEquals(ScMultiXkChannelHandleService.class.getName(), MultiChannelTypeFactoryHelper.getChannelTypeFactoryClass(info.getChannelTypeNumber()));

        DynamicObject b1 = bill("pur_order", "PO-1", "e.jointdatachannelid", eas.getString("id"));
        // An empty channel id on the row resolves to the "self" system type.
        DynamicObject b2 = bill("pur_order", "PO-2", "e.jointdatachannelid", "");
        assertEquals(eas.getPkValue(), MultiChannelDispatchHelper.getBillSingleJointChannelCache(new DynamicObject[]{b1}).getPkValue());
        assertEquals("self", MultiChannelDispatchHelper.getJointSystemType(new DynamicObject[]{b2}));
        // A batch whose bills resolve to different channels has no single channel and throws.
        assertThrows(KDException.class, () -> MultiChannelDispatchHelper.getBillSingleJointChannelCache(new DynamicObject[]{b1, b2}));
        // b1 refers to the eas channel, so the reference check reports it.
        assertTrue(MultiDataChannelHelper.checkBillReference(eas.getString("id")).length() > 0);
    }

    @Test
    void h9OperationsAreRegisteredForTheConsistencyRuleSet() {
        ScConsistencyOpRegisterHelper.storeOpBizRuleSet("mj_order", Arrays.asList("audit", "unaudit"));
        // Storing again replaces the operations of the entity instead of adding to them, so only
        // submit remains; an empty list then removes every row.
        ScConsistencyOpRegisterHelper.storeOpBizRuleSet("mj_order", Arrays.asList("submit"));
        QFilter filter = new QFilter("entitynumber", "=", "mj_order").and(new QFilter("bizruleset", "=", "scconsistencydatadispose"));

        assertEquals("submit", QueryServiceHelper.queryOne("bos_opbizruleset", "operationkey", new QFilter[]{filter}).getString("operationkey"));
        ScConsistencyOpRegisterHelper.storeOpBizRuleSet("mj_order", Arrays.asList());
        assertTrue(QueryServiceHelper.query("bos_opbizruleset", "operationkey", new QFilter[]{filter}).isEmpty());
    }

    @Test
    void d8LogisticsStatusIsSentToEasXkAndTheSamePlatform() {
        orders();
        scheme(eas, "mj_salout", "mj_order", "logistics", "audit", "ignore", PLUGIN, plugin(OrderLogisticsStatusForEASStdPlugin.class, "B"));
        scheme(xk, "mj_salout", "mj_order", "logistics", "audit", "ignore", PLUGIN, plugin(OrderLogisticsStatusForXkStdPlugin.class, "B"));
        scheme(self, "mj_salout", "mj_order", "logistics", "audit", "ignore", PLUGIN, plugin(OrderLogisticsStatusForCosmicStdPlugin.class, "B"));

        List<MultiDataHandleResult> results = ScMultiDataHandleServiceHelper.executeOperateEventHandle("mj_salout", "audit", "mj",
                executeBills("mj_salout"));

        assertEquals(3, results.size());
        Map<String, String> statusByLink = new HashMap<>();
        for (BuyerErpServer.Call call : erp.calls()) {
            // Each recorded call carries a "data" map holding the action and the sent values keyed
            // by ERP bill id.
            Map<String, Object> sent = (Map<String, Object>) call.data.get("data");
            assertEquals("syncSrmProgress", sent.get("action"));
            statusByLink.put(call.connectNumber, String.valueOf(sent.get("data")));
        }
        // The EAS channel sends over its ISC link with order 7001's status.
        assertEquals("{billid={7001=B}}", statusByLink.get("MJ-EASLINK"));
        // the XK data source publishes the facade as metadata schema: sent over the data source
        assertEquals("{billid={7002=B}}", statusByLink.get("MJ-XKDS"));
        // The self channel writes the status straight onto its ERP order 7003, while 7001 is left
        // empty.
        assertEquals("B", load(BuyerErpServer.PURORDER, 7003L).getString("logstatus"));
        assertEquals("", load(BuyerErpServer.PURORDER, 7001L).getString("logstatus"));
    }

    @Test
    void d9AutoConfirmStatusIsSentToEasXkAndTheSamePlatform() {
        orders();
        scheme(eas, "mj_scporder", "mj_order", "confirm", "confirm", "ignore", PLUGIN, plugin(OrderAutoConfirmStatusForEASStdPlugin.class, ""));
        scheme(xk, "mj_scporder", "mj_order", "confirm", "confirm", "ignore", PLUGIN, plugin(OrderAutoConfirmStatusForXkStdPlugin.class, ""));
        scheme(self, "mj_scporder", "mj_order", "confirm", "confirm", "ignore", PLUGIN, plugin(OrderAutoConfirmStatusForCosmicStdPlugin.class, ""));

        List<MultiDataHandleResult> results = ScMultiDataHandleServiceHelper.executeOperateEventHandle("mj_scporder", "confirm", "mj",
                executeBills("mj_scporder"));

        assertEquals(3, results.size());
        Map<String, String> billnoByLink = new HashMap<>();
        for (BuyerErpServer.Call call : erp.calls()) {
            Map<String, Object> sent = (Map<String, Object>) call.data.get("data");
            assertEquals("confirm", sent.get("action"));
            // Each confirm call sends cmfstatus "3" together with the supplier bill numbers.
            assertEquals("3", ((Map<String, Object>) sent.get("data")).get("cmfstatus"));
            billnoByLink.put(call.connectNumber, String.valueOf(((Map<String, Object>) sent.get("data")).get("billno")));
        }
        assertEquals("[SO-1]", billnoByLink.get("MJ-EASLINK"));
        assertEquals("[SO-2]", billnoByLink.get("MJ-XKLINK"));
        // The self channel sets the confirm status of ERP order 7003 directly to D.
        assertEquals("D", load(BuyerErpServer.PURORDER, 7003L).getString("cfmstatus"));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    void channelResolutionExplicitFormulaDefaultAndNone() {
        DynamicObject a = bill("mj_order", "SO-A", "billtype", "X");
        DynamicObject b = bill("mj_order", "SO-B", "billtype", "Y");
        DynamicObject c = bill("mj_order", "SO-C", "billtype", "Y");
        // Rule: bills of mj_order with billtype X go to the xk channel.
        save("pbd_strategyconfig", "entity", "mj_order", "enable", "1", "filterformula_tag", "billtype = 'X'", "group", xk.getString("id"));
        Map<Long, String> map = new HashMap<>();
        map.put((Long) a.getPkValue(), "");
        map.put((Long) b.getPkValue(), "");
        map.put((Long) c.getPkValue(), eas.getString("id"));

        Map<Long, ScDataMultiJointChannelInfo> channels = MultiDataChannelHelper.getMultiChannelInfoJointChannelData("mj_order", map);

        // a has no explicit channel and matches the rule, so it gets xk. b matches no rule and
        // falls back to the default self channel. c keeps its explicit eas channel even though its
        // billtype is Y.
        assertEquals("mj-xk", channels.get(a.getPkValue()).getChannelNumber());
        assertEquals("mj-self", channels.get(b.getPkValue()).getChannelNumber());
        assertEquals("mj-eas", channels.get(c.getPkValue()).getChannelNumber());
        // a bill matching two rules
        save("pbd_strategyconfig", "entity", "mj_order", "enable", "1", "filterformula_tag", "OR(billtype = 'X', billtype = 'Z')",
                "group", eas.getString("id"));
        assertThrows(KDException.class, () -> MultiDataChannelHelper.getMultiChannelInfoJointChannelData("mj_order", map));
        // no default channel
        self.set("isdefault", "0");
        SaveServiceHelper.save(new DynamicObject[]{self});
        Map<Long, String> none = new HashMap<>();
        none.put((Long) b.getPkValue(), "");
        assertThrows(KDException.class, () -> MultiDataChannelHelper.getMultiChannelInfoJointChannelData("mj_order", none));
    }

    @Test
    void setupErrorsAndIgnoredFailures() {
        orders();
        // a plug-in scheme without its plug-in class fails at initialize
        scheme(eas, "mj_salout", "mj_order", "logistics", "audit", "ignore", PLUGIN, "{\"customConfigMap\":{}}");
        KDException setup = assertThrows(KDException.class,
                () -> ScMultiDataHandleServiceHelper.executeOperateEventHandle("mj_salout", "audit", "mj", executeBills("mj_salout")));
        assertEquals("SC_DATA_ERROR_CODE_001", setup.getErrorCode().getCode());

        // a channel without a type is reported, not an NPE
        DynamicObject untyped = BusinessDataServiceHelper.newDynamicObject("pbd_scdatachannel");
        untyped.set("number", "mj-none");
        // A channel object with no jointchanneltype is rejected with a KDException.
        assertThrows(KDException.class, () -> ScDataMultiJointChannelMetaHelper.convertScDataChannelInfoCache(untyped));

        // a failed push with the ignore strategy leaves a fail record and no retry message
        scheme(eas, "mj_salout", "mj_order", "logistics", "unaudit", "ignore", PLUGIN, plugin(OrderLogisticsStatusForEASStdPlugin.class, "B"));
        erp.reject(FACADE + "syncSrmProgress", "closed");
        MultiDataHandleResult result = ScMultiDataHandleServiceHelper.executeOperateEventHandle("mj_salout", "unaudit", "mj",
                executeBills("mj_salout")).get(0);
        assertEquals("fail", load("pbd_scdatahandlefail", result.getScDataFailId()).getString("state"));
        // With ignore, the failure is recorded but nothing is queued for retry.
        assertTrue(Queues.messages(MultiSystemJointHandleConsumer.QUEUE).isEmpty());
    }
}
