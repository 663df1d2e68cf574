/*
 * Calls the EIP portal through one shared java.net.http HttpClient. Login posts the configured
 * user and password as a URL-encoded form and returns the token found in the answer's data field.
 * post sends JSON with a token as the token query parameter. Both go through send, which builds
 * the URL from the configured host and port and accepts only HTTP 200. send turns any other
 * status, I/O failure or interruption into KDBizException.
 */
package kd.scm.common.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.scm.common.eip.config.EipConfigration;

/**
 * EIP门户（easportal/eip）的登录和接口调用
 */
public final class ApiUtil {

    /**
     * One client serves every call with a 10 s connect timeout; send also gives each request a 30
     * s overall timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private ApiUtil() {
    }

    /**
     * 以设置中的账号登录门户，返回令牌
     */
    public static String Login() {
        String body = "user=" + encode(EipConfigration.getUSER()) + "&password=" + encode(EipConfigration.getPASSWORD());
        JSONObject answer = JSON.parseObject(send("/easportal/eip/login", "application/x-www-form-urlencoded", body));
        // getBooleanValue yields false when success is absent, so a missing flag counts as a
        // failed login.
        if (!answer.getBooleanValue("success")) {
            throw new KDBizException("EIP登录失败：" + answer.getString("message"));
        }
        return answer.getString("data");
    }

    /**
     * 带令牌提交JSON，返回应答原文
     */
    public static String post(String path, String token, String json) {
        return send(path + "?token=" + encode(token), "application/json;charset=UTF-8", json);
    }

    private static String send(String pathAndQuery, String contentType, String body) {
        String url = EipConfigration.getHOST() + ':' + EipConfigration.getPORT() + pathAndQuery;
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
        try {
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                throw new KDBizException("EIP门户应答HTTP " + response.statusCode() + "：" + url);
            }
            return response.body();
        } catch (IOException e) {
            throw new KDBizException("EIP门户无法访问：" + url + "，" + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up can still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new KDBizException("EIP门户调用中断：" + url);
        }
    }

    private static String encode(String value) {
        // A null value becomes empty, so a missing setting sends "user=" rather than "user=null".
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
