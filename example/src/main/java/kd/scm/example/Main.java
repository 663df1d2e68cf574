/*
 * Runs a fixed series of demonstrations and prints what each one produces. The series covers
 * report reduce functions over in-memory DataSets, supplier life-cycle lookups, a validator on
 * submit, recalculation and export of an order entry, invoice selection from the invoice cloud,
 * data-handle and multi-joint pushes to a registered ERP server, and a search index on a node
 * started in this JVM. The static helpers save and entry build DynamicObjects from name/value
 * pairs and persist them with SaveServiceHelper. Later steps read those saved rows back through
 * the service helpers, so each section saves its data before it calls the code it shows.
 * Registrations through Registry, Queues and Links are static calls, and they are made before the
 * operations that depend on them.
 */
package kd.scm.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.fulltext.server.LocalEsNode;
import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsDataType;
import kd.scm.common.es.storage.EsPropertyValue;
import kd.scm.common.es.storage.EsStorage;
import kd.scm.common.es.storage.EsStorageFactory;
import kd.scm.common.es.storage.EsSuggestParam;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.invcloud.InvoiceCloudServer;
import kd.scm.common.invcloud.AwsInvoiceCloudPagePlugin;
import kd.scm.common.invcloud.InvoiceCloudHelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Links;
import kd.bos.stub.Queues;
import kd.bos.stub.Registry;
import kd.bos.stub.Store;
import kd.bos.stub.erp.BuyerErpServer;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.helper.multisystemjoint.business.MultiChannelTypeFactoryHelper;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.multisystemjoint.mq.MultiSystemJointHandleConsumer;
import kd.scm.common.helper.multisystemjoint.mq.ScDataHandleLogConsumer;
import kd.scm.common.helper.scdatahandle.ScDataHandleTaskHelper;
import kd.scm.common.helper.scdatahandle.args.EASParamArgs;
import kd.scm.common.helper.scdatahandle.channel.EASChannelService;
import kd.scm.common.helper.scdatahandle.handleservice.ScOrderLogisticsStatusService;
import kd.scm.common.helper.scdatahandle.handleverify.ScScpOrderUnConfirmVerify;
import kd.scm.common.helper.scdatahandle.log.ScDataHandleLog;
import kd.scm.common.helper.scdatahandle.storedata.IscPushDataHandler;
import kd.scm.sccore.multijoint.plugin.OrderLogisticsStatusForCosmicStdPlugin;
import kd.scm.sccore.multijoint.plugin.OrderLogisticsStatusForEASStdPlugin;
import kd.scm.common.algox.OrderCheckQtyMapFunc;
import kd.scm.common.algox.SupplierDeliverQtyMapFunc;
import kd.scm.common.algox.SupplierDeliverRateMapFunc;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.datahandle.AbstractBillImportEdit;
import kd.scm.common.util.caldynamic.AbstractCalDynamic;
import kd.scm.common.util.SupplierLifeCycleManagerUtil;
import kd.scm.common.validator.SupplierCheckAuditOrgIsQuitOrgValidator;

/**
 * The host's part, for a run: seeds a few bills into the stand-in store, registers the project's plug-ins as the
 * host's metadata would, runs jobs from their starts and prints what they produced.
 */
public class Main {

