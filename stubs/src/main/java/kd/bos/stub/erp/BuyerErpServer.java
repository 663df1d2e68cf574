// Replacement for the buyer's ERP (EAS or XK behind the integration service isc/iscb, reached through
// DispatchServiceHelper as "ISCDataCopyService" and "IscMetaSchemaService"), for the purchase app "PmSupColService"
// (scmc/pm) and the inventory app's "PoToReceiveBotpService" (scmc/im) of a same-platform buyer; not the real systems:
// they keep what they receive and answer from it.
package kd.bos.stub.erp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Registry;
import kd.bos.stub.Store;

/**
 * One buyer ERP. {@link #register()} puts it behind the stand-in dispatcher. ISC calls
 * {@code callService(connectNumber, target, customMap, proxyUser)} are kept per target (facade "...:method" or
 * metadata schema number) and answered {"result": {code, target, count}} with the number of calls kept for that
 * target; a target named in {@link #reject} is answered {"exception": ...} and not kept, and a connection number
 * other than the known links (when any were added) fails as an unreachable system would. The purchase app updates
 * the purchase orders ({@value #PURORDER}) in the store and throws for an id it does not have, and answers their
 * entries' available quantities.
 */
public class BuyerErpServer {
    public static final String PURORDER = "pm_purorderbill";
    /** Setting: whether the inventory app is of the version that takes split-row receipt pushes (default true). */
    public static final String RECEIPT_VERSION_SETTING = "scm.im.receipt.verupdate";

    /** One kept ISC call. */
    public static final class Call {
        public final String connectNumber;
        public final String target;
        public final Map<String, Object> data;

        Call(String connectNumber, String target, Map<String, Object> data) {
            this.connectNumber = connectNumber;
            this.target = target;
            this.data = data;
        }
    }

    private final List<Call> calls = new ArrayList<>();
    private final Map<String, String> rejected = new ConcurrentHashMap<>();
    private final Set<String> links = ConcurrentHashMap.newKeySet();

    /** Registers this ERP as the integration service's data copy / metadata schema services and the purchase app. */
    public static BuyerErpServer register() {
        BuyerErpServer erp = new BuyerErpServer();
        Registry.registerService("ISCDataCopyService", erp.new Isc());
        Registry.registerService("IscMetaSchemaService", erp.new Isc());
        Registry.registerService("PmSupColService", erp.new PurchaseApp());
        Registry.registerService("PoToReceiveBotpService", erp.new InventoryApp());
        return erp;
    }

    /** A link (isc_database_link number) the integration service can reach. */
    public void addLink(String connectNumber) {
        links.add(connectNumber);
    }

    /** From now on the ERP answers calls to this target with an exception. */
    public void reject(String target, String message) {
        rejected.put(target, message);
    }

    public void accept(String target) {
        rejected.remove(target);
    }

    /** The data of the calls kept for a target, oldest first. */
    public synchronized List<Map<String, Object>> received(String target) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Call c : calls) {
            if (c.target.equals(target)) {
                out.add(c.data);
            }
        }
        return out;
    }

    public synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The integration service (isc/iscb). */
    public class Isc {
        public Map<String, Object> callService(String connectNumber, String target, Map<String, Object> customMap, String proxyUser) {
            if (!links.isEmpty() && !links.contains(connectNumber)) {
                throw new KDBizException("isc link not reachable: " + connectNumber);
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            String refusal = rejected.get(target);
            if (refusal != null) {
                answer.put("exception", refusal);
                return answer;
            }
            int count;
            synchronized (BuyerErpServer.this) {
                calls.add(new Call(connectNumber, target, customMap));
                count = received(target).size();
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("code", "200");
            result.put("target", target);
            result.put("count", count);
            answer.put("result", result);
            return answer;
        }

        /** A custom API of the integration service (the XK route, by API number): runs over the ERP's link like callService. */
        public Map<String, Object> callCustomApi(String apiNumber, Map<String, Object> customMap, String proxyUser) {
            return callService(links.isEmpty() ? null : links.iterator().next(), apiNumber, customMap, proxyUser);
        }
    }

    /** The inventory app's order-to-receipt conversion service (scmc/im). */
    public class InventoryApp {
        /** Whether this app takes split-row receipt pushes, as the setting {@value #RECEIPT_VERSION_SETTING} says. */
        public Boolean checkVerUpdate() {
            return Boolean.valueOf(System.getProperty(RECEIPT_VERSION_SETTING, "true"));
        }
    }

    /** The purchase app's supplier collaboration service (scmc/pm). */
    public class PurchaseApp {
        /** {status, ids}: the orders' logistics status. */
        public int upLogisticsStatus(Map<String, Object> param) {
            return update(param, "logstatus", param.get("status"));
        }

        /** {ids, cfmstatus, logstatus}: the orders' confirm and logistics status. */
        public int upOrderStatus(Map<String, Object> param) {
            return update(param, "cfmstatus", param.get("cfmstatus"), "logstatus", param.get("logstatus"));
        }

        /** {status, ids}: the orders' confirm status. */
        public int upOrderConfirmStatus(Map<String, Object> param) {
            return update(param, "cfmstatus", param.get("status"));
        }

        /**
         * {ids}: the available quantities of the orders' entries ("billentry": instockbaseqty, receivebaseqty) as
         * {entryId: {inBaseQtySum, receiveBaseQtySum}} (plain number texts); with no ids, of every order.
         */
        public Map<String, Map<String, String>> queryAvailableQty(Map<String, Object> param) {
            Collection<?> ids = (Collection<?>) param.get("ids");
            Map<String, Map<String, String>> answer = new LinkedHashMap<>();
            for (DynamicObject saved : Store.rows(PURORDER)) {
                if (ids != null && !ids.isEmpty() && !ids.contains(saved.getLong("id"))) {
                    continue;
                }
                for (DynamicObject entry : saved.getDynamicObjectCollection("billentry")) {
                    Map<String, String> qty = new LinkedHashMap<>();
                    qty.put("inBaseQtySum", entry.getBigDecimal("instockbaseqty").toPlainString());
                    qty.put("receiveBaseQtySum", entry.getBigDecimal("receivebaseqty").toPlainString());
                    answer.put(entry.getString("id"), qty);
                }
            }
            return answer;
        }

        /** Sets the fields (name, value, name, value, ...) on the orders of the given ids, saving each order once. */
        private int update(Map<String, Object> param, Object... fieldValues) {
            Collection<?> ids = (Collection<?>) param.get("ids");
            List<DynamicObject> orders = new ArrayList<>();
            for (Object id : ids) {
                DynamicObject order = Store.get(PURORDER, id);
                if (order == null) {
                    throw new KDBizException("purchase order not found: " + id);
                }
                for (int i = 0; i < fieldValues.length; i += 2) {
                    order.set((String) fieldValues[i], fieldValues[i + 1]);
                }
                orders.add(order);
            }
            Store.save(orders.toArray(new DynamicObject[0]));
            return orders.size();
        }
    }
}
