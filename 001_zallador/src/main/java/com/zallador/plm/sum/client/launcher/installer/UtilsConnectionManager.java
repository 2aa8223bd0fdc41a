package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Opens HTTP(S) requests to the servers and reads their answers. The JVM-wide proxy and SSL
 * settings apply to every connection opened here.
 */
public final class UtilsConnectionManager {

	private static final int CONNECTION_TIME_OUT = 900000; // 15 minutes

	private UtilsConnectionManager() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Opens a connection, sets the method and headers and, when postData is given, sends it as the
	 * request body. The request is sent but the response is not read yet.
	 *
	 * @param url the address to call
	 * @param method the HTTP method, e.g. GET or POST
	 * @param headers the request headers, may be null
	 * @param postData the request body, null for none
	 * @return the open connection
	 * @throws IOException if the connection cannot be opened or the body cannot be sent
	 */
	public static HttpURLConnection connectionAndRequestOpen(String url, String method, Map<String, String> headers,
			byte[] postData) throws IOException {
		SUMLogger.logDebug("[UtilsConnectionManager] " + method + " " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Only the connect phase is bounded (900000 ms = 15 min). No read timeout is set here.
		conn.setConnectTimeout(CONNECTION_TIME_OUT);
		conn.setRequestMethod(method);
		if (headers != null) {
			// Headers go on before getOutputStream, because that call connects the request.
			headers.forEach(conn::setRequestProperty);
		}
		if (postData != null) {
			conn.setDoOutput(true);
			// Taken from the byte count, e.g. a 12-byte body sends "12".
			conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
			try (OutputStream os = conn.getOutputStream()) {
				os.write(postData);
				os.flush();
			}
		}
		return conn;
	}

	/**
	 * Reads the whole response body as UTF-8 text.
	 */
	public static String connectionResponseRead(HttpURLConnection connection) throws IOException {
		// For an error status HttpURLConnection throws here instead of returning the body. An
		// empty body gives "".
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