    /**
     * The sections run in the order below and each prints its own result; the checked exception
     * declared here comes from dataHandle.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("== U19 report reduce functions");
        System.out.println(orderCheckQty());
        System.out.println(supplierDeliverQty());
        System.out.println(supplierDeliverRate());
        System.out.println("== C16 supplier life cycle");
        // Saves the enable flag and the three supplier rows first, so the two life-cycle calls
        // that follow have data to read.
        seedSuppliers();
        System.out.println("enabled: " + SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager());
        // Uses the same credit code as the seeded adm_supplier rows, so the lookup runs over the
        // rows saved for orgs 11, 12 and 13.
        System.out.println("quit orgs of 91110000X: "
                + SupplierLifeCycleManagerUtil.getQuitOrInvalidOrgSet("Acme", "91110000X"));
        System.out.println("== C17 approval-org validator on srm_supplierreg submit");
        // Registers the validator before the loop, so it is already attached when executeOperate
        // runs the submit.
        registerPlugins();
        // Org 11 was seeded with quit status and org 12 with normal status, so the two submits put
        // those two cases side by side.
        for (long org : new long[] {11L, 12L}) {
            OperationResult result = OperationServiceHelper.executeOperate("submit", "srm_supplierreg",
                    new Object[] {supplierReg("Acme", "91110000X", org)}, null);
            // On failure only the first error or validate message is printed; get(0) expects at
            // least one message whenever isSuccess is false.
            System.out.println("org " + org + ": success=" + result.isSuccess() + " " + (result.isSuccess() ? ""
                    : result.getAllErrorOrValidateInfo().get(0).getMessage()));
        }
        System.out.println("== C14 a bill recalculated after a quantity change, C11 its entry exported");
        // This bill is built in memory and never saved; the calculation and the export below work
        // on the object itself.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_order");
        bill.set("taxtype", "1");
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("seq", 1);
        // The input line has quantity 2, tax-inclusive price 113 and tax rate 13; amount, tax and
        // the head total are left for the calculator to fill.
        row.set("qty", new BigDecimal("2"));
        row.set("taxprice", new BigDecimal("113"));
        row.set("taxrate", new BigDecimal("13"));
        // The anonymous subclass has an empty body, so the base class's calculation runs
        // unchanged.
        AbstractCalDynamic cal = new AbstractCalDynamic() { };
        // Recalculates row index 0 first and then calSum, so the head total is summed from the
        // recalculated row values.
        cal.calByEntryQtyChange(bill, "entryentity", 0);
        cal.calSum(bill, "entryentity");
        System.out.println("amount " + row.get("amount") + ", tax " + row.get("tax") + ", total " + bill.get("sumtaxamount"));
        FormView view = new FormView(new AbstractFormDataModel(bill));
        // The toolbar is added under the key that the itemClick call below fetches back; without
        // it getControl would find nothing to cast and click.
        view.addControl(new Toolbar("advcontoolbarap"));
        view.addControl(new EntryGrid("entryentity"));
        // An empty subclass, so the base import/export plug-in handles the toolbar click as it is.
        view.addPlugin(new AbstractBillImportEdit() { });
        ((Toolbar) view.getControl("advcontoolbarap")).itemClick("exportdata", "exportdata");
        // getDownloads lists whatever the export handed to the view for download.
        System.out.println("exported: " + view.getDownloads());
        System.out.println("== V1, V4, V5 invoices selected from the invoice cloud into a bill, saved, checked");
        invoiceCloud();
        System.out.println("== D4 order logistics status sent to EAS (old data-handle framework), D10 un-confirm checked");
        dataHandle();
        System.out.println("== H1 manual scene answered by the ERP, D8 logistics status pushed on a delivery note's audit");
        multiJoint();
        System.out.println("== C1-C6 search storage on an Elasticsearch node started in this JVM");
        // The node must be running before the factory hands out a storage that talks to it.
        LocalEsNode.start();
        EsStorage es = EsStorageFactory.getStorage("scm");
        // Maps code as keyword and title as completion; the suggest call below queries the
        // completion field.
        es.createIndex("scm_demo", "t_data", Map.of("properties", Map.of("code", Map.of("type", "keyword"),
                "title", Map.of("type", "completion"))));
        // Saves one value with code PO-1 and the completion title apple.
        es.batchSave("scm_demo", "t_data", new EsBatchValue(1, new EsPropertyValue[] {
            new EsPropertyValue("code", EsDataType.KEYWORD, "PO-1"), new EsPropertyValue("title", EsDataType.COMPLETION, "apple")}));
        // Refreshes the index before querying, so the document just saved is visible to the
        // search.
        es.refreshDataBase("scm_demo");
        // Queries with no filters and no sort from offset 0, size 10, then asks for completions of
        // the prefix app, which matches the saved title apple.
        System.out.println(es.query("scm_demo", "t_data", null, null, null, 0, 10).getResultData() + " suggest app: "
                + es.suggest("scm_demo", "t_data", new EsSuggestParam("title", "app")));
    }

    /** A data handle sends the logistics status of confirmed orders to the buyer's EAS; an order with trade bills can't be un-confirmed. */
    public static void dataHandle() throws Exception {
        // Passed to the config entry as its facade, together with the method and action
        // syncSrmProgress.
        String facade = "facade://com.kd.eas.scm.nsrm.app.BizDealFacade";
        // The registered server records each request it receives; calls() is read back after the
        // push.
        BuyerErpServer erp = BuyerErpServer.register();
        // The handle dh_logistics on scp_order joins orders through materialentry.poentryid, and
        // its service svc_log acts on logstatus values D and E; the two orders saved below carry
        // exactly those two values.
        entry(save("pbd_scdatahandle", "number", "dh_logistics", "entitykey", "scp_order", "failstrategy", "ignore"),
                "entryentity", "serviceid", "svc_log", "pluginclass", ScOrderLogisticsStatusService.class.getName(),
                "entitykey", "scp_order", "linkproperty", "materialentry.poentryid",
                "valueproperty", "billno,logstatus,materialentry.pobillid", "handleproperty", "logstatus", "handlevalues", "D,E");
        // The config for channel 807 points at the same handle number and service id, and this is
        // how the args class, the facade and the method are tied to svc_log.
        entry(save("pbd_scdataconfig", "scdatachannel", "807", "storeeclass", IscPushDataHandler.class.getName()),
                "entryentity", "scdatahandle", "dh_logistics", "serviceid", "svc_log", "argsclass", EASParamArgs.class.getName(),
                "facade", facade, "method", "syncSrmProgress", "action", "syncSrmProgress");
        // Both orders have billstatus C; SO-1 has entry 71 of bill 9001 and SO-2 has entry 72 of
        // bill 9002.
        DynamicObject[] orders = {
                entry(save("scp_order", "billno", "SO-1", "billstatus", "C", "logstatus", "D"), "materialentry", "poentryid", "71", "pobillid", "9001"),
                entry(save("scp_order", "billno", "SO-2", "billstatus", "C", "logstatus", "E"), "materialentry", "poentryid", "72", "pobillid", "9002")};
        // Channel id 807 matches the scdatachannel of the config saved above.
        ScDataMultiJointChannelInfo channel = new ScDataMultiJointChannelInfo();
        channel.setChannelId("807");
        channel.setIscLinkNumber("EAS_LINK");
        channel.setJointSystemType("eas");
        EASChannelService service = new EASChannelService();
        // initialize must run before excute so that the service knows its channel, handle and
        // bills.
        service.initialize(channel, "dh_logistics", orders);
        // get(0) expects the server to have recorded at least one call.
        System.out.println("success=" + service.excute(orders).getSuccess() + ", EAS received: " + erp.calls().get(0).target
                + " " + erp.calls().get(0).data);
        // The primary key and the entry id only exist after the save, so they are read from the
        // saved order.
        long order = (Long) orders[0].getPkValue();
        long orderEntry = orders[0].getDynamicObjectCollection("materialentry").get(0).getLong("id");
        // Links entry orderEntry of SO-1 to two trade bills: 21 with entry 211 and 22 with entry
        // 221.
        Links.add(new Links.Link("scp_order", order, orderEntry, "pur_trade", 21L, 211L));
        Links.add(new Links.Link("scp_order", order, orderEntry, "pur_trade", 22L, 221L));
        // The result maps each order id to the trade bill ids found for it; no entry for the order
        // comes back as null.
        Set<Long> trades = new ScScpOrderUnConfirmVerify().execute("scp_order", Collections.singleton(order)).get(order);
        System.out.println(trades == null ? "SO-1 may be un-confirmed" : "SO-1 can't be un-confirmed: trade bills " + trades + " were made from it");
    }

