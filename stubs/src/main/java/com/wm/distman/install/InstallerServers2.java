package com.wm.distman.install;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the installer framework's InstallerServers2: the download servers the installer
 * knows, how fast each answers and which releases each offers. The servers come from the setting
 * (system property) "com.wm.distman.install.servers": comma-separated host[:port] names or URLs.
 * A server's releases are the first line of
 * {@code <server>/cgi-bin/dataserveMASTER.cgi?A&all&ver=2} (comma-separated).
 */
public class InstallerServers2 {

	/** The setting that names the download servers. */
	public static final String SERVERS = "com.wm.distman.install.servers";

	private static final int TIMEOUT_MS = 10000;

	private final List<String> servers = new ArrayList<>();
	private long[] pingTimes;
	private List<Set<String>> releases;

	/** @param load true reads the servers from the setting now */
	public InstallerServers2(boolean load) {
		if (load) {
			String setting = System.getProperty(SERVERS, "").trim();
			if (!setting.isEmpty()) {
				servers.addAll(Arrays.asList(setting.split("\\s*,\\s*")));
			}
		}
	}

	/**
	 * Times a request to every server.
	 *
	 * @param proxy the proxy to connect through, null for a direct connection
	 * @param all true pings every server, false stops at the first that answers
	 * @return the milliseconds each server took to answer, -1 for a server that did not answer
	 */
	public long[] pingServers(Proxy proxy, boolean all) {
		pingTimes = new long[servers.size()];
		Arrays.fill(pingTimes, -1);
		for (int i = 0; i < servers.size(); i++) {
			long start = System.currentTimeMillis();
			try {
				HttpURLConnection conn = open(url(i, "/"), proxy);
				conn.setRequestMethod("HEAD");
				conn.getResponseCode();
				conn.disconnect();
				pingTimes[i] = System.currentTimeMillis() - start;
			} catch (IOException e) {
				continue;
			}
			if (!all) {
				break;
			}
		}
		return pingTimes.clone();
	}

	/**
	 * Reads the releases every server offers; a server that cannot be read offers none.
	 *
	 * @param proxy the proxy to connect through, null for a direct connection
	 */
	public void loadServerInfo(Proxy proxy) {
		releases = new ArrayList<>();
		for (int i = 0; i < servers.size(); i++) {
			Set<String> offered = new HashSet<>();
			try {
				HttpURLConnection conn = open(url(i, "/cgi-bin/dataserveMASTER.cgi?A&all&ver=2"), proxy);
				try (BufferedReader in = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
					String line = in.readLine();
					if (line != null) {
						offered.addAll(Arrays.asList(line.trim().split("\\s*,\\s*")));
					}
				}
			} catch (IOException e) {
				offered.clear();
			}
			releases.add(offered);
		}
	}

	/**
	 * @return the URL of the fastest answering server that offers the release (when the server
	 *         info is loaded), or an empty string when there is none
	 */
	public String getFastestURLString(String release) {
		int fastest = -1;
		for (int i = 0; i < servers.size(); i++) {
			boolean answered = pingTimes == null || pingTimes[i] >= 0;
			boolean offers = releases == null || releases.get(i).contains(release);
			if (answered && offers && (fastest < 0 || pingTimes != null && pingTimes[i] < pingTimes[fastest])) {
				fastest = i;
			}
		}
		return fastest < 0 ? "" : url(fastest, "");
	}

	private String url(int index, String path) {
		String server = servers.get(index);
		if (!server.contains("://")) {
			server = (CommonConnect.getSSLPref() ? "https://" : "http://") + server;
		}
		return server + path;
	}

	private static HttpURLConnection open(String url, Proxy proxy) throws IOException {
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		return conn;
	}
}
