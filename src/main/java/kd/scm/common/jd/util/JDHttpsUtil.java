/*
 * Sends a URL-encoded form as a UTF-8 POST over HttpURLConnection and returns the response text
 * decoded as UTF-8. Each call opens its own connection and shares no state with other calls. The
 * body is read from the input stream below status 400 and from the error stream otherwise, so the
 * server's error text goes into the exception. Any status other than 200 then fails.
 */
package kd.scm.common.jd.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.scm.common.ecapi.errorcode.EcApiErrorCode;
import kd.scm.common.ecapi.exception.EcApiException;

/**
 * Form POSTs to the JD VOP API.
 */
public class JDHttpsUtil {

	private static final int CONNECT_TIMEOUT = 10000;
	/**
	 * Timeouts are in milliseconds: 10 s to connect and 30 s for each read.
	 */
	private static final int READ_TIMEOUT = 30000;

	private JDHttpsUtil() {
	}

	/**
	 * POSTs the form body (k=v&k=v, sent as given) to the URL and answers the response body. A failed connection or an
	 * HTTP error status throws EcApiException.
	 */
	public static String httpsJDPost(String url, String formBody) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(formBody.getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			// A 201 or 204 still reads the normal stream, but it then throws below because only
			// 200 passes.
			String text = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
			if (status != HttpURLConnection.HTTP_OK) {
				throw new EcApiException(EcApiErrorCode.API_ERROR, url + " HTTP " + status + " " + text);
			}
			return text;
		} catch (IOException e) {
			// I/O failures, including timeouts, become EcApiException carrying the URL and the
			// exception's text.
			throw new EcApiException(EcApiErrorCode.API_ERROR, url + " " + e);
		}
	}

	private static String read(InputStream in) throws IOException {
		// getErrorStream may give null when the server sent no error body, so that case yields ""
		// instead of failing.
		if (in == null) {
			return "";
		}
		try (InputStream input = in) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] bytes = new byte[4096];
			int len;
			while ((len = input.read(bytes)) != -1) {
				buffer.write(bytes, 0, len);
			}
			return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