    /** Channels eas and self (the default); H1 asks the ERP for the orders' available quantities, D8 pushes logistics on audit. */
    public static void multiJoint() {
        // Consumers are registered before any handle runs; the task-helper queue uses the same
        // consumer class as the joint queue.
        Queues.register(ScDataHandleLog.QUEUE, new ScDataHandleLogConsumer());
        Queues.register(MultiSystemJointHandleConsumer.QUEUE, new MultiSystemJointHandleConsumer());
        Queues.register(ScDataHandleTaskHelper.QUEUE, new MultiSystemJointHandleConsumer());
        BuyerErpServer erp = BuyerErpServer.register();
        AppParam app = new AppParam();
        app.setAppId("eae607fb000143ac");
        app.setOrgId(RequestContext.get().getOrgId());
        // Saves executemultiparamservice = true for this app id and the current request's org.
        SystemParamServiceHelper.saveAppParameter(app, "executemultiparamservice", "true");
        // Channel eas is saved with isdefault 0 and self with isdefault 1.
        DynamicObject eas = channel("eas", "0");
        DynamicObject self = channel("self", "1");
        List<DynamicObject> orders = new ArrayList<>();
        Long[] notes = new Long[2];
        // For i = 1 and 2: purchase orders 7001/7002 with entries 8001/8002 (in-stock 10/20,
        // received 20/40), scp orders SO-11/SO-12 linked by poentryid 8001/8002 and pobillid
        // 7001/7002, and notes SAL-1 on channel eas and SAL-2 on channel self.
        for (int i = 1; i <= 2; i++) {
            entry(save(BuyerErpServer.PURORDER, "id", 7000L + i), "billentry", "id", 8000L + i,
                    "instockbaseqty", new BigDecimal(10 * i), "receivebaseqty", new BigDecimal(20 * i));
            // The scp orders are saved without a jointdatachannelid value.
            orders.add(entry(save("scp_order", "billno", "SO-1" + i, "logstatus", "B"), "materialentry",
                    "poentryid", "800" + i, "pobillid", "700" + i));
            notes[i - 1] = (Long) entry(save("scp_saloutstock", "billno", "SAL-" + i), "materialentry", "poentryid", "800" + i,
                    "jointdatachannelid", (i == 1 ? eas : self).getString("id")).getPkValue();
        }
        // The empty operation key makes this a manual scheme on channel self; the service config
        // puts the bills' ids into the ${ids} parameter.
        scheme(self, "scp_order", "manualqueryorderavailableqty", "", "CAB64757", "{\"cloudId\":\"scmc\",\"appId\":\"pm\","
                + "\"serviceName\":\"PmSupColService\",\"methodName\":\"queryAvailableQty\",\"paramEntry\":"
                + "[{\"paramname\":\"ids\",\"paramtype\":\"listlong\",\"paramvalue\":\"${ids}\"}]}");
        // Passes the field names id and jointdatachannelid along with the orders and an empty
        // extra-parameter map.
        System.out.println("H1 ERP answer: " + ScMultiDataHandleServiceHelper.executeManualSceneHandle(
                "manualqueryorderavailableqty", orders, "id", "jointdatachannelid", new HashMap<>()).getMessage());
        // Two audit schemes for the same scene, one per channel, each naming a different execute
        // plug-in; SAL-1 sits on eas and SAL-2 on self.
        scheme(eas, "scp_saloutstock", "logistics", "audit", "613CA21E", plugin(OrderLogisticsStatusForEASStdPlugin.class));
        scheme(self, "scp_saloutstock", "logistics", "audit", "613CA21E", plugin(OrderLogisticsStatusForCosmicStdPlugin.class));
        // Runs the audit event for both notes and prints every result that comes back.
        for (MultiDataHandleResult r : ScMultiDataHandleServiceHelper.executeOperateEventHandle("scp_saloutstock", "audit", "scp", notes)) {
            System.out.println("D8 success=" + r.getSuccess() + " " + r.getMessage());
        }
        for (BuyerErpServer.Call call : erp.calls()) {
            System.out.println("D8 EAS received over " + call.connectNumber + ": " + call.data);
        }
        // Order 7002 is the one SAL-2 reaches through entry 8002, and SAL-2 sits on the self
        // channel.
        System.out.println("D8 same-platform order 7002 logstatus: " + Store.get(BuyerErpServer.PURORDER, 7002L).getString("logstatus"));
    }

