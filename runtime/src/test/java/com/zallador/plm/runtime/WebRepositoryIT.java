/*
 * Starts the runtime inside this JVM with HTTP and HTTPS ports, then calls WebRepositoryService
 * and the repository manager by reflection on the service objects. A folder holding
 * sagMetadata.xml and p2.index is published openly and then under a realm with basic
 * authentication. It is read back over both ports and listed by the allPublished page and by
 * discover, and after tear-down both listings shrink. keytool makes one PKCS12 store that is the
 * server key store and, through the javax.net.ssl properties, the client trust store; the finally
 * block shuts the framework down and clears those properties.
 */
package com.zallador.plm.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.zallador.plm.runtime.Runtimes.waitForService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/**
 * Web repository publishing (014) in the built runtime, started in this JVM: the web server stand-in of the
 * stubs bundle listens on HTTP and HTTPS ports of this machine (a key store made with keytool), and a made-up
 * repository folder is published, protected, discovered and torn down through the WebRepositoryService.
 */
class WebRepositoryIT {

	/**
	 * One unit at 10.5.0.0001-0001; it must be served unchanged and reported as major 10 and
	 * release 10.5.0.
	 */
	private static final String METADATA = "<repository><units>"
			+ "<unit id=\"CustomInstall.prop.iu\" version=\"10.5.0.0001-0001\"/></units></repository>";
	/** the installer platform of this machine */
	private static String platform;

	@TempDir
	Path tmp;

	@Test
	void publishesProtectsListsAndTearsDownAMadeUpRepository() throws Exception {
		Path repo = Files.createDirectories(tmp.resolve("madeUp"));
		Files.writeString(repo.resolve("sagMetadata.xml"), METADATA);
		Files.writeString(repo.resolve("p2.index"), "version=1\n");
		String keystore = tmp.resolve("server.p12").toString();
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-validity", "2", "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "changeit");
		// Exported and imported back as a trusted entry in the same store, so one file serves as
		// key store and trust store.
		keytool("-exportcert", "-alias", "server", "-keystore", keystore, "-storepass", "changeit", "-file", tmp.resolve("server.crt").toString());
		keytool("-importcert", "-noprompt", "-alias", "trusted", "-file", tmp.resolve("server.crt").toString(), "-keystore", keystore,
				"-storepass", "changeit");
		// Each port is only known to be free when freePort returns; the runtime binds it later.
		int port = freePort();
		int securePort = freePort();

