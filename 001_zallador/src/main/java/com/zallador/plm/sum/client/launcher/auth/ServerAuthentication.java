/*
 * Obtains access and refresh tokens per server from its /services/auth endpoint over HTTPS and
 * hands out valid access tokens later. generateTokens posts the username and password as JSON. On
 * HTTP 200 it parses and caches a Token; otherwise the server's error body becomes a status
 * through LoginResult. getAccessToken requires a prior successful generateTokens for the same
 * server string. Once the token's lifetime has passed, it posts the refresh token to the same
 * endpoint and replaces the cached entry. The cache is a static synchronized map shared by every
 * instance and thread.
 */
package com.zallador.plm.sum.client.launcher.auth;

import com.zallador.plm.sum.client.launcher.exceptions.ServiceException;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.UtilsConnectionManager;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerAuthentication {
	private static final String ACCESS_TOKEN_STR = "access_token";
	private static final String AUTH_URI = "/services/auth";
	private static final String REFRESH_TOKEN_STR = "refresh_token";
	/**
	 * Keys are the server strings exactly as callers pass them, so "host" and "host:443" are
	 * separate entries.
	 */
	private static final Map<String, Token> tokenMap = Collections.synchronizedMap(new HashMap<String, Token>());

	public IStatus generateTokens(final String server, final String username, final char[] password)
			throws ServiceException, UnknownHostException {
		URI authServer = null;
		HttpURLConnection connection = null;
		try {
			authServer = getAuthURI(server);

			final byte[] postData = getCredentialsJson(username, password).getBytes(StandardCharsets.UTF_8);
			connection = UtilsConnectionManager.connectionAndRequestOpen(authServer.toString(), "POST",
					defaultHeaders(), postData);
			// Only 200 counts as success; any other code makes the error stream be read instead.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				tokenMap.put(server, parseTokenResult(connection));
				IStatus result = new Status(this.getClass().getSimpleName(), Code.OK, null, null);
				return result;
			}

			// The error body must be JSON with type, title, status and detail, or a JSONException
			// is wrapped below as a ServiceException.
			return getErrorResult(connection).getResult();
		} catch (UnknownHostException uhe) {
			throw uhe;
		} catch (Exception e) {
			final String msg = "Unable to retrieve token from: " + authServer;
			SUMLogger.logError(msg, e);
			throw new ServiceException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static Map<String, String> defaultHeaders() {
		final Map<String, String> connectionProps = new HashMap<>();
		connectionProps.put("Content-Type", "application/json");
		connectionProps.put("Accept", "application/json");
		return connectionProps;
	}

	private static LoginResult getErrorResult(final HttpURLConnection connection) throws IOException, JSONException {
		final String raw = Utils.convertInputStreamToString(connection.getErrorStream()).trim();
		final JSONObject obj = new JSONObject(raw);

		final LoginResult result = new LoginResult();
		result.type = obj.getString("type");
		result.title = obj.getString("title");
		result.status = obj.getLong("status");
		result.detail = obj.getString("detail");

		return result;
	}

	private static Token parseTokenResult(final HttpURLConnection connection) throws IOException, JSONException {
		final String raw = Utils.convertInputStreamToString(connection.getInputStream()).trim();

		final JSONObject obj = new JSONObject(raw);

		final Token token = new Token();

		// All four fields are required. The constructor stamps lastRefreshed when the response is
		// parsed, so expiry is counted from then.
		token.expiresIn = obj.getLong("expires_in");
		token.refreshToken = obj.getString(REFRESH_TOKEN_STR);
		token.accessToken = obj.getString(ACCESS_TOKEN_STR);
		token.refreshExpiresIn = obj.getLong("refresh_expires_in");

		return token;
	}

	/**
	 * Refreshes the access token for {@code server} if it has expired
	 *
	 * @param server The address of the server
	 * @throws ServiceException If the access token could not be refreshed
	 */
	public static void refreshAccessToken(final String server) throws ServiceException {
		// Assumes an entry exists; getAccessToken checks this before calling.
		Token token = tokenMap.get(server);

		// Only refresh access token if it has expired
		if (LocalDateTime.now().isBefore(token.lastRefreshed.plusSeconds(token.expiresIn))) {
			return;
		}

		HttpURLConnection connection = null;
		try {
			String requestBody = getRefreshTokenJson(token.refreshToken);
			URI authURI = getAuthURI(server);

			SUMLogger.logDebug("Refreshing access token");
			SUMLogger.logDebug("Sending a post request to: " + AUTH_URI);

			connection = UtilsConnectionManager.connectionAndRequestOpen(authURI.toString(), "POST", defaultHeaders(),
					requestBody.getBytes(StandardCharsets.UTF_8));

			int responseCode = connection.getResponseCode();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				String msg = "Could not refresh access token. Service returned status code: " + responseCode
						+ ". Service response: "
						+ Utils.convertInputStreamToString(connection.getErrorStream()).trim();

				SUMLogger.logError(msg);
				throw new ServiceException(msg);
			}

			// Parse access token and store result
			token = parseTokenResult(connection);
			tokenMap.put(server, token);
			SUMLogger.logDebug("Access token was refreshed successfully");
		} catch (Exception e) {
			SUMLogger.logError("Could not refresh access token", e);
			throw new ServiceException("Could not refresh access token", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Returns a valid access token for {@code server}
	 *
	 * @param server The address of the server
	 * @return A valid access token
	 * @throws ServiceException If the access token could not be refreshed
	 */
	public static String getAccessToken(final String server) throws ServiceException {
		if (!tokenMap.containsKey(server)) {
			// Unchecked and not a ServiceException, so callers that catch only ServiceException
			// will not see it.
			throw new IllegalStateException("You're not logged in to: " + server);
		}

		refreshAccessToken(server);

		return tokenMap.get(server).accessToken;
	}

	private static URI getAuthURI(final String server) throws URISyntaxException {
		return new URI("https://" + server + AUTH_URI);
	}

	private static String getCredentialsJson(final String username, final char[] password) throws JSONException {
		return new JSONObject().put("username", username).put("password", new String(password)).toString();
	}

	private static String getRefreshTokenJson(final String refreshToken) throws JSONException {
		return new JSONObject().put(REFRESH_TOKEN_STR, refreshToken).toString();
	}

	static class Token {
		LocalDateTime lastRefreshed;
		long expiresIn;
		String refreshToken;
		String accessToken;
		long refreshExpiresIn;

		public Token() {
			lastRefreshed = LocalDateTime.now();
		}
	}

	static class LoginResult {
		String type;
		String title;
		long status;
		String detail;

		/**
		 * Both branches use the credentials-validation code: 401 gets the code's generic message,
		 * and any other status carries the server's detail text.
		 */
		IStatus getResult() {
			if (status == 401) {
				return new Status(this.getClass().getSimpleName(), Code.ERROR_CREDENTIALS_VALIDATION,
						Code.ERROR_CREDENTIALS_VALIDATION.getMessage());
			} else {
				return new Status(this.getClass().getSimpleName(), Code.ERROR_CREDENTIALS_VALIDATION, detail);
			}
		}
	}
}