    /**
     * The nested save calls run first, so the channel type, the link and the data source already
     * exist when the channel itself is saved; the factory class comes from the helper for the
     * given type.
     */
    static DynamicObject channel(String type, String isDefault) {
        return save("pbd_scdatachannel", "number", type, "name", type, "enable", "1", "isdefault", isDefault,
                "jointchanneltype", save("pbd_datachanneltype", "number", type, "jointsystemtype", type,
                        "jointchannelfactoryclass", MultiChannelTypeFactoryHelper.getStdJointSystemTypeFactoryClass(type)),
                "isclink", save("isc_database_link", "number", type + "-LINK"), "iscdatasource", save("isc_data_source", "number", type + "-DS"));
    }

    /** An execute scheme of a channel: an operation's, or a manual scene's when opKey is empty. */
    static void scheme(DynamicObject channel, String entity, String scene, String opKey, String service, String config) {
        // Numbered scene-channelnumber so each channel gets its own scheme. The execute scene's
        // entity is always scp_order, whatever entity is passed in. The execute count starts at
        // zero, and the service config goes into the single entry row.
        entry(save("pbd_dataexecutescheme", "number", scene + "-" + channel.getString("number"), "name", scene,
                "entity", save("bos_entityobject", "number", entity), "executescene", save("pbd_executescene", "number", scene,
                        "entity", save("bos_entityobject", "number", "scp_order")), "executeservice", save("pbd_servicedefine", "number", service),
                "executechannel", channel, "operatekey", opKey, "executeinterface", "scp", "executetype", opKey.isEmpty() ? "manual" : "operateevent",
                "failstrategy", "ignore", "enable", "1", "executecount", BigDecimal.ZERO), "entryentity", "executeserviceconfig", config);
    }

