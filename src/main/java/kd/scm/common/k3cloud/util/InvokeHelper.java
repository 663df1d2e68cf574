package kd.scm.common.k3cloud.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Calls the external ERP web API: every call is a POST of {"parameters":[...]} to
 * {@code <url><service>.json}. The login keeps the session cookie per base url, and the
 * later calls to that url send it back.
 */
public final class InvokeHelper {
    /**
     * Logged under K3CloudUtil, the shared log category of the ERP web API calls.
     */
    private static final Log log = LogFactory.getLog(K3CloudUtil.class);
    private static final String LOGIN_SERVICE = "auth.login";
    private static final String FORM_SERVICE = "form.";
    /**
     * Custom service used when the caller names none.
     */
    private static final String CUSTOM_SERVICE = "custom.execute";
    private static final String SUFFIX = ".json";
    private static final int TIMEOUT = 30000;
    /**
     * Keyed by the base url exactly as callers pass it, so two spellings of one server keep
     * separate sessions. A later login replaces the stored cookie.
     */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>(4);

    private InvokeHelper() {
    }

    /**
     * Logs in with (data center, user, password, locale); true when the answer's LoginResultType
     * is 1 (success).
     */
    public static boolean Login(String dataCenter, String user, String pwd, int lcid, String url) throws Exception {
        // The position of each argument matters: data center, user, password, locale id.
        JSONArray params = new JSONArray().put(dataCenter).put(user).put(pwd).put(lcid);
        Object answer = post(url, LOGIN_SERVICE, params, true);
        return answer instanceof JSONObject && ((JSONObject) answer).optInt("LoginResultType") == 1;
    }

    /**
     * The parameter map is sent as one argument (a JSON object).
     */
    public static JSONArray getJsonParam(Map<String, Object> param) {
        return new JSONArray().put(new JSONObject(param));
    }

    public static Object Custome(String serviceName, JSONArray params, String url) throws Exception {
        return post(url, serviceName == null ? CUSTOM_SERVICE : serviceName, params, false);
    }

    /**
     * Runs a standard operation (Save, View, ...) of a form; the data may be a JSON text, a Map or
     * a JSON object.
     */
    public static Object invokeStandardOperation(String opr, String formid, Object param, String url) throws Exception {
        // A String is parsed as JSON text. Anything else goes through JSONObject.wrap, so a Map
        // becomes a JSON object.
        Object data = param instanceof String ? new JSONTokener((String) param).nextValue() : JSONObject.wrap(param);
        return post(url, FORM_SERVICE + opr, new JSONArray().put(formid).put(data), false);
    }

    private static Object post(String url, String service, JSONArray params, boolean login) throws Exception {
        // The base url is joined without a separator, so it must end with one: url + "auth.login"
        // + ".json".
        HttpURLConnection conn = (HttpURLConnection) new URL(url + service + SUFFIX).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        String session = SESSIONS.get(url);
        // A login never sends the stored cookie, so it always opens a fresh session.
        if (!login && session != null) {
            conn.setRequestProperty("Cookie", session);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(new JSONObject().put("parameters", params).toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        String body;
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            body = read(in);
        }
        if (status >= 400) {
            throw new IllegalStateException("ERP web API " + service + " answered HTTP " + status + ": " + body);
        }
        // The cookie is stored whenever the answer sets one, before Login checks LoginResultType.
        if (login) {
            String cookie = conn.getHeaderField("Set-Cookie");
            if (cookie != null) {
                // Only the name=value pair is kept and the attributes are dropped. When there are
                // several Set-Cookie headers, getHeaderField returns the last one.
                SESSIONS.put(url, cookie.split(";", 2)[0]);
            }
        }
        log.debug("ERP web API {} answered {}", service, body);
        // A blank answer gives null. Otherwise the first JSON value is returned, which may be an
        // object, an array or a plain value.
        return body.trim().isEmpty() ? null : new JSONTokener(body).nextValue();
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }
}
