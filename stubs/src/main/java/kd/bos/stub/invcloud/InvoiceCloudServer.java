// Replacement for the invoice cloud server (reached through the integration service's script APIs KD_SRM_AWS_*
// and through the in-process FpzsService of the invoice app), not the real server: it keeps the invoices,
// client accounts and bill relations it is given and answers every call from them.
package kd.bos.stub.invcloud;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Registry;

/**
 * One invoice cloud. {@link #register()} puts it behind the stand-in dispatcher as "IscApicService" (AWS mode:
 * {@code invokeScriptApi2(apiNumber, params, null)}) and "FpzsService" (Xh mode: eight methods). Answers are maps
 * {errcode, description, ...}; "0000" is success. Signed calls must carry sign = md5(client_id + secret +
 * timestamp) of a known client, token calls a token this server gave out, and the uri must be this server's domain
 * (another domain gets no answer).
 */
public class InvoiceCloudServer {
    public static final String OK = "0000";

    private final String domain;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> invoices = new ConcurrentHashMap<>();
    private final Set<Long> permittedOrgs = ConcurrentHashMap.newKeySet();
    /** bill key (AWS bxd_key or Xh billId) -> {billNo, serialNos, status} */
    private final Map<String, JSONObject> relations = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> userKeys = new ConcurrentHashMap<>();
    private final Set<String> linkKeys = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> received = new ArrayList<>();

    public InvoiceCloudServer(String domain) {
        this.domain = domain;
    }

    /** Registers this server with the stand-in dispatcher for both modes. */
    public InvoiceCloudServer register() {
        Registry.registerService("IscApicService", new Isc());
        Registry.registerService("FpzsService", new Fpzs());
        return this;
    }

    /** A client account of the AWS interface. */
    public void addClient(String clientId, String secret) {
        secrets.put(clientId, secret);
    }

    /** An org allowed to receive invoices through the Xh service. */
    public void permitOrg(Long orgId) {
        permittedOrgs.add(orgId);
    }

    /**
     * An invoice held by the cloud: serialNo, invoiceCode, invoiceNo, invoiceDate (yyyy-MM-dd), amount, taxAmount,
     * totalAmount (amount + taxAmount when left out), buyerName, buyerTaxNo, salerName, salerTaxNo, checkCode;
     * voided=true makes every check of it fail.
     */
    public void addInvoice(Map<String, Object> invoice) {
        JSONObject inv = new JSONObject(new LinkedHashMap<>(invoice));
        if (inv.get("totalAmount") == null) {
            inv.put("totalAmount", inv.getBigDecimal("amount").add(inv.getBigDecimal("taxAmount")));
        }
        inv.put("signed", Boolean.FALSE);
        invoices.put(inv.getString("serialNo"), inv);
    }

    public JSONObject invoice(String serialNo) {
        return invoices.get(serialNo);
    }

    /** The relation saved for a bill key ("pur_invoice_<id>" in AWS mode, the bill id in Xh mode), or null. */
    public JSONObject relation(String billKey) {
        return relations.get(billKey);
    }

    /** The requests received so far, each {api, params}, oldest first. */
    public synchronized List<JSONObject> received() {
        return new ArrayList<>(received);
    }

    /**
     * The message the select page's socket pushes to the form when the user picks invoices there: only for a
     * linkKey this server gave out and invoices it holds.
     */
    public String selectOnPage(String linkKey, List<String> serialNos) {
        JSONObject msg = new JSONObject(new LinkedHashMap<>());
        if (!linkKeys.contains(linkKey) || !invoices.keySet().containsAll(serialNos)) {
            msg.put("success", false);
            return msg.toJSONString();
        }
        msg.put("success", true);
        msg.put("option", JSON.parseObject("{\"data\":{\"invoiceSerialNos\":\"" + String.join(",", serialNos) + "\"}}"));
        return msg.toJSONString();
    }

    private synchronized void keep(String api, Object params) {
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("api", api);
        r.put("params", JSON.toJSON(params));
        received.add(r);
    }

