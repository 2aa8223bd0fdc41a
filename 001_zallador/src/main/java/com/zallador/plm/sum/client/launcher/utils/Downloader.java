/*
 * Downloads files and fetches text or JSON responses over HTTP(S), handling proxy authentication,
 * bearer or basic credentials, manual redirect following and SHA-256 verification. The public
 * entry points install a JVM-wide proxy Authenticator and, except getFileContent, open their
 * connections through followRedirects, which re-applies a setup function (ping, authenticated GET
 * or authenticated POST) until a non-redirect response arrives. checkConnection forces the
 * response and, on failure, captures the server's error body. The static errStreamMessage and
 * errMessage fields keep the last failure text for callers. downloadFile streams the body to disk
 * while a Timer logs liveness, and records verified checksums in the caller's map so later calls
 * skip matching files.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.exceptions.ChecksumMismatchException;
import com.zallador.plm.sum.client.launcher.exceptions.InvalidProxyCredentialsException;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.UtilsConnectionManager;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * This class has utility methods that are responsible for file download.
 */
public class Downloader {

	/**
	 * Used as the connect timeout for downloads and POSTs, and divided by 3 (300000 ms, five
	 * minutes) as the period of the download monitor task.
	 */
	private static final int CONNECTION_TIME_OUT = 900000; // 15 minutes
	/**
	 * Connect timeout in milliseconds for the HEAD requests sent by pingServer.
	 */
	private static final int PING_CONNECTION_TIME_OUT = 5000;

	private static final String CONNECTION_CANNOT_BE_ESTABLISHED = "Network issue. Please, check your parameters and retry again. "
			+ "The connection cannot be established to ";

	private static final String CHECKSUM_MISMATCH_REPORTED =
			"The downloaded file is corrupted. Please, check if an antivirus program is preventing the download or parts "
					+ "of it. Check if a proxy or firewall is used, as these may trigger different rules impacting the download "
					+ "from the servers in use.";

	/**
	 * Hosts matched by isHostOrSubdomain; requests to these hosts or their subdomains get no
	 * Authorization header from setupConnectionAuth.
	 */
	private static final String BLOB_STORAGE_HOSTNAME = "blob.core.windows.net";
	private static final String CDN_HOSTNAME = "cdn.sdc.webmethods.io";

	/**
	 * Read chunk size for the download loop; progress and digest updates happen once per chunk.
	 */
	private static final int BUFFER_SIZE = 4096;

	// Details of the last connection failure, available to callers
	private static String errStreamMessage;
	/**
	 * Written by the error-printing helpers and logErrStream; nothing in this class clears them,
	 * so they keep the text of the most recent failure until a caller resets them.
	 */
	private static String errMessage;

	private Downloader() {
	}

