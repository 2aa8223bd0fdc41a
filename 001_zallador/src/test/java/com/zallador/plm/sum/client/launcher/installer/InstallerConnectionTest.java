/*
 * Starts an HTTP server on a free loopback port before each test, serving a version answer and a
 * proxy auto-config script, and stops it after. The installer's ServersQueryThread,
 * AutoDetectQueryThread and NetworkProxy are checked against it. Query threads are started and
 * joined for up to 20 seconds before their results are read. The proxy test changes JVM-wide proxy
 * system properties and resets them through NetworkProxy.DIRECT.
 */
package com.zallador.plm.sum.client.launcher.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The installer's server calls against a local HTTP server on 127.0.0.1: the proxy check of the
 * bootstrapper, a proxy auto-config (WPAD) script, and the proxy choice.
 */
class InstallerConnectionTest {

	private HttpServer server;
	private String base;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base uses the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only registered paths answer, so /missing gets the server's 404.
		server.createContext("/sumv2/api/version", exchange -> {
			byte[] answer = "11.0".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.createContext("/wpad.dat", exchange -> {
			byte[] answer = ("function FindProxyForURL(url, host) {\n"
					+ "  if (isPlainHostName(host) || dnsDomainIs(host, \".local\")) return \"DIRECT\";\n"
					+ "  if (shExpMatch(url, \"https://*/sumv2/*\") && isInNet(dnsResolve(\"127.0.0.1\"), \"127.0.0.0\", \"255.0.0.0\"))\n"
					+ "    return \"PROXY proxy.local:3128; SOCKS socks.local:1080; DIRECT\";\n"
					+ "  return \"DIRECT\";\n}\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void serverQueryReportsAProblemOnlyWhenTheServerCannotAnswer() throws Exception {
		assertFalse(query(NetworkProxy.DIRECT, base + "/sumv2/api/version", true).isProblem());
		assertTrue(query(null, base + "/missing", false).isProblem());
		// a proxy that does not exist
		assertTrue(query(new NetworkProxy(2, "127.0.0.1", "1"), base + "/sumv2/api/version", false).isProblem());
	}

	private static ServersQueryThread query(NetworkProxy proxy, String url, boolean keep) throws Exception {
		ServersQueryThread sqt = new ServersQueryThread(proxy, new URL(url), keep);
		sqt.start();
		sqt.join(20000);
		assertTrue(sqt.isDone());
		// Downloaded content is expected exactly when keep was asked for and no problem occurred;
		// the first query keeps it, and the failing ones do not.
		assertEquals(keep && !sqt.isProblem(), !sqt.getJarFile().isEmpty());
		return sqt;
	}

	@Test
	void proxyAutoConfigScriptGivesTheProxiesForTheServer() throws Exception {
		AutoDetectQueryThread query = new AutoDetectQueryThread(new URL(base + "/wpad.dat"),
				new URL("https://sum.example/sumv2/api/version"), new JavaScriptUtils());
		query.start();
		query.join(20000);
		assertTrue(query.isDone());
		// The DIRECT entry of the script's answer is expected to be left out of getProxies.
		assertEquals("[HTTP proxy.local:3128, SOCKS socks.local:1080]", query.getProxies().stream()
				.map(p -> (p.getType() == NetworkProxy.TYPE_HTTP ? "HTTP " : "SOCKS ") + p.getHost() + ":" + p.getPort())
				.collect(java.util.stream.Collectors.toList()).toString());
	}

	@Test
	void activeProxySetsTheSystemPropertiesOfItsType() {
		try {
			// With type 2 the host lands in https.proxyHost and the port and user in the http.*
			// properties, while socksProxyHost stays unset.
			new NetworkProxy(2, "proxy.local", "3128", "user", "secret").setAsActive();
			assertEquals("proxy.local", System.getProperty("https.proxyHost"));
			assertEquals("3128", System.getProperty("http.proxyPort"));
			assertEquals("user", System.getProperty("http.proxyUser"));
			assertNull(System.getProperty("socksProxyHost"));

			// Activating the type-1 proxy sets socksProxyHost and clears http.proxyHost.
			new NetworkProxy(1, "socks.local", "1080").setAsActive();
			assertEquals("socks.local", System.getProperty("socksProxyHost"));
			assertNull(System.getProperty("http.proxyHost"));
			assertTrue(NetworkProxy.isSame(new NetworkProxy(1, "socks.local", "1080"), new NetworkProxy(1, "socks.local", "1080")));
		} finally {
			// Runs even when an assertion fails, so no proxy setting leaks into later tests in
			// this JVM.
			NetworkProxy.DIRECT.setAsActive();
		}
		assertNull(System.getProperty("socksProxyHost"));
		assertNull(System.getProperty("https.proxyHost"));
	}
}
