// Replacement for the external ERP web API, not the real server: a loopback HTTP server.
package kd.bos.stub.erpwebapi;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the calls {@code POST /K3Cloud/<service>.json} with body {"parameters":[...]}:
 * <ul>
 * <li>auth.login [dataCenter, user, pwd, lcid]: checks the accounts added with
 * {@link #addUser}; LoginResultType 1 and a session cookie, else 0.</li>
 * <li>form.Save [formId, {"Model":{...}}]: keeps the bill (FID given or assigned);
 * form.View [formId, {"Id"|"Number"}]: answers the kept bill.</li>
 * <li>any other service (a custom call) [{"FormId", "Model"?, filter fields...}]: keeps the Model
 * when given, and answers the kept bills of FormId whose fields equal the filter fields.</li>
 * </ul>
 * Every call but the login needs the session cookie. Received calls are kept in {@link #getCalls()}.
 */
public final class ErpWebApiServer {

    private static final String PATH = "/K3Cloud/";
    private static final String SESSION_COOKIE = "webapi-session";

    private final HttpServer server;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /**
     * Sessions stay valid for the life of this server and never expire. A real web API server
     * drops idle sessions and then answers with the session-lost error, which this stub gives only
     * for an unknown cookie.
     */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Map<Long, JSONObject>> bills = new ConcurrentHashMap<>();
    private final List<String> calls = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(100000L);

    private ErpWebApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Starts a server on a free loopback port. */
    public static ErpWebApiServer start() {
        try {
            return new ErpWebApiServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getHost() {
        return server.getAddress().getAddress().getHostAddress();
    }

    public void stop() {
        server.stop(0);
    }

    public void addUser(String dataCenter, String user, String pwd) {
        users.put(dataCenter + "/" + user, pwd);
    }

    /** The kept bills of a form, by FID. */
    public Map<Long, JSONObject> getBills(String formId) {
        return bills.getOrDefault(formId, new LinkedHashMap<>());
    }

    /** The services called, in order ("<service> <parameters>"). */
    public synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String service = exchange.getRequestURI().getPath().substring(PATH.length()).replace(".json", "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONArray params = new JSONObject(body).getJSONArray("parameters");
            synchronized (this) {
                calls.add(service + " " + params);
            }
            if (service.equals("auth.login")) {
                login(exchange, params);
                return;
            }
            // The whole Cookie header must equal one stored "name=value" text, so a request that
            // carries any other cookie alongside the session is refused here. A real HTTP server
            // reads each cookie in the header separately.
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie == null || !sessions.containsKey(cookie)) {
                reply(exchange, 200, error("session lost, please log in"));
                return;
            }
            if (service.startsWith("form.")) {
                reply(exchange, 200, formOperation(service.substring(service.lastIndexOf('.') + 1), params));
            } else {
                reply(exchange, 200, custom(params.getJSONObject(0)));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, error(String.valueOf(e)));
        }
    }

    private void login(HttpExchange exchange, JSONArray params) throws IOException {
        String pwd = users.get(params.getString(0) + "/" + params.getString(1));
        JSONObject answer = new JSONObject();
        if (pwd != null && pwd.equals(params.getString(2))) {
            String session = SESSION_COOKIE + "=" + UUID.randomUUID();
            sessions.put(session, params.getString(1));
            exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/K3Cloud");
            answer.put("LoginResultType", 1).put("Message", "");
        } else {
            answer.put("LoginResultType", 0).put("Message", "user or password is wrong");
        }
        reply(exchange, 200, answer);
    }

    private JSONObject formOperation(String operation, JSONArray params) {
        String formId = params.getString(0);
        JSONObject data = params.getJSONObject(1);
        if ("Save".equals(operation)) {
            JSONObject model = save(formId, data.getJSONObject("Model"));
            return success(new JSONObject().put("Id", model.getLong("FID")).put("Number", model.optString("FBillNo")));
        } else if ("View".equals(operation)) {
            for (JSONObject model : bills.getOrDefault(formId, new LinkedHashMap<>()).values()) {
                if (model.optLong("FID") == data.optLong("Id", -1L) || model.optString("FBillNo").equals(data.optString("Number", null))) {
                    return success(new JSONObject().put("Result", model));
                }
            }
            return error("bill not found");
        }
        return error("operation " + operation + " is not supported");
    }

    private JSONObject custom(JSONObject param) {
        String formId = param.optString("FormId", null);
        if (formId == null) {
            return error("FormId is required");
        }
        JSONArray data = new JSONArray();
        if (param.has("Model")) {
            data.put(save(formId, param.getJSONObject("Model")));
        } else {
            for (JSONObject model : bills.getOrDefault(formId, new LinkedHashMap<>()).values()) {
                boolean match = true;
                for (String key : param.keySet()) {
                    if (!"FormId".equals(key) && !String.valueOf(param.get(key)).equals(String.valueOf(model.opt(key)))) {
                        match = false;
                    }
                }
                if (match) {
                    data.put(model);
                }
            }
        }
        return new JSONObject().put("IsSuccess", true).put("Data", data);
    }

    private JSONObject save(String formId, JSONObject model) {
        long id = model.optLong("FID", 0L);
        if (id == 0L) {
            id = ids.incrementAndGet();
            model.put("FID", id);
        }
        bills.computeIfAbsent(formId, k -> new ConcurrentHashMap<>()).put(id, model);
        return model;
    }

    private static JSONObject success(JSONObject result) {
        return new JSONObject().put("Result", result.put("ResponseStatus", new JSONObject().put("IsSuccess", true)));
    }

    private static JSONObject error(String message) {
        JSONObject status = new JSONObject().put("IsSuccess", false)
                .put("Errors", new JSONArray().put(new JSONObject().put("Message", message)));
        return new JSONObject().put("Result", new JSONObject().put("ResponseStatus", status));
    }

    private static void reply(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