	/**
	 * Returns the UTF-8 body of a single GET, or null when fileURL is null; it opens the
	 * connection directly, so redirects are not followed here, and any status other than 200
	 * raises an IOException.
	 */
	public static String getFileContent(String fileURL, String username, String password) throws IOException {
		String result = null;
		SUMLogger.logDebug("getFileContent: " + fileURL);
		if (fileURL != null) {
			URL url = new URL(fileURL);
			SUMLogger.logDebug("Try do get content of file: " + fileURL);
			// Installs the proxy Authenticator before opening the connection so a proxy challenge
			// during this request can be answered.
			setAuthenticator();
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			String authString = username + ":" + password;
			byte[] authEncBytes = Base64.getEncoder().encode(authString.getBytes("UTF-8"));
			String authStringEnc = new String(authEncBytes, "UTF-8");
			// The Basic header is always sent here, built from "username:password" encoded as
			// Base64 over UTF-8 bytes.
			httpConn.setRequestProperty("Authorization", "Basic " + authStringEnc);
			try {
				checkConnection(httpConn);
				int responseCode = httpConn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					try (InputStream inputStream = httpConn.getInputStream()) {
						result = IOUtils.toString(inputStream, "UTF-8");
					}
				} else {
					throw new IOException(CONNECTION_CANNOT_BE_ESTABLISHED + url);
				}
			} finally {
				httpConn.disconnect();
			}
		}
		return result;
	}

	/**
	 * Downloads a file from a URL
	 */
	public static void downloadFile(String fileURL, String saveDir, String name, String checksum, String username,
			String password, Map<String, String> fileChecksums, boolean requireAuth) throws IOException {
		// The skip compares the checksum against every value in the map regardless of key, so a
		// file stored under any name with the same checksum counts as already downloaded.
		SUMLogger.logDebug("downloadFile: " + fileURL);

		// Skip download if already downloaded file
		if (fileChecksums.containsValue(checksum)) {
			SUMLogger.logDebug("File " + name + " with checksum " + checksum
					+ " already exists and will not be downloaded again!");
			return;
		}

		if (fileURL != null) {
			URL url = new URL(fileURL);
			SUMLogger.logDebug("Try do download from " + url);
			setAuthenticator();
			Timer timer = new Timer();

			HttpURLConnection conn = null;
			try {
				// The loop runs while the counter is at least 0 and decrements first, so it makes
				// up to three attempts (at 2, 1 and 0); an attempt fails only when followRedirects
				// returns null.
				int numberOfRetries = 2;  // We allow 2 additional retries
				String token = null;
				if (requireAuth) {
					token = getAuthToken().orElse(null);
				}
				// Establish a connection to the redirect url
				while (numberOfRetries >= 0) {
					numberOfRetries--;
					// Passes token, username and password as the three params setupConnectionAuth
					// expects; a null token makes it fall back to Basic auth.
					conn = followRedirects(url, Downloader::setupConnectionAuth, token,
							username, password);
					if (conn != null) {
						break;
					}
				}
				if (conn == null) {
					throw new IOException(CONNECTION_CANNOT_BE_ESTABLISHED + url);
				}

				// Forces the request so that an error status throws here, after the server's error
				// body has been logged and stored.
				checkConnection(conn);
				int responseCode = conn.getResponseCode();
				// 204 is accepted too; it yields an empty file, and with a checksum given the
				// digest of zero bytes is compared.
				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
					downloadFileContent(saveDir, name, checksum, conn, timer, fileChecksums);
				} else {
					throw new IOException(CONNECTION_CANNOT_BE_ESTABLISHED + url);
				}
			} finally {
				// Cancelling the timer stops the progress task scheduled in downloadFileContent,
				// whether the download finished or threw.
				timer.cancel();
				if (conn != null) {
					conn.disconnect();
				}
			}
		} else {
			SUMLogger.logDebug("No download available for file: " + name);
		}

	}

	/**
	 * Downloads the content of the file from a URL.
	 */
	public static void downloadFileContent(String saveDir, String fileName, String checksum, HttpURLConnection conn, Timer timer,
			Map<String, String> fileChecksums) throws IOException {
		SUMLogger.logDebug("The file name on the filesystem will be " + fileName);
		SUMLogger.logDebug("Downloading " + fileName + " ...");

		// Content length is -1 when the server does not send it; part is then 0, so the progress
		// check below fires on every read.
		long fileSize = conn.getContentLengthLong();
		// Example: for a 1000000-byte file part is 100000, so a progress line is logged each time
		// about 100000 more bytes have arrived.
		long whole = 0, part = fileSize / 10;
		String saveFilePath = saveDir + File.separator + fileName;

		MessageDigest digest = null;
		try {
			// If SHA-256 cannot be loaded, digest stays null and both the checksum comparison and
			// the map update are skipped.
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			SUMLogger.logError("Cannot load checksumming algorithm.", e, Downloader.class.getName(), Level.SEVERE);
		}

		try (InputStream inputStream = conn.getInputStream();
				FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {
			byte percents = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead = -1;
			long downloaded = 0;
			Map<String, String> monitorDownloadMap = new HashMap<>();

			SUMLogger.logDebug("Saving as " + saveFilePath);

			final String bytesReadKey = "bytesRead";
			final String downloadedKey = "downloaded";

			// Starting the timer as a monitoring thread that will report a status every 5 minutes
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					SUMLogger.logDebug(fileName + " is still downloading... [" + monitorDownloadMap.get(bytesReadKey)
							+ " bytes in the buffer, " + monitorDownloadMap.get(downloadedKey)
							+ " bytes are downloaded] Please, don't kill the process!");
				}
			};
			// The task logs the latest chunk size and running total every five minutes; the caller
			// owns the timer and must cancel it.
			timer.scheduleAtFixedRate(task, CONNECTION_TIME_OUT / 3, CONNECTION_TIME_OUT / 3);

			while ((bytesRead = inputStream.read(buffer)) != -1) {
				// whole counts bytes since the last progress step and is reset when it reaches
				// part; downloaded is the running total shown by the monitor.
				whole += bytesRead;
				downloaded += bytesRead;

				monitorDownloadMap.put(bytesReadKey, Integer.toString(bytesRead));
				monitorDownloadMap.put(downloadedKey, Long.toString(downloaded));

				// Report progress on every 10%
				if (whole >= part) {
					whole = 0;
					percents += 10;
					SUMLogger.logDebug(fileName + " -> " + percents + "%");
				}

				outputStream.write(buffer, 0, bytesRead);

				// Hashes exactly the bytes written to disk, only when a server checksum was
				// supplied.
				if (checksum != null && digest != null) {
					digest.update(buffer, 0, bytesRead);
				}
			}
		}
		SUMLogger.logDebug(fileName + " -> 100%");
		if (checksum != null && digest != null) {
			String downloadChecksum = FileUtilsLauncher.bytesToHex(digest.digest());
			// The comparison ignores case, so upper- or lower-case hex checksums from the server
			// both match the hex of the local digest.
			if (!checksum.equalsIgnoreCase(downloadChecksum)) {
				SUMLogger.logError(CHECKSUM_MISMATCH_REPORTED);
				throw new ChecksumMismatchException("Checksum mismatch. Server checksum is " + checksum + ", while download checksum is " + downloadChecksum);
			}
			// Records the verified checksum under a key derived from the file name by Utils, which
			// the check at the start of downloadFile later matches on.
			fileChecksums.put(Utils.getOnlyComponentNameWithoutDotZip().apply(fileName), downloadChecksum);
		}
	}

	private static void setAuthenticator() {
		// Replaces the JVM-wide default Authenticator on every call, so the settings apply to all
		// connections in the process, not only this class's.
		Authenticator.setDefault(new Authenticator() {

			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				SUMLogger.logDebug("getPasswordAuthentication invoked.");
				if (getRequestorType() == Authenticator.RequestorType.PROXY) {
					SUMLogger.logDebug("A proxy is detected");
					String prot;
					// Chooses the proxy protocol by which host property is set: HTTP first, then
					// HTTPS, otherwise SOCKS.
					if (!"".equals(System.getProperty("http.proxyHost", ""))) {
						prot = "http";
					} else if (!"".equals(System.getProperty("https.proxyHost", ""))) {
						prot = "https";
					} else {
						prot = "socks";
					}
					String proxyHost = "", proxyPort = "", proxyUser = "", proxyPassword = "", nonProxyHosts = "";
					if ("http".equals(prot)) {
						SUMLogger.logDebug("getPasswordAuthentication invoked. port = " + prot);
						proxyHost = System.getProperty(prot + ".proxyHost", "");
						proxyPort = System.getProperty(prot + ".proxyPort", "80");
						proxyUser = System.getProperty(prot + ".proxyUser", "");
						proxyPassword = System.getProperty(prot + ".proxyPassword", "");
						nonProxyHosts = System.getProperty(prot + ".nonProxyHosts", "");
					} else if ("https".equals(prot)) {
						SUMLogger.logDebug("getPasswordAuthentication invoked. port = " + prot);
						proxyHost = System.getProperty(prot + ".proxyHost", "");
						proxyPort = System.getProperty(prot + ".proxyPort", "443");
						proxyUser = System.getProperty(prot + ".proxyUser", "");
						proxyPassword = System.getProperty(prot + ".proxyPassword", "");
						nonProxyHosts = System.getProperty(prot + ".nonProxyHosts", "");
					} else {
						SUMLogger.logDebug("getPasswordAuthentication invoked for SOCKS. port = " + prot);
						proxyHost = System.getProperty(prot + "ProxyHost", "");
						proxyPort = System.getProperty(prot + "ProxyPort", "1080");
						proxyUser = System.getProperty("java.net.socks.username", "");
						proxyPassword = System.getProperty("java.net.socks.password", "");
					}
					SUMLogger.logDebug("  -> proxy protocol: " + prot);
					SUMLogger.logDebug("  -> proxy host: " + proxyHost);
					SUMLogger.logDebug("  -> proxy port: " + proxyPort);
					SUMLogger.logDebug("  -> proxy user: " + proxyUser);
					SUMLogger.logDebug("  -> non proxy hosts: " + nonProxyHosts);

					// Credentials are returned only when the host and port asking for them equal
					// the configured proxy; e.g. with only http.proxyHost set, the port defaults
					// to "80" and must match the requesting port.
					if (getRequestingHost().equalsIgnoreCase(proxyHost) && Integer.parseInt(proxyPort) == getRequestingPort()) {
						SUMLogger.logDebug("getPasswordAuthentication invoked. proxyUser = " + proxyUser);
						return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
					}
				}
				SUMLogger.logDebug("getPasswordAuthentication invoked. Will return null ...");
				return null;
			}
		});
	}

	private static void checkConnection(HttpURLConnection conn) throws IOException {
		try {
			// Opening the input stream makes the connection throw for error statuses; the stream
			// itself is not used here.
			conn.getInputStream();
		} catch (IOException e) {
			logErrStream(conn);
			throw e;
		}
	}

	private static void logErrStream(HttpURLConnection conn) {
		// The error stream is null when the server sent no error body, in which case nothing is
		// logged or stored.
		try (InputStream errStream = conn.getErrorStream()) {
			if (errStream != null) {
				StringBuilder sb = new StringBuilder();
				String line;
				try (InputStreamReader isr = new InputStreamReader(errStream);
						BufferedReader reader = new BufferedReader(isr)) {
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				}
				String errStreamMsg = "Http URL connection cannot be established to %s. The response message is: %s";
				SUMLogger.logError(String.format(errStreamMsg, conn.getURL().toString(), sb.toString()));
				// Stores the joined error body; printStreamConnectionErrorMsg appends it to the
				// message it records.
				setErrStreamMessage(sb.toString());
			}
		} catch (IOException e) {
			SUMLogger.logError("Error reading error stream", e, Downloader.class.getSimpleName(), Level.SEVERE);
		}
	}

	public static boolean pingServer(URL url) {
		SUMLogger.logDebug("pingServer " + url);
		setAuthenticator();
		HttpURLConnection conn = null;
		try {
			// No params are passed, so the credential-stripping branch in followRedirects never
			// applies to pings.
			conn = followRedirects(url, Downloader::setupConnectionforPing);
		} catch (IOException e) {
			SUMLogger.logDebug(e.getMessage());
		}
		if (conn == null) {
			return false;
		}
		try {
			// Only a final status of exactly 200 counts as reachable; a redirect chain is followed
			// first.
			return conn.getResponseCode() == 200;
		} catch (java.net.SocketTimeoutException e) {
			printTimoutErrorMsg(e);
			return false;
		} catch (IOException e) {
			printServerConnectionErrorMsg(e);
			return false;

		} finally {
			conn.disconnect();
		}
	}

	private static Optional<String> getAuthToken() {
		char[] empowerUser = Utils.getParams().getEmpowerUser();
		char[] empowerPass = Utils.getParams().getEmpowerPass();

		// Returns empty without any network call when either the user or the password is null or
		// empty.
		if (!isValidCredentials(empowerUser, empowerPass)) {
			return Optional.empty();
		}

		HttpURLConnection connection = null;
		try {
			Map<String, String> connectionProps = new HashMap<>();
			connectionProps.put("Content-Type", "application/json");
			connectionProps.put("Accept", "application/json");
			JSONObject output = new JSONObject();
			output.put("username", new String(empowerUser));
			output.put("password", new String(empowerPass));
			String paramsJson = output.toString();
			byte[] postData = paramsJson.getBytes(StandardCharsets.UTF_8);

			// Sends the credentials as a JSON body with fields username and password, by POST, to
			// the static auth URL from Utils.getFixRepo().
			connection = UtilsConnectionManager.connectionAndRequestOpen(Utils.getFixRepo().getUrlStaticAuth().toString(),
					"POST", connectionProps, postData);

			checkConnection(connection);
			final int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String response = UtilsConnectionManager.connectionResponseRead(connection);
				JSONObject result = new JSONObject(response);
				// Expects a JSON response with an access_token string; a missing field throws and
				// is caught below, giving an empty result.
				return Optional.of(result.getString("access_token"));
			} else {
				SUMLogger.logInfo("Could not get auth token.");
			}
		} catch (Exception e) {
			// Any failure, including error statuses thrown by checkConnection or JSON parse
			// errors, yields an empty Optional rather than an exception.
			SUMLogger.logInfo("Could not get auth token. Authorization failed with an exception!" + e.getMessage());
			return Optional.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return Optional.empty();
	}

	public static String getInformation(final URL url, String in, String username, String password) throws IOException {
		SUMLogger.logDebug("getInformation " + url);
		setAuthenticator();
		HttpURLConnection conn = null;
		String response = null;

		// The params built for this call are token, username, password and the JSON body;
		// setupConnectionPost reads the body from the last position.
		CheckedFunction<URL, String[], HttpURLConnection, IOException> setupConnectionPost = Downloader::setupConnectionPost;
		conn = followRedirects(url, setupConnectionPost,
				getAuthToken().orElse(null), username, password, in);
		if (conn == null) {
			throw new IOException(CONNECTION_CANNOT_BE_ESTABLISHED + url);
		}

		try {
			checkConnection(conn);
			final int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				SUMLogger.logDebug("The response code from SUM repository service is: " + responseCode);
				StringBuilder sb = new StringBuilder();
				String line;
				// Each line is followed by the system line separator, so the returned text ends
				// with one and uses platform line breaks.
				try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
					while ((line = br.readLine()) != null) {
						sb.append(line).append(System.getProperty("line.separator"));
					}
				}
				response = sb.toString();
				SUMLogger.logDebug("The response from SUM repository service is: " + response);
			} else {
				SUMLogger.logDebug("The response code from SUM repository service is: " + responseCode);
				throw new IOException(CONNECTION_CANNOT_BE_ESTABLISHED + url);
			}
		} finally {
			conn.disconnect();
		}

		return response;
	}

	public static void setErrStreamMessage(String message) {
		errStreamMessage = message;
	}

	public static String getErrStreamMessage() {
		return errStreamMessage;
	}

	public static void setErrMessage(String message) {
		errMessage = message;
	}

	public static String getErrMessage() {
		return errMessage;
	}

	/**
	 * Follows 301, 302 and 307 responses by hand, building a fresh connection via the function for
	 * each hop; it returns the first non-redirect connection, or null if setup failed or reading
	 * the status threw.
	 */
	private static HttpURLConnection followRedirects(URL url, CheckedFunction<URL, String[], HttpURLConnection, IOException> function,
			String... params) throws IOException {
		SUMLogger.logDebug("followRedirects url = " + url);
		HttpURLConnection conn = null;
		while (true) {
			SUMLogger.logDebug("followRedirects CURRENT url = " + url);
			// For POST setups the body is written again on every hop, since the function rebuilds
			// the request for each URL.
			conn = function.apply(url, params);
			if (conn == null) {
				return null;
			}
			try {
				int responseCode = conn.getResponseCode();
				SUMLogger.logDebug("followRedirects responseCode = " + responseCode);
				SUMLogger.logDebug("followRedirects conn = " + conn.getHeaderField("Location"));
				SUMLogger.logDebug("followRedirects conn.getHeaderFields() = " + conn.getHeaderFields());
				SUMLogger.logDebug("followRedirects conn.getResponseMessage() = " + conn.getResponseMessage());
				switch (responseCode) {
					case HttpURLConnection.HTTP_MOVED_PERM:
					case HttpURLConnection.HTTP_MOVED_TEMP:
					case 307: // temporary redirect
						String location = conn.getHeaderField("Location");
						// The Location value is resolved against the current URL, so relative
						// redirects such as "/files/a.zip" keep the current scheme and host.
						URL target = new URL(url, location);
						if (params.length >= 3 && !isSameHost(url, target)) {
							params = withoutCredentials(params);
						}
						url = target;
						break;
					default:
						return conn;
				}
			} catch (IOException e) {
				printStreamConnectionErrorMsg(e);
				return null;
			}
		}

	}

	/**
	 * True only when hosts match ignoring case and the move is not from https to a non-https
	 * scheme.
	 */
	private static boolean isSameHost(URL source, URL target) {
		return source.getHost().equalsIgnoreCase(target.getHost())
				&& !("https".equalsIgnoreCase(source.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol()));
	}

	private static String[] withoutCredentials(String[] params) {
		// Works on a clone so the caller's array is left as it was; positions 0 to 2 are nulled
		// and any later entry, such as a POST body, is kept.
		String[] copy = params.clone();
		copy[0] = null;
		copy[1] = null;
		copy[2] = null;
		return copy;
	}


	/**
	 * Automatic redirects are disabled so followRedirects sees each hop; HEAD keeps the ping from
	 * fetching a body.
	 */
	private static HttpURLConnection setupConnectionforPing(URL url, String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(PING_CONNECTION_TIME_OUT);
			conn.setRequestMethod("HEAD");
			return conn;
		} catch (IOException e) {
			printConnectionCreationErrorMsg(e);
			return null;
		}
	}

	/**
	 * Ignores params; only the read timeout is left at the connection's default.
	 */
	private static HttpURLConnection setupConnection(URL url, String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(CONNECTION_TIME_OUT);
			return conn;
		} catch (IOException e1) {
			printConnectionCreationErrorMsg(e1);
			return null;
		}
	}

	private static HttpURLConnection setupConnectionAuth(URL url, String... params) {
		HttpURLConnection conn = setupConnection(url);
		if (conn == null) {
			return null;
		}
		// All three credentials null (none given, or cleared after a cross-host redirect) sends
		// the request with no Authorization header.
		if (params[0] == null && params[1] == null && params[2] == null) {
			return conn;
		}
		// The blob storage and CDN hosts receive the request without an Authorization header even
		// when credentials exist.
		if (!isDownloadFromBlobStorage(url) && !isDownloadFromCDN(url)) {
			String authenticationMethod = null;
			try {
				authenticationMethod = selectAuthenticationMethod(params[0], params[1], params[2]);
			} catch (UnsupportedEncodingException e) {
				SUMLogger.logError("Message cannot be encoded.", e, Downloader.class.getSimpleName(), Level.SEVERE);
				return null;
			}
			conn.setRequestProperty("Authorization", authenticationMethod);
			return conn;
		}

		return conn;
	}

	/**
	 * A non-null token wins and gives "Bearer <token>"; otherwise "username:password" is
	 * Base64-encoded as a Basic header.
	 */
	private static String selectAuthenticationMethod(String credential, String username, String password) throws UnsupportedEncodingException {
		if (credential != null) {
			String token = null;
			try {
				token = "Bearer " + credential;
			} catch (UnsupportedOperationException e1) {
				SUMLogger.logError(e1.getMessage());
			}
			return token;
		} else {
			String authString = username + ":" + password;
			byte[] authEncBytes = Base64.getEncoder().encode(authString.getBytes("UTF-8"));
			String authStringEnc = new String(authEncBytes, "UTF-8");
			return "Basic " + authStringEnc;
		}
	}

	private static boolean isDownloadFromBlobStorage(URL url) {
		return isHostOrSubdomain(url, BLOB_STORAGE_HOSTNAME);
	}

	private static boolean isDownloadFromCDN(URL url) {
		return isHostOrSubdomain(url, CDN_HOSTNAME);
	}

	private static boolean isHostOrSubdomain(URL url, String hostname) {
		String host = url.getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.ROOT);
		// The dot prefix requires a whole label boundary: "x.<host>" matches, while "x<host>" does
		// not.
		return host.equals(hostname) || host.endsWith("." + hostname);
	}

	/**
	 * Throws when writing the body fails; a 407 status at that point becomes
	 * InvalidProxyCredentialsException.
	 */
	private static HttpURLConnection setupConnectionPost(URL url, String... params) throws IOException {
		HttpURLConnection conn = setupConnectionAuth(url, params);
		if (conn == null) {
			return null;
		}
		conn.setDoOutput(true);
		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e) {
			SUMLogger.logError("POST request cannot be set", e, Downloader.class.getSimpleName(), Level.SEVERE);
			return null;
		}

		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Accept", "application/json");
		// The JSON body is always taken from the last param, so it must follow the three
		// credential slots.
		String input = params[params.length - 1];
		SUMLogger.logDebug("Sending JSON as input: " + input);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(input.getBytes("UTF-8"));
			os.flush();
		} catch (IOException e) {
			if (conn.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH) {
				String message = "The provided proxy credentials are not valid.";
				SUMLogger.logError(message, e, Downloader.class.getSimpleName(), Level.SEVERE);
				throw new InvalidProxyCredentialsException(message);
			}
			SUMLogger.logError("Cannot send data to the server", e, Downloader.class.getSimpleName(), Level.SEVERE);
			throw e;
		}
		return conn;
	}


	private static void printStreamConnectionErrorMsg(IOException e) {
		SUMLogger.logDebug("");
		SUMLogger.logDebug(e.getClass().getCanonicalName() + " was caught while trying to connect to the server!");
		// Combines the exception text with the last stored error-stream body, if any, and stores
		// the result as errMessage.
		String message = (e.toString() + ". " + (getErrStreamMessage() != null ? getErrStreamMessage() : ""));
		if (message == null) {
			message = "" + e;
		}
		SUMLogger.logDebug("Message: " + message);
		SUMLogger.logDebug("");
		setErrMessage(message);
	}

	private static void printServerConnectionErrorMsg(IOException e) {
		SUMLogger.logDebug("");
		String message = e.getClass().getCanonicalName() + " was caught while trying to connect to the server!"
				+ " Message: " + e;
		SUMLogger.logDebug(message);
		SUMLogger.logDebug("");
		setErrMessage(message);
	}

	private static void printTimoutErrorMsg(java.net.SocketTimeoutException e) {
		String message = e.getClass().getCanonicalName() + " has appeared while trying to connect to the server."
				+ " Message: " + e;
		SUMLogger.logDebug(message);
		setErrMessage(message);

	}

	/**
	 * Logged as an error, unlike the other helpers, and the message is kept for callers in
	 * errMessage.
	 */
	private static void printConnectionCreationErrorMsg(IOException e1) {
		String message = "Cannot create the connection object. Message: " + e1.toString();
		SUMLogger.logError("Cannot create the connection object", e1, Downloader.class.getSimpleName(), Level.SEVERE);
		setErrMessage(message);
	}

	/**
	 * Requires both arrays to be non-null and non-empty; content is not otherwise checked.
	 */
	private static boolean isValidCredentials(char[] user, char[] password) {
		return (user != null) && (user.length > 0) && (password != null) && (password.length > 0);
	}

}