    static String plugin(Class<?> plugin) {
        // Embeds the class name in a config that also sets customConfigMap.valueoption to B.
        return "{\"executePlugin\":\"" + plugin.getName() + "\",\"customConfigMap\":{\"valueoption\":\"B\"}}";
    }

    /** Adds one entry row to a saved object and saves it again. */
    static DynamicObject entry(DynamicObject obj, String entry, Object... nameValues) {
        // Pairs are read as name, value; an odd count fails on nameValues[i + 1], and a non-String
        // name fails the cast. Returns the same object so that calls can nest inside save.
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        // Saves the whole object again so the new row is persisted with it.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** The invoice cloud (its replacement) holds invoice S1; a purchase-invoice bill opens the select page. */
    public static void invoiceCloud() {
        String domain = "http://localhost/invoicecloud";
        InvoiceCloudServer cloud = new InvoiceCloudServer(domain).register();
        // The same client id and secret are saved in the org's invoice-cloud config below.
        cloud.addClient("cid", "secret");
        Map<String, Object> inv = new HashMap<>();
        inv.put("serialNo", "S1");
        inv.put("invoiceCode", "044001");
        inv.put("invoiceNo", "1001");
        inv.put("invoiceDate", "2024-03-01");
        inv.put("amount", new BigDecimal("100"));
        inv.put("taxAmount", new BigDecimal("13"));
        inv.put("buyerTaxNo", "91110000X");
        // The invoice's amount 100 plus tax 13 gives the 113 entered as invamount on the bill line
        // further down.
        cloud.addInvoice(inv);
        // These two param rows give the cloud domain and the select path.
        save("pur_updateparamconfig", "paramkey", "invoicecloud.domain_prod", "paramvalue", domain);
        save("pur_updateparamconfig", "paramkey", "invoicecloud.pc_surl_prod", "paramvalue", "/select");
        save("pbd_apiconfig", "apitype", "INVCLOUD", "enable", true);
        AppParam app = new AppParam();
        app.setAppId("eae607fb000143ac");
        app.setOrgId(RequestContext.get().getOrgId());
        // Sets invoicecloudxh to aws, the variant of the page plug-in that is attached below.
        SystemParamServiceHelper.saveAppParameter(app, "invoicecloudxh", "aws");
        // The org's firm name and tax number match the invoice's buyerTaxNo and the cloud config
        // saved next.
        DynamicObject org = save("bos_org", "ffirmname", "Acme", "ftaxregnum", "91110000X");
        save("er_bd_kdinvoicecloudcfg", "org", org, "enable", true, "client_id", "cid", "client_secret", "secret",
                "firmname", "Acme", "taxregnum", "91110000X");
        DynamicObject bill = save("pur_invoice", "billno", "PI-001", "org", org);

        // Receives whatever the select page returns, together with the action id importInvoice
        // passed when the page is opened.
        AbstractFormPlugin billPlugin = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                System.out.println("back to the bill (" + e.getActionId() + "): " + e.getReturnData());
            }
        };
        FormView billView = new FormView(new AbstractFormDataModel(bill));
        billView.addPlugin(billPlugin);
        InvoiceCloudHelper.showSelectedInvoicePage(billPlugin, billView.getModel(), "importInvoice", null);
        // The select page is the first form the bill view has shown.
        FormShowParameter p = billView.getShownForms().get(0);
        // The page gets its own model and the show parameter the helper built, so its plug-in can
        // read the custom params, linkKey among them.
        FormView page = new FormView(new AbstractFormDataModel(BusinessDataServiceHelper.newDynamicObject(p.getFormId())));
        page.setFormShowParameter(p);
        page.addControl(new Html("htmlap"));
        // The plug-in works with two controls, htmlap and iframewebsocket; both are added before
        // beforeBindData runs.
        page.addControl(new IFrame("iframewebsocket"));
        AwsInvoiceCloudPagePlugin pagePlugin = new AwsInvoiceCloudPagePlugin();
        page.addPlugin(pagePlugin);
        pagePlugin.beforeBindData(new EventObject(page));
        // getConent is the Html control's accessor as it is spelled.
        System.out.println("select page: " + page.<Html>getControl("htmlap").getConent());
        // The cloud marks S1 as selected under the page's linkKey and returns the socket message,
        // which is fed to the plug-in as a custom event on iframewebsocket with key invoice.
        String socketMessage = cloud.selectOnPage((String) p.getCustomParams().get("linkKey"), Collections.singletonList("S1"));
        pagePlugin.customEvent(new CustomEventArgs(page, "iframewebsocket", "invoice", socketMessage));