		Map<String, String> properties = new HashMap<>();
		properties.put("org.osgi.service.http.port", Integer.toString(port));
		properties.put("org.osgi.service.http.port.secure", Integer.toString(securePort));
		properties.put("com.zallador.platform.tomcat.keystore", keystore);
		properties.put("com.zallador.platform.tomcat.keystorePassword", "changeit");
		// The URLs compared below use this host.
		properties.put("com.wm.distman.install.config.hostname", "127.0.0.1");
		// Set before the framework starts; get() also builds its own SSL context so these values
		// apply even if the default one was made earlier.
		System.setProperty("javax.net.ssl.trustStore", keystore);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		BundleContext context = Runtimes.start(tmp, properties);
		try {
			Object service = waitForService(context, "com.zallador.plm.sd.web.repository.WebRepositoryService", null);
			Class<?> type = service.getClass();

			@SuppressWarnings("unchecked")
			List<URL> urls = (List<URL>) type.getMethod("publishWebRepository", String.class, File.class).invoke(service, "madeUp", repo.toFile());
			URL http = new URL("http://127.0.0.1:" + port + "/madeUp");
			URL https = new URL("https://127.0.0.1:" + securePort + "/madeUp");
			assertEquals(List.of(http, https),
					urls.stream().sorted((a, b) -> a.getProtocol().compareTo(b.getProtocol())).toList());
			for (URL url : urls) {
				assertEquals("200 " + METADATA, get(new URL(url + "/sagMetadata.xml"), null));
			}

			HashMap<String, ArrayList<String>> rolePaths = new HashMap<>();
			rolePaths.put("/*", new ArrayList<>(List.of("repoUser")));
			URL secure = (URL) type.getMethod("publishRepository", String.class, String.class, HashMap.class, File.class)
					.invoke(service, "secure", "RepoRealm", rolePaths, repo.toFile());
			// A realm-protected repository gets only the HTTPS URL.
			assertEquals(new URL("https://127.0.0.1:" + securePort + "/secure"), secure);
			// The user is added to RepoRealm with role repoUser after the context is published.
			type.getMethod("addLoginService", String.class, String.class, String.class, String.class, String[].class)
					.invoke(service, "RepoRealm", "user", "pw", "secure", new String[] { "repoUser" });
			// No credentials and a wrong password both get 401 and an empty body; only user:pw
			// gets the file.
			assertEquals("401 ", get(new URL(secure + "/sagMetadata.xml"), null));
			assertEquals("401 ", get(new URL(secure + "/sagMetadata.xml"), "user:wrong"));
			assertEquals("200 " + METADATA, get(new URL(secure + "/sagMetadata.xml"), "user:pw"));

			URL discovery = new URL("http://127.0.0.1:" + port + "/allPublished/");
			Properties published = properties(discovery);
			// versions is a comma-separated list of published context names.
			assertEquals(List.of("madeUp", "secure"), Arrays.asList(published.getProperty("servers/production/versions").split(",")));
			assertEquals("10", published.getProperty("servers/production/madeUp/major"));
			assertEquals(http.toString(), published.getProperty("servers/production/madeUp/http/repourl"));
			// the repository manager discovers them over HTTPS (its default) from the secure port: both connectors serve each context
			Object manager = waitForService(context, "com.zallador.plm.sd.repository.manager.ProductRepositoryManagementService", null);
			Method discover = manager.getClass().getMethod("discover", String.class, int.class);
			// a discovered descriptor gets this machine's installer platform (none on Arm)
			Object installer = waitForService(context, "com.zallador.plm.sd.introspect.InstallerService", null);
			// Stored in the static field before discovered(URL) is first called, since every
			// expected descriptor string includes it.
			platform = (String) installer.getClass().getMethod("getCurrentOSPlatformString").invoke(installer);
			URL httpSecure = new URL("http://127.0.0.1:" + port + "/secure");
			// Sorted strings are compared; name sorts before location, so madeUp comes before
			// secure and http before https, which is the order written here.
			assertEquals(List.of(discovered(http), discovered(https), discovered(httpSecure), discovered(secure)),
					discovered(discover.invoke(manager, "127.0.0.1", securePort)));

			type.getMethod("tearDownWebContext", String.class).invoke(service, "madeUp");
			// The torn-down context now answers 404.
			assertEquals("404 ", get(new URL(http + "/sagMetadata.xml"), null));
			published = properties(discovery);
			assertEquals("secure", published.getProperty("servers/production/versions"));
			assertTrue(published.stringPropertyNames().stream().noneMatch(key -> key.contains("madeUp")), published.toString());
			assertEquals(List.of(discovered(httpSecure), discovered(secure)), discovered(discover.invoke(manager, "127.0.0.1", securePort)));
		} finally {
			EclipseStarter.shutdown();
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	/** @return the release and descriptor that discover gives for a published context of the made-up 10.5 repository */
	private static String discovered(URL url) {
		return "10.5.0 ProductRepositoryDescriptor [name=" + url.getPath().substring(1) + ", location=" + url + "/, platform=" + platform + "]";
	}

	/** @return the releases and descriptors of a discover result, sorted */
	private static List<String> discovered(Object result) {
		// The result maps each release to a list of descriptors; each becomes "release
		// descriptor", and sorting removes map and list order.
		return ((Map<?, ?>) result).entrySet().stream()
				.flatMap(entry -> ((List<?>) entry.getValue()).stream().map(descriptor -> entry.getKey() + " " + descriptor)).sorted().toList();
	}

	/** @return the status code and, for 200, the body */
	private static String get(URL url, String credentials) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (connection instanceof HttpsURLConnection) {
			// trusts the test's key store even when the JVM's default SSL context was made before
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore loads the default trust material, which reads the
			// javax.net.ssl.trustStore property now.
			trust.init((KeyStore) null);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, trust.getTrustManagers(), null);
			((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
		}
		if (credentials != null) {
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		int code = connection.getResponseCode();
		// Only 200 reads the body, as getInputStream throws for error codes; others give e.g. "401
		// ".
		return code + " " + (code == 200 ? new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "");
	}

	private static Properties properties(URL url) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = url.openStream()) {
			properties.load(in);
		}
		return properties;
	}

	private static void keytool(String... args) throws Exception {
		// Uses the keytool of the JDK that runs the tests.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
		command.addAll(List.of(args));
		// inheritIO shows keytool's output in the test log; a non-zero exit fails the test.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), "keytool " + command);
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; closing the socket frees it again.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
