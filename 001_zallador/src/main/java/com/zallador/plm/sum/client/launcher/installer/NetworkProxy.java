package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.util.Objects;

/**
 * A proxy the installer may connect through: type 0 is a direct connection, 1 a SOCKS proxy and
 * 2 an HTTP proxy. Two proxies are equal when all their values are equal.
 */
public class NetworkProxy {

	public static final int TYPE_DIRECT = 0;
	public static final int TYPE_SOCKS = 1;
	public static final int TYPE_HTTP = 2;

	/**
	 * No proxy: connections go straight to the server.
	 */
	public static final NetworkProxy DIRECT = new NetworkProxy(TYPE_DIRECT, null, null);

	private final int type;
	private final String host;
	private final String port;
	private final String user;
	private final String pass;

	public NetworkProxy(int type, String host, String port) {
		this(type, host, port, null, null);
	}

	public NetworkProxy(int type, String host, String port, String user, String pass) {
		this.type = type;
		this.host = host;
		this.port = port;
		this.user = user;
		this.pass = pass;
	}

	public int getType() {
		return type;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPass() {
		return pass;
	}

	/**
	 * Null-safe comparison of two proxies.
	 */
	public static boolean isSame(NetworkProxy first, NetworkProxy second) {
		return Objects.equals(first, second);
	}

	/**
	 * Makes this proxy the one the JVM uses for its connections by setting the standard proxy
	 * system properties; the direct proxy clears them.
	 */
	public void setAsActive() {
		// Every proxy property is cleared first, so nothing of the previous proxy remains.
		// Switching from SOCKS to HTTP leaves no socksProxyHost behind.
		clear("http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword",
				"https.proxyHost", "https.proxyPort", "https.proxyUser", "https.proxyPassword",
				"socksProxyHost", "socksProxyPort", "java.net.socks.username", "java.net.socks.password");
		if (type == TYPE_HTTP) {
			// An HTTP proxy serves both http and https connections.
			for (String protocol : new String[] {"http", "https"}) {
				set(protocol + ".proxyHost", host);
				set(protocol + ".proxyPort", port);
				set(protocol + ".proxyUser", user);
				set(protocol + ".proxyPassword", pass);
			}
		} else if (type == TYPE_SOCKS) {
			set("socksProxyHost", host);
			set("socksProxyPort", port);
			set("java.net.socks.username", user);
			set("java.net.socks.password", pass);
		}
		// toString holds neither user nor password, so the log shows only type, host and port.
		SUMLogger.logDebug("[NetworkProxy] Active proxy: " + this);
	}

	private static void set(String key, String value) {
		// Null or empty values leave the property unset. A proxy without a user sets only host and
		// port.
		if (value != null && !value.isEmpty()) {
			System.setProperty(key, value);
		}
	}

	private static void clear(String... keys) {
		for (String key : keys) {
			System.clearProperty(key);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof NetworkProxy)) {
			return false;
		}
		NetworkProxy other = (NetworkProxy) obj;
		// The password takes part, so two proxies that differ only in password are not equal.
		return type == other.type && Objects.equals(host, other.host) && Objects.equals(port, other.port)
				&& Objects.equals(user, other.user) && Objects.equals(pass, other.pass);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal proxies hash alike.
		return Objects.hash(type, host, port, user, pass);
	}

	/**
	 * The text shown to the user, e.g. "HTTP proxy.example:8080"; the password is never shown.
	 */
	@Override
	public String toString() {
		if (type == TYPE_DIRECT) {
			return "DIRECT";
		}
		// Every type other than 0 and 2 shows as SOCKS. User and password are left out.
		return (type == TYPE_HTTP ? "HTTP " : "SOCKS ") + host + ":" + port;
	}
}