        // The line repeats invoice S1's serial, number, code and date, with invoiceamount 100 and
        // invamount 113.
        DynamicObject line = bill.getDynamicObjectCollection("entryentity").addNew();
        line.set("invserialnum", "S1");
        line.set("invno", "1001");
        line.set("invcode", "044001");
        line.set("invdate", java.sql.Date.valueOf("2024-03-01"));
        line.set("invoiceamount", new BigDecimal("100"));
        line.set("invamount", new BigDecimal("113"));
        // The relation is looked up under pur_invoice_ followed by the bill's primary key.
        System.out.println("audit, relation saved: " + InvoiceCloudHelper.invoiceSave(bill).isSuccess()
                + " " + cloud.relation("pur_invoice_" + bill.getPkValue()));
        // Checks the bill's entries and prints the pass flag of the first result.
        System.out.println("check passed: "
                + InvoiceCloudHelper.check(bill, bill.getDynamicObjectCollection("entryentity")).get(0).isPass());
    }

    /** The validator on the supplier registration bill's save and submit, as the host's metadata has it. */
    public static void registerPlugins() {
        for (String op : new String[] {"save", "submit"}) {
            // A constructor reference is registered rather than an instance, so the registry can
            // create a validator when it needs one.
            Registry.registerValidator("srm_supplierreg", op, SupplierCheckAuditOrgIsQuitOrgValidator::new);
        }
    }

    public static DynamicObject save(String entity, Object... nameValues) {
        // Same pair rule as entry; the new object is saved once and returned.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Supplier life cycle on, credit code 91110000X: org 11 quit, org 12 normal, org 13 invalid. */
    public static void seedSuppliers() {
        // The same pur_updateparamconfig table that invoiceCloud uses for its domain and path
        // keys; here the key enablesupplierlifecycle gets the value Y.
        save("pur_updateparamconfig", "paramkey", "enablesupplierlifecycle", "paramvalue", "Y");
        save("adm_supplier", "societycreditcode", "91110000X", "org", 11L, "supplier_status", SupplierLifeCycleConstant.SUPSTATUS_QUIT);
        save("adm_supplier", "societycreditcode", "91110000X", "org", 12L, "supplier_status", SupplierLifeCycleConstant.SUPSTATUS_NORMAL);
        save("adm_supplier", "societycreditcode", "91110000X", "org", 13L, "supplier_status", SupplierLifeCycleConstant.SUPSTATUS_INVALID);
    }

    public static DynamicObject supplierReg(String name, String creditCode, long orgId) {
        // The org carries only an id and nothing is saved; the bill goes to executeOperate as an
        // unsaved object.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", orgId);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("srm_supplierreg");
        bill.set("name", name);
        bill.set("societycreditcode", creditCode);
        bill.set("org", org);
        return bill;
    }

    static RowMeta meta(String... names) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            // Every field is AnyType, so rows can mix Long, String, BigDecimal, Date and null.
            fields[i] = new Field(names[i], DataType.AnyType);
        }
        return new RowMeta(fields);
    }

    static DataSet reduce(RowMeta meta, List<Object[]> rows, String groupBy, GroupReduceFunction fn) {
        // Groups the rows by the single named field and hands each group to fn.
        return new DataSet(meta, rows).groupBy(new String[] {groupBy}).reduceGroup(fn);
    }

    /** Order lines PO-1/material 501 and PO-2/material 502 against audited check bills: quantity and amount put into checks. */
    public static DataSet orderCheckQty() {
        DynamicObject check = BusinessDataServiceHelper.newDynamicObject("pur_check");
        check.set("billstatus", "C");
        // The saved lines add up to qty 5 and amount 50 for PO-1/501 and qty 2 and amount 30 for
        // PO-2/502.
        for (Object[] line : new Object[][] {{"PO-1", 501L, "4", "40"}, {"PO-1", 501L, "1", "10"}, {"PO-2", 502L, "2", "30"}}) {
            DynamicObject row = check.getDynamicObjectCollection("materialentry").addNew();
            row.set("pobillno", line[0]);
            row.set("material", line[1]);
            row.set("qty", new BigDecimal((String) line[2]));
            row.set("taxamount", new BigDecimal((String) line[3]));
        }
        SaveServiceHelper.save(new DynamicObject[] {check});
        RowMeta meta = meta("billno", "material", "payableqty", "payableamt");
        List<Object[]> rows = new ArrayList<>();
        // payableqty and payableamt start as null for the function to fill; PO-3/503 has no check
        // line.
        rows.add(new Object[] {"PO-1", 501L, null, null});
        rows.add(new Object[] {"PO-2", 502L, null, null});
        rows.add(new Object[] {"PO-3", 503L, null, null});
        return reduce(meta, rows, "billno", new OrderCheckQtyMapFunc(meta, "pur_check"));
    }

    /**
     * One order line delivered twice, once on time and once late; its order quantity is counted once. A line with no
     * due date is delivered on time.
     */
    public static DataSet supplierDeliverQty() {
        // The material's purchase unit is 71, while the rows below carry unit 70.
        save("bd_materialpurchaseinfo", "masterid", 601L, "purchaseunit", 71L);
        RowMeta meta = meta("supplier", "material", "unit", "poentryid", "orderqty", "basicqty", "billdate",
                "entrydelidate", "ontimeqty", "delayqty");
        List<Object[]> rows = new ArrayList<>();
        Date due = new Date(1767225600000L);
        // E1's order quantity 10 appears on both of its rows; counted once and added to E2's 5,
        // the order total is 15 against 6 + 4 + 2 = 12 delivered.
        rows.add(new Object[] {9L, 601L, 70L, "E1", new BigDecimal("10"), new BigDecimal("6"), due, due, null, null});
        // This row's billdate is one day (86400000 ms) after its due date.
        rows.add(new Object[] {9L, 601L, 70L, "E1", new BigDecimal("10"), new BigDecimal("4"),
                new Date(due.getTime() + 86400000L), due, null, null});
        rows.add(new Object[] {9L, 601L, 70L, "E2", new BigDecimal("5"), new BigDecimal("2"), due, null, null, null});
        // Every row has supplier 9, so the three rows reduce as one group.
        return reduce(meta, rows, "supplier", new SupplierDeliverQtyMapFunc(meta));
    }

    /** Quantities in the basic unit (pcs) converted to the purchase unit (box of 10) before the on-time rate. */
    public static DataSet supplierDeliverRate() {
        save("bd_measureunits", "id", 81L, "number", "box", "precision", 2);
        // Numerator 1 and denominator 10 convert from unit 80 to unit 81 for material 701; unit 81
        // keeps 2 decimal places.
        save("bd_measureunitconv", "material", 701L, "srcunit", 80L, "desunit", 81L,
                "numerator", BigDecimal.ONE, "denominator", BigDecimal.TEN);
        RowMeta meta = meta("material", "unit", "basicunit", "orderqty", "ontimeqty", "delayqty", "nonarrivalqty",
                "deliveryrate");
        List<Object[]> rows = new ArrayList<>();
        // Divided by 10, the row's 30, 20 and 5 pcs become 3, 2 and 0.5 boxes.
        rows.add(new Object[] {701L, 81L, 80L, new BigDecimal("30"), new BigDecimal("20"), new BigDecimal("5"), null, null});
        return reduce(meta, rows, "material", new SupplierDeliverRateMapFunc(meta));
    }
}
