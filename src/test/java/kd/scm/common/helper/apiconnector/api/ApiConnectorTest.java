/*
 * Seeds API definitions as host data, registers an EcIscPlatformServer under each data-source
 * number, and calls the definitions through ApiMetaManager and ApiAccessor. seed() clears Store
 * and the definition cache, then stores an enabled jd platform row, a jd server holding two price
 * rows, and the AC_JD_PRICE definition. The tests cover the cache, nested input schemas, API sets
 * that call one member per platform, debug mock data read from a table, failures, and routing
 * through another data source or the web API entry.
 */
package kd.scm.common.helper.apiconnector.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.bos.stub.ecapi.EcIscPlatformServer;
import kd.scm.common.helper.apiconnector.IApiHandleProcessor;

/** Job H11: an API defined in host data called through the integration service, its definition cached, the mock path. */
public class ApiConnectorTest {

    /**
     * Entity name of a single API definition; sets use "pbd_extsys_apiset".
     */
    private static final String API = "pbd_extsys_api";
    /**
     * Records each call, so tests can check whether the platform was reached.
     */
    private EcIscPlatformServer jd;
    /**
     * Kept so a test can disable the platform and save it again.
     */
    private DynamicObject jdAuthorisation;

    /** What a platform's handle class does: picks its own params, hands the answer's rows back. */
    public static class OwnParams implements IApiHandleProcessor {
        @Override
        @SuppressWarnings("unchecked")
        public Map<String, Object> beforeInvoke(Map<String, Object> params, String type) {
            // Takes the sub-map keyed by platform type: for "jd", {"jd": {"skuId":"100"}} gives
            // {"skuId":"100"}.
            return (Map<String, Object>) params.get(type);
        }

        @Override
        public Object afterInvoke(Object result, String type) {
            // Hands back only the answer's "result" entry, so a set's per-platform value is the
            // row list itself.
            return ((Map<?, ?>) result).get("result");
        }
    }