    private static Map<String, Object> answer(String errcode, String description) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", OK.equals(errcode));
        m.put("errcode", errcode);
        m.put("description", description);
        return m;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean signOk(JSONObject p) {
        String secret = secrets.get(p.getString("client_id"));
        return secret != null && md5(p.getString("client_id") + secret + p.getString("timestamp")).equalsIgnoreCase(p.getString("sign"));
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                out.add(String.valueOf(o));
            }
        } else if (value != null && !value.toString().isEmpty()) {
            out.addAll(Arrays.asList(value.toString().split(",")));
        }
        return out;
    }

    private String missing(List<String> serialNos) {
        for (String s : serialNos) {
            if (!invoices.containsKey(s)) {
                return s;
            }
        }
        return null;
    }

    /** An invoice is used by one bill at a time. */
    private String usedElsewhere(List<String> serialNos, String billKey) {
        for (Map.Entry<String, JSONObject> rel : relations.entrySet()) {
            if (!rel.getKey().equals(billKey)) {
                for (String s : serialNos) {
                    if (strings(rel.getValue().get("serialNos")).contains(s)) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    private Map<String, Object> saveRelation(String billKey, String billNo, List<String> serialNos, String status) {
        String absent = missing(serialNos);
        if (absent != null) {
            return answer("1001", "发票不存在: " + absent);
        }
        String used = usedElsewhere(serialNos, billKey);
        if (used != null) {
            return answer("1005", "发票已被其他单据关联: " + used);
        }
        JSONObject rel = new JSONObject(new LinkedHashMap<>());
        rel.put("billNo", billNo);
        rel.put("serialNos", serialNos);
        rel.put("status", status);
        relations.put(billKey, rel);
        return answer(OK, "保存成功");
    }

    private List<JSONObject> invoiceData(List<String> serialNos, String buyerTaxNos) {
        List<JSONObject> out = new ArrayList<>();
        for (String s : serialNos) {
            JSONObject inv = invoices.get(s);
            if (inv != null && (buyerTaxNos == null || Arrays.asList(buyerTaxNos.split("=")).contains(inv.getString("buyerTaxNo")))) {
                JSONObject data = new JSONObject(new LinkedHashMap<>(inv));
                data.remove("voided");
                out.add(data);
            }
        }
        return out;
    }

    /** Why a submitted invoice fails the check (a field left blank is not compared), or null when it passes. */
    private String checkFailure(JSONObject row, String ticketParam, String buyerName, String buyerTaxNo) {
        JSONObject inv = invoices.get(row.getString("serialNo"));
        if (inv == null) {
            return "发票不存在";
        }
        if (inv.getBooleanValue("voided")) {
            return "发票已作废";
        }
        for (String key : new String[] {"invoiceCode", "invoiceNo", "invoiceDate", "checkCode"}) {
            String given = row.getString(key);
            if (given != null && !given.trim().isEmpty() && !given.equals(inv.getString(key))) {
                return "发票信息不一致: " + key;
            }
        }
        if (row.containsKey("totalAmount") && inv.getBigDecimal("totalAmount").compareTo(new BigDecimal(row.getString("totalAmount"))) != 0) {
            return "价税合计不一致";
        }
        if (row.containsKey("invoiceAmount") && inv.getBigDecimal("amount").compareTo(new BigDecimal(row.getString("invoiceAmount"))) != 0) {
            return "不含税金额不一致";
        }
        String ticket = ticketParam == null ? "11111" : ticketParam;
        if (ticket.charAt(1) == '1' && buyerName != null && !buyerName.equals(inv.getString("buyerName"))) {
            return "购方名称不一致";
        }
        if (ticket.charAt(2) == '1' && buyerTaxNo != null && !buyerTaxNo.equals(inv.getString("buyerTaxNo"))) {
            return "购方税号不一致";
        }
        return null;
    }

    /** The integration service's script API, AWS mode. */
    public class Isc {
        public Object invokeScriptApi2(String apiNumber, Map<String, Object> params, Object context) {
            keep(apiNumber, params);
            JSONObject p = (JSONObject) JSON.toJSON(params);
            if (!domain.equals(p.getString("uri"))) {
                return null;
            }
            switch (apiNumber) {
                case "KD_SRM_AWS_GETLINKKEY": {
                    Map<String, Object> m = answer(OK, "");
                    String linkKey = UUID.randomUUID().toString();
                    linkKeys.add(linkKey);
                    m.put("linkKey", linkKey);
                    return m;
                }
                case "KD_SRM_AWS_GETTOKEN": {
                    if (!signOk(p)) {
                        return answer("1101", "签名错误");
                    }
                    Map<String, Object> m = answer(OK, "");
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, p.getString("client_id"));
                    m.put("access_token", token);
                    return m;
                }
                case "KD_SRM_AWS_INVOICE_QUERY": {
                    if (!tokens.containsKey(p.getString("access_token"))) {
                        return answer("1102", "token无效");
                    }
                    Map<String, Object> m = answer(OK, "");
                    m.put("data", invoiceData(strings(p.get("serialNo")), p.getString("taxNo")));
                    return m;
                }
                case "KD_SRM_AWS_CHECKINVOICE":
                    return awsCheck(p);
                default:
                    break;
            }
            if (!signOk(p)) {
                return answer("1101", "签名错误");
            }
            String billKey = p.getString("bxd_key");
            switch (apiNumber) {
                case "KD_SRM_AWS_GETUSERKEY": {
                    Map<String, Object> m = answer(OK, "");
                    String userKey = UUID.randomUUID().toString();
                    JSONObject session = new JSONObject();
                    session.put("bxd_key", billKey);
                    session.put("billNumber", p.getString("billNumber"));
                    session.put("serialNos", strings(p.get("invoiceSerialNos")));
                    userKeys.put(userKey, session);
                    m.put("userKey", userKey);
                    return m;
                }
                case "KD_SRM_AWS_CACHE": {
                    // the invoices already on the bill, shown as selected on the select page
                    JSONArray data = p.getJSONArray("data");
                    List<String> serialNos = data == null || data.isEmpty() ? new ArrayList<>() : strings(data.getJSONObject(0).get("fid"));
                    Map<String, Object> m = saveRelation(billKey, p.getString("billnumber"), serialNos, "0");
                    m.put("userKey", "");
                    return m;
                }
                case "KD_SRM_AWS_INVOICE_SAVE": {
                    JSONArray data = p.getJSONArray("data");
                    List<String> serialNos = new ArrayList<>();
                    for (int i = 0; data != null && i < data.size(); i++) {
                        serialNos.addAll(strings(data.getJSONObject(i).get("fid")));
                    }
                    return saveRelation(billKey, p.getString("billnumber"), serialNos, "0");
                }
                case "KD_SRM_AWS_UPDATESTATUS": {
                    JSONObject rel = relations.get(billKey);
                    if (rel == null) {
                        return answer("1004", "单据不存在: " + billKey);
                    }
                    rel.put("status", p.getString("expenseStatus"));
                    return answer(OK, "更新成功");
                }
                case "KD_SRM_AWS_DELETEINVOICE":
                    return relations.remove(billKey) == null ? answer("1004", "单据不存在: " + billKey) : answer(OK, "删除成功");
                default:
                    return answer("1000", "未知接口: " + apiNumber);
            }
        }

        private Map<String, Object> awsCheck(JSONObject p) {
            String clientId = tokens.get(p.getString("access_token"));
            if (clientId == null || !clientId.equals(p.getString("clientId"))) {
                return answer("1102", "token无效");
            }
            JSONArray rows = p.getJSONArray("invoiceData");
            if (rows == null || rows.isEmpty()) {
                return answer("1003", "无查验发票");
            }
            List<Map<String, Object>> results = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                String failure = checkFailure(row, p.getString("ticketParam"), p.getString("checkBuyerName"), p.getString("checkBuyerTaxNo"));
                JSONObject inv = invoices.get(row.getString("serialNo"));
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("success", failure == null);
                r.put("description", failure == null ? "查验通过" : failure);
                r.put("serialNo", row.getString("serialNo"));
                r.put("invoiceNo", row.getString("invoiceNo"));
                if (failure == null) {
                    r.put("totalAmount", inv.getBigDecimal("totalAmount").toPlainString());
                    r.put("totalTaxAmount", inv.getBigDecimal("taxAmount").toPlainString());
                    for (String key : new String[] {"buyerName", "buyerTaxNo", "salerName", "salerTaxNo", "checkCode"}) {
                        r.put(key, inv.get(key));
                    }
                }
                results.add(r);
            }
            Map<String, Object> m = answer(OK, "查验完成");
            m.put("data", results);
            return m;
        }
    }

    /** The invoice app's FpzsService, Xh mode. */
    public class Fpzs {
        public Object check(Map<String, Object> params) {
            keep("check", params);
            JSONObject p = (JSONObject) JSON.toJSON(params);
            List<String> serialNos = p.containsKey("serialNo") ? strings(p.get("serialNo"))
                    : relations.containsKey(p.getString("billId")) ? strings(relations.get(p.getString("billId")).get("serialNos")) : new ArrayList<>();
            if (serialNos.isEmpty()) {
                return answer("1003", "无查验发票");
            }
            for (String s : serialNos) {
                JSONObject row = new JSONObject();
                row.put("serialNo", s);
                String failure = checkFailure(row, null, null, null);
                if (failure != null) {
                    return answer("1002", failure + ": " + s);
                }
            }
            Map<String, Object> m = answer(OK, "查验通过");
            Map<String, Object> data = new HashMap<>();
            data.put("data", invoiceData(serialNos, null));
            m.put("data", data);
            return m;
        }

        public Object save(Map<String, Object> params) {
            keep("save", params);
            JSONObject p = (JSONObject) JSON.toJSON(params);
            List<String> serialNos = new ArrayList<>();
            JSONArray data = p.getJSONArray("invoiceData");
            for (int i = 0; data != null && i < data.size(); i++) {
                serialNos.add(data.getJSONObject(i).getString("serialNo"));
            }
            if (!permittedOrgs.contains(p.getLong("orgId"))) {
                return answer("1201", "组织无收票权限");
            }
            return saveRelation(p.getString("billId"), p.getString("billNo"), serialNos, p.getString("status"));
        }

        public Object delete(Map<String, Object> params) {
            keep("delete", params);
            String billId = String.valueOf(params.get("billId"));
            return relations.remove(billId) == null ? answer("1004", "单据不存在: " + billId) : answer(OK, "删除成功");
        }

        public Object query(List<String> serialNos) {
            keep("query", serialNos);
            Map<String, Object> m = answer(OK, "");
            m.put("data", invoiceData(serialNos, null));
            return m;
        }

        public Object queryVerify(Map<String, Object> params) {
            keep("queryVerify", params);
            Map<String, Object> m = answer(OK, "");
            m.put("data", invoiceData(strings(params.get("serialNos")), null));
            return m;
        }

        public Object queryPermissionByOrgId(Long orgId) {
            keep("queryPermissionByOrgId", orgId);
            return permittedOrgs.contains(orgId) ? answer(OK, "") : answer("1201", "组织无收票权限");
        }

        public Object signInvoice(List<String> serialNos) {
            keep("signInvoice", serialNos);
            return sign(serialNos, true);
        }

        public Object unSignInvoice(List<String> serialNos) {
            keep("unSignInvoice", serialNos);
            return sign(serialNos, false);
        }

        private Object sign(List<String> serialNos, boolean signed) {
            String absent = missing(serialNos);
            if (absent != null) {
                return answer("1001", "发票不存在: " + absent);
            }
            for (String s : serialNos) {
                if (invoices.get(s).getBooleanValue("signed") == signed) {
                    return answer("1006", (signed ? "发票已签收: " : "发票未签收: ") + s);
                }
            }
            for (String s : serialNos) {
                invoices.get(s).put("signed", signed);
            }
            return answer(OK, "");
        }
    }
}
