/*
 * Exercises the system-joint helpers against servers started in the test runtime. One is a buyer
 * ERP that records what it receives and can be told to refuse a target; the other is an ERP web
 * API server with users and stored bills. The tests cover calls routed by joint type ("self",
 * "eas", "xkcloud", "ierp"), the error code a failed call carries, how the default data channel
 * and its ISC link are found, and login plus requests against the web API. Store is cleared before
 * each test, and records are built with the key/value save helper.
 */
package kd.scm.common.systemjoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.Store;
import kd.bos.stub.erp.BuyerErpServer;
import kd.bos.stub.erpwebapi.ErpWebApiServer;
import kd.scm.common.isc.util.IerpIscK3CloudSend;

/** Jobs C7 (services per joint type), C8 (channel and link), C9 (external ERP web API). */
class SystemJointTest {

    /**
     * Clears the shared store so records saved by one test cannot be found by another.
     */
    @BeforeEach
    void clean() {
        Store.clear();
    }

    /**
     * Takes alternating keys and values. Each key must be a String, and an odd count of arguments
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void serviceCalledOnEachJointType() {
        BuyerErpServer erp = BuyerErpServer.register();
        DynamicObject order = save(BuyerErpServer.PURORDER, "billno", "SJ-PO-1");
        Map<String, Object> status = new HashMap<>();
        status.put("status", "B");
        status.put("ids", List.of(order.getPkValue()));
        // The "self" route runs the standard service for the one id passed, returns 1 and sets
        // logstatus B on the saved order.
        assertEquals(1, SystemJointServiceHelper.executeStdMService("self", "scmc", "pm", "PmSupColService", "upLogisticsStatus", status));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(order.getPkValue(), BuyerErpServer.PURORDER).getString("logstatus"));

        Map<String, Object> custom = Map.of("billno", "SJ-PO-1");
        // The "eas" route forwards the custom map to the facade target; the buyer ERP records that
        // exact map and answers with a count of 1.
        Object answer = SystemJointServiceHelper.executeISCMService("eas", "isc", "iscb", "ISCDataCopyService", "callService",
                "SJ-LINK", "facade://sj:doOrderConfirm", custom, "kd");
        assertEquals(1, ((Map<?, ?>) answer).get("count"));
        assertEquals(custom, erp.received("facade://sj:doOrderConfirm").get(0));

        // The xkcloud factory is reached directly, and its custom API call answers with a result
        // map naming the target number.
        Map<?, ?> xk = (Map<?, ?>) SystemJointServiceHelper.getSystemJointServiceFactory("xkcloud")
                .executeISCCustomApiMServiceSend("isc", "iscb", "IscMetaSchemaService", "callCustomApi", "SJ-API", custom, "kd");
        assertEquals("SJ-API", ((Map<?, ?>) xk.get("result")).get("target"));
        // The same standard call under "ierp" is expected to return null rather than update the
        // order.
        assertNull(SystemJointServiceHelper.executeStdMService("ierp", "scmc", "pm", "PmSupColService", "upLogisticsStatus", status));
    }

    @Test
    void failedCallsBecomeJointExceptions() {
        BuyerErpServer erp = BuyerErpServer.register();
        // Makes the buyer ERP refuse this one target with the given reason.
        erp.reject("facade://sj:refused", "order locked");
        KDException refused = assertThrows(KDException.class, () -> SystemJointServiceHelper.executeISCMService("eas", "isc", "iscb",
                "ISCDataCopyService", "callService", "SJ-LINK", "facade://sj:refused", new HashMap<>(), "kd"));
        // The refusal surfaces as a KDException with the SYSTEMJOINTEXCEPTION code and the ERP's
        // reason in its message.
        assertEquals(SystemJointConstant.SYSTEMJOINTEXCEPTION, refused.getErrorCode().getCode());
        assertTrue(refused.getErrorCode().getMessage().contains("order locked"));

        // Id 1 matches no saved order, so the standard service fails, and the test expects the
        // same joint error code.
        Map<String, Object> unknownOrder = Map.of("status", "B", "ids", List.of(1L));
        KDException failed = assertThrows(KDException.class, () -> SystemJointServiceHelper.executeStdMService("self", "scmc", "pm",
                "PmSupColService", "upLogisticsStatus", unknownOrder));
        assertEquals(SystemJointConstant.SYSTEMJOINTEXCEPTION, failed.getErrorCode().getCode());
        // the XK route has no ISC microservice call
        assertThrows(KDException.class, () -> SystemJointServiceHelper.executeISCMService("xkcloud", "isc", "iscb",
                "ISCDataCopyService", "callService", "SJ-LINK", "facade://sj:x", new HashMap<>(), "kd"));
    }

    @Test
    void channelAndItsLinkResolved() {
        // Builds the chain channel → data source → database link. The channel is typed eas and
        // bound to connecterp erp-a, but is not marked default.
        DynamicObject link = save("isc_database_link", "number", "SJ-L1");
        DynamicObject source = save("isc_data_source", "number", "SJ-DS1", "dblink", link);
        DynamicObject easType = save("pbd_datachanneltype", "number", "SJ-T1", "jointsystemtype", "eas");
        DynamicObject channel = save("pbd_scdatachannel", "number", "SJ-CH1", "isdefault", "0", "jointchanneltype", easType,
                "connecterp", "erp-a", "iscdatasource", source);
        String channelId = channel.getString("id");
        // no default channel and no parameter: none
        assertNull(SystemJointChannelHelper.getDefaultJointChannelData());

        // Setting the connect-ERP app parameter to erp-a makes the channel with that connecterp
        // value the default. The finally block sets the parameter back to null, so the steps after
        // it see no parameter.
        AppParam param = new AppParam();
        param.setAppId("eae607fb000143ac");
        param.setOrgId(RequestContext.get().getOrgId());
        SystemParamServiceHelper.saveAppParameter(param, SystemJointConstant.CONNECTERPPARAMKEY, "erp-a");
        try {
            assertEquals(channelId, SystemJointChannelHelper.getDefaultJointChannelId());
            assertEquals(channelId, SystemJointChannelHelper.getCosmicJointDataChannel().getString("id"));
        } finally {
            SystemParamServiceHelper.saveAppParameter(param, SystemJointConstant.CONNECTERPPARAMKEY, null);
        }
        // The channel's jointchanneltype record carries jointsystemtype eas.
        assertTrue(SystemJointChannelHelper.hasSpecJointType(channelId, "eas"));
        // The link is reached through the channel's iscdatasource and then that source's dblink.
        assertEquals("SJ-L1", SystemJointChannelHelper.getJointDataIscLink(SystemJointChannelHelper.getJointChannelData(channelId)).getString("number"));

        // a default channel of an older kind, with the link chosen directly
        DynamicObject legacy = save("pbd_scdatachannel", "number", "SJ-CH2", "isdefault", "1", "jointchanneltype", easType, "iscblink", link);
        // A channel with isdefault 1 is found as the eas default and, with the parameter cleared,
        // also as the default channel id; its link comes from iscblink directly. No channel has
        // the xkcloud type, so that lookup gives null.
        assertEquals(legacy.getString("id"), SystemJointChannelHelper.getDefaultChannel("eas").getString("id"));
        assertEquals(legacy.getString("id"), SystemJointChannelHelper.getDefaultJointChannelId());
        assertEquals("SJ-L1", SystemJointChannelHelper.getJointDataIscLink(legacy).getString("number"));
        assertNull(SystemJointChannelHelper.getDefaultChannel("xkcloud"));
    }

    @Test
    void webApiLoggedInAndCalled() {
        ErpWebApiServer k3 = ErpWebApiServer.start();
        try {
            k3.addUser("dc1", "kd", "secret");
            // The link record holds everything the login needs: protocol, host, port, data center,
            // user and password, matching the user added to the server.
            DynamicObject link = save("isc_database_link", "number", "SJ-K3", "http_protocal", "http", "server_ip", k3.getHost(),
                    "server_port", String.valueOf(k3.getPort()), "data_center", "dc1", "user", "kd", "newpwd", "secret");
            JSONObject saved = (JSONObject) HttpJointSystemHelper.sendStandardRequest(
                    Map.of("Model", Map.of("FBillNo", "SJ-PO-9", "FQty", 5)), "Save", "PUR_PurchaseOrder", link);
            // The Save answer carries the new bill's Id, which the custom query below is checked
            // against.
            long id = saved.getJSONObject("Result").getLong("Id");
            JSONObject view = (JSONObject) HttpJointSystemHelper.sendStandardRequest("{\"Number\":\"SJ-PO-9\"}", "View", "PUR_PurchaseOrder", link);
            assertEquals(5, view.getJSONObject("Result").getJSONObject("Result").getInt("FQty"));

            // A custom query by FormId and FBillNo returns a Data array whose first element has
            // the FID of the saved bill.
            JSONObject found = (JSONObject) HttpJointSystemHelper.sendCustomRequest(Map.of("FormId", "PUR_PurchaseOrder", "FBillNo", "SJ-PO-9"), link);
            assertEquals(id, found.getJSONArray("Data").getJSONObject(0).getLong("FID"));

            // the push of the multi-system joint goes the same way, by the link's number
            String pushed = new IerpIscK3CloudSend().doExec(Map.of("FormId", "PUR_PurchaseOrder", "Model", Map.of("FID", id, "FStatus", "C")),
                    "Srm.OrderStatus.Update", null, Map.of("number", "SJ-K3"));
            // doExec was given only the link's number, and the update is expected both in the text
            // it returns and in the server's stored bill.
            assertTrue(pushed.contains("\"FStatus\":\"C\""));
            assertEquals("C", k3.getBills("PUR_PurchaseOrder").get(id).getString("FStatus"));
        } finally {
            k3.stop();
        }
    }

    @Test
    void failedLoginSendsNothing() {
        ErpWebApiServer k3 = ErpWebApiServer.start();
        try {
            k3.addUser("dc1", "kd", "secret");
            DynamicObject link = save("isc_database_link", "number", "SJ-K3B", "http_protocal", "http", "server_ip", k3.getHost(),
                    "server_port", String.valueOf(k3.getPort()), "data_center", "dc1", "user", "kd", "newpwd", "wrong");
            // With the wrong password the login fails and sendCustomRequest returns null. The
            // server has seen only one call, the login, so no data request followed.
            assertNull(HttpJointSystemHelper.sendCustomRequest(Map.of("FormId", "PUR_PurchaseOrder"), link));
            assertEquals(1, k3.getCalls().size());
            // a server that cannot be reached fails the login with an error
            k3.stop();
            // Once the server is stopped, doLogin is expected to throw a RuntimeException instead
            // of returning.
            assertThrows(RuntimeException.class, () -> HttpJointSystemHelper.doLogin(link));
        } finally {
            k3.stop();
        }
    }
}