    /**
     * Takes alternating key and value arguments; an odd count would fail on keyValues[i + 1].
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject api(String number, String type, String service, boolean debug) {
        // The data source number "AC-DS-" plus the type is what links the group to the server
        // registered under the same number.
        DynamicObject source = save("isc_data_source", "number", "AC-DS-" + type);
        DynamicObject group = save("pbd_extsys_apigroup", "number", "AC-G-" + type, "systype", type, "syssource", source);
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject(API);
        api.set("number", number);
        api.set("group", group);
        api.set("full_name", service);
        api.set("isdebug", debug);
        // The dotted name "area.province" becomes a field inside the STRUCT input "area" rather
        // than a top-level input.
        String[][] inputs = {{"skuId", "STRING"}, {"area", "STRUCT"}, {"area.province", "STRING"}};
        for (String[] input : inputs) {
            DynamicObject row = api.getDynamicObjectCollection("inputs").addNew();
            row.set("prop_name", input[0]);
            row.set("data_type", input[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{api});
        return api;
    }

    @BeforeEach
    void seed() {
        Store.clear();
        // Definitions are cached apart from Store, so the cache is cleared too; otherwise a
        // definition could outlive its cleared rows.
        ApiMetaManager.clearAllCache();
        jdAuthorisation = save("pbd_ecplatform", "systype", "jd", "enable", true);
        jd = EcIscPlatformServer.register("AC-DS-jd");
        // Both rows sit under one service name, and the call's skuId picks among them.
        jd.put("jd.price.query", Map.of("skuId", "100", "price", "9.90"));
        jd.put("jd.price.query", Map.of("skuId", "200", "price", "5.00"));
        api("AC_JD_PRICE", "jd", "jd.price.query", false);
    }

    @Test
    void apiCalledFromItsDefinition() {
        AbstractApiMeta meta = ApiMetaManager.getByNumber("AC_JD_PRICE", API);
        // A second lookup returns the very same instance, which shows the definition is cached.
        assertSame(meta, ApiMetaManager.getByNumber("AC_JD_PRICE", API));
        // findField gives the field index, and the STRUCT field's schema holds province at index
        // 0.
        ApiParam area = meta.getInputs().getField(meta.getInputs().findField("area")).getSchema();
        assertEquals(0, area.findField("province"));

        // Of the ids 200 and 300 only 200 exists, so one row comes back, and the whole list goes
        // to the server in one call.
        Map<?, ?> answer = (Map<?, ?>) ApiAccessor.invoke(meta, Map.of("skuId", List.of("200", "300")));
        assertEquals(List.of(Map.of("skuId", "200", "price", "5.00")), answer.get("result"));
        assertEquals(1, jd.calls().size());

        ApiMetaManager.clearCacheByKey("AC_JD_PRICE", API);
        // Clearing one key forces the next lookup to build a new instance.
        assertNotSame(meta, ApiMetaManager.getByNumber("AC_JD_PRICE", API));
    }

    @Test
    void apiSetCallsEachPlatformInTheParams() {
        // No platform row and no server exist for sn, so that member is bound to fail.
        DynamicObject sn = api("AC_SN_PRICE", "sn", "sn.price.query", false);
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("pbd_extsys_apiset");
        set.set("number", "AC_SET");
        for (Object[] member : new Object[][]{{"AC_JD_PRICE", true}, {"AC_SN_PRICE", true}}) {
            DynamicObject row = set.getDynamicObjectCollection("entryentity").addNew();
            row.set("valid", member[1]);
            // The jd member is loaded back by number through a filter, while the sn member reuses
            // the object just saved.
            row.set("extsysapi", "AC_SN_PRICE".equals(member[0]) ? sn : BusinessDataServiceHelper.loadSingle(API, "id",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", member[0])}));
            row.set("handleclass", OwnParams.class.getName());
        }
        SaveServiceHelper.save(new DynamicObject[]{set});

        GroupApiMeta group = (GroupApiMeta) ApiMetaManager.getByNumber("AC_SET", "pbd_extsys_apiset");
        // Each member receives the whole params map; OwnParams then picks its platform's part.
        Map<String, Object> byPlatform = group.invokeApi(group, Map.of("jd", Map.of("skuId", "100"), "sn", Map.of("skuId", "100")));
        assertEquals(List.of(Map.of("skuId", "100", "price", "9.90")), byPlatform.get("jd"));
        // the platform sn is not authorised: its member answers the error, the others still run
        assertTrue(byPlatform.get("sn") instanceof KDBizException);
        // A member whose platform is absent from the params is not called and has no key in the
        // result.
        assertFalse(group.invokeApi(group, Map.of("sn", Map.of())).containsKey("jd"));
    }

    @Test
    void debugDefinitionAnswersTheMockData() {
        DBRoute pur = new DBRoute("pur");
        // The table is created if absent and the row replaced, so reruns against the same database
        // do not pile up duplicates.
        DB.execute(pur, "create table if not exists t_mal_mokedata (fapinumber varchar(64), fmokejsondata varchar(2000))", null);
        DB.execute(pur, "delete from t_mal_mokedata where fapinumber = ?", new Object[]{"AC_JD_MOCK"});
        DB.execute(pur, "insert into t_mal_mokedata values (?, ?)", new Object[]{"AC_JD_MOCK", "{\"success\":true,\"result\":[{\"skuId\":\"1\"}]}"});
        // Debug is on and the service name "jd.none" has no data on the server, so the answer can
        // only come from the table.
        api("AC_JD_MOCK", "jd", "jd.none", true);

        // The stored JSON is parsed into maps and lists, and the server records no call.
        Map<?, ?> mock = (Map<?, ?>) ApiAccessor.invoke(ApiMetaManager.getByNumber("AC_JD_MOCK", API), Map.of());
        assertEquals("1", ((Map<?, ?>) ((List<?>) mock.get("result")).get(0)).get("skuId"));
        assertTrue(jd.calls().isEmpty());
    }

    @Test
    void unknownApiOrClosedPlatformFails() {
        // An unknown number fails at lookup with IllegalArgumentException, before any call.
        assertThrows(IllegalArgumentException.class, () -> ApiMetaManager.getByNumber("AC_NONE", API));
        jdAuthorisation.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{jdAuthorisation});
        // Disabling the platform row makes the call fail with KDBizException before the server is
        // reached.
        assertThrows(KDBizException.class, () -> ApiAccessor.invoke(ApiMetaManager.getByNumber("AC_JD_PRICE", API), Map.of()));
        assertTrue(jd.calls().isEmpty());
    }

    @Test
    void otherDataSourceAndWebApiRoutes() {
        EcIscPlatformServer branch = EcIscPlatformServer.register("AC-DS-branch");
        branch.put("jd.price.query", Map.of("skuId", "100", "price", "8.80"));
        AbstractApiMeta meta = ApiMetaManager.getByNumber("AC_JD_PRICE", API);
        // The same definition is sent to the branch server instead of its own data source, so the
        // price is 8.80 rather than 9.90.
        Map<?, ?> fromBranch = (Map<?, ?>) ApiAccessor.invokeChangeDataSource("AC-DS-branch", meta, Map.of("skuId", "100"));
        assertEquals("8.80", ((Map<?, ?>) ((List<?>) fromBranch.get("result")).get(0)).get("price"));
        // The web API entry looks the definition up by number and returns the one row for skuId
        // 100.
        Map<?, ?> web = (Map<?, ?>) ApiAccessor.callWebApi("AC_JD_PRICE", Map.of("skuId", "100"));
        assertEquals(1, ((List<?>) web.get("result")).size());
    }
}
