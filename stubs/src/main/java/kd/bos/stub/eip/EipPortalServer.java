// Replacement for the buyer ERP's EIP portal (easportal/eip, HTTP), not the real server: a loopback HTTP server
// that keeps what it receives and answers from what it keeps.
package kd.bos.stub.eip;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers {"success", "errorCode", "message", "data"} to:
 * <ul>
 * <li>POST /easportal/eip/login (form user, password): a token for an account added with {@link #addUser}.</li>
 * <li>POST /easportal/eip/api/{interfaceId}?token=.. (JSON body): a "..._Query" interface answers
 * {"data": [records]}, the records added for it with {@link #addRecord} whose fields equal every body entry; any
 * other interface keeps the body and answers {"interfaceId", "count"} (bodies kept for it so far). An interface
 * named in {@link #reject} answers success false.</li>
 * </ul>
 */
public final class EipPortalServer {
    private final HttpServer server;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<Map<String, Object>>> records = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> received = new ConcurrentHashMap<>();
    private final Map<String, String> rejected = new ConcurrentHashMap<>();

    private EipPortalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/easportal/eip/", this::handle);
        server.start();
    }

    /** Starts a portal on a free loopback port. */
    public static EipPortalServer start() {
        try {
            return new EipPortalServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The address for the setting scm.eip.host, e.g. http://127.0.0.1 (the loopback address of this JVM). */
    public String getHost() {
        return "http://" + server.getAddress().getAddress().getHostAddress();
    }

    /** The port for the setting scm.eip.port. */
    public String getPort() {
        return String.valueOf(server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    public void addUser(String user, String password) {
        users.put(user, password);
    }

    /** A record of the ERP that the query interface answers. */
    public void addRecord(String queryInterfaceId, Map<String, Object> record) {
        records.computeIfAbsent(queryInterfaceId, k -> new ArrayList<>()).add(record);
    }

    public void reject(String interfaceId, String message) {
        rejected.put(interfaceId, message);
    }

    /** The bodies kept for a (non-query) interface, oldest first. */
    public List<Map<String, Object>> received(String interfaceId) {
        return new ArrayList<>(received.getOrDefault(interfaceId, new ArrayList<>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (path.endsWith("/login")) {
                answer = login(form(body));
            } else if (path.contains("/api/")) {
                answer = tokens.contains(query.get("token"))
                        ? call(path.substring(path.lastIndexOf('/') + 1), JSON.parseObject(body))
                        : fail("401", "token invalid");
            } else {
                answer = fail("404", "no such service: " + path);
            }
        } catch (RuntimeException e) {
            answer = fail("500", String.valueOf(e.getMessage()));
        }
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject login(Map<String, String> form) {
        String password = users.get(form.get("user"));
        if (password == null || !password.equals(form.get("password"))) {
            return fail("401", "user or password wrong");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return ok(token);
    }

    private JSONObject call(String interfaceId, JSONObject param) {
        if (rejected.containsKey(interfaceId)) {
            return fail("500", rejected.get(interfaceId));
        }
        JSONObject data = new JSONObject();
        if (interfaceId.endsWith("_Query")) {
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> record : records.getOrDefault(interfaceId, new ArrayList<>())) {
                if (param == null || param.entrySet().stream().allMatch(e -> String.valueOf(e.getValue()).equals(String.valueOf(record.get(e.getKey()))))) {
                    found.add(record);
                }
            }
            data.put("data", found);
        } else {
            List<Map<String, Object>> kept = received.computeIfAbsent(interfaceId, k -> new ArrayList<>());
            synchronized (kept) {
                kept.add(param == null ? new HashMap<>() : param);
                data.put("count", kept.size());
            }
            data.put("interfaceId", interfaceId);
        }
        return ok(data);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static JSONObject ok(Object data) {
        JSONObject json = new JSONObject();
        json.put("success", true);
        json.put("errorCode", "0");
        json.put("data", data);
        return json;
    }

    private static JSONObject fail(String code, String message) {
        JSONObject json = new JSONObject();
        json.put("success", false);
        json.put("errorCode", code);
        json.put("message", message);
        return json;
    }
}
