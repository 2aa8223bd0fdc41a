/*
 * Starts the built runtime once for the class in this JVM and checks it from outside. The checks
 * cover the project's bundles being active with their Declarative Services components satisfied,
 * legacy installer events sent through Event Admin ending up in logs/progress.txt, the JAAS realm
 * being registered with a login running through an HTTP proxy, and a plain p2 repository listing
 * and mirroring units. startRuntime() must run first to set the shared context, and stopRuntime()
 * shuts the framework down. Services are looked up by interface name, and their methods and DTO
 * fields are reached through call() and field().
 */
package com.zallador.plm.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.zallador.plm.runtime.Runtimes.bundle;
import static com.zallador.plm.runtime.Runtimes.waitForReference;
import static com.zallador.plm.runtime.Runtimes.waitForService;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the built runtime (its configuration/config.ini and plugins/) in this JVM, with a fresh install
 * area, and drives the project's services from outside the framework as their callers do. The bundles'
 * classes live in the framework's class loaders, so they are reached by reflection.
 */
class RuntimeBundlesIT {

	/**
	 * Component configuration states from the Declarative Services DTOs; either one counts as
	 * healthy.
	 */
	private static final int COMPONENT_SATISFIED = 4;
	private static final int COMPONENT_ACTIVE = 8;

	/**
	 * Static, so one install area serves all tests of the class.
	 */
	@TempDir
	static Path installArea;

	private static BundleContext context;

	@BeforeAll
	static void startRuntime() throws Exception {
		// The folder the progress file is later read from.
		Files.createDirectories(installArea.resolve("logs"));
		context = Runtimes.start(installArea, Map.of());
	}

	@AfterAll
	static void stopRuntime() throws Exception {
		EclipseStarter.shutdown();
	}

	@Test
	void projectBundlesAreActiveAndTheirComponentsSatisfied() throws Exception {
		// Looked up by name, because its interface is loaded by the framework and not by this
		// test.
		Object runtime = waitForService(context, "org.osgi.service.component.runtime.ServiceComponentRuntime", null);
		List<String> problems = new ArrayList<>();
		long end = System.currentTimeMillis() + 30_000;
		// Repeats the whole check every 200 ms until no problem remains or 30 seconds pass, then
		// reports the problems of the last pass.
		do {
			// Cleared each pass, so problems that resolve while the runtime settles do not fail
			// the test.
			problems.clear();
			for (Bundle bundle : context.getBundles()) {
				String name = bundle.getSymbolicName();
				if (name.startsWith("com.zallador.")) {
					System.out.println("bundle " + name + " " + (bundle.getState() == Bundle.ACTIVE ? "ACTIVE" : "state " + bundle.getState()));
					if (bundle.getState() != Bundle.ACTIVE) {
						problems.add(name + " is not active");
					}
				}
			}
			// The cast passes the empty array as a single argument instead of as the varargs
			// array; the Declarative Services runtime takes an empty array to mean all bundles.
			for (Object description : (Collection<?>) call(runtime, "getComponentDescriptionDTOs", (Object) new Bundle[0])) {
				// DTOs expose public fields, which field() reads.
				String bundle = (String) field(field(description, "bundle"), "symbolicName");
				if (!bundle.startsWith("com.zallador.")) {
					continue;
				}
				String component = bundle + "/" + field(description, "name");
				Collection<?> configurations = (Collection<?>) call(runtime, "getComponentConfigurationDTOs", description);
				// A component without any configuration counts as a problem, because it would
				// otherwise pass unchecked.
				if (configurations.isEmpty()) {
					problems.add(component + " has no configuration");
				}
				for (Object configuration : configurations) {
					int state = (Integer) field(configuration, "state");
					System.out.println("component " + component + " state " + state);
					if (state != COMPONENT_SATISFIED && state != COMPONENT_ACTIVE) {
						problems.add(component + " is in state " + state);
					}
				}
			}
		} while (!problems.isEmpty() && sleepUntil(end));
		assertTrue(problems.isEmpty(), problems.toString());
	}

	@Test
	void legacyInstallerMonitorWritesEventsToProgressFile() throws Exception {
		// Event and EventAdmin are loaded from the event bundle, so the types match the ones the
		// framework's service uses.
		Bundle eventApi = bundle(context, "org.osgi.service.event");
		Class<?> eventAdmin = eventApi.loadClass("org.osgi.service.event.EventAdmin");
		Class<?> eventClass = eventApi.loadClass("org.osgi.service.event.Event");
		Object admin = waitForService(context, eventAdmin.getName(), null);
		// Waits for the monitor service, so it is registered before any event is sent.
		waitForService(context, "com.zallador.plm.sd.common.monitor.ILegacyInstallerMonitor", null);
		// Each row is the topic suffix, then an optional property name and value; BEGIN and END
		// carry no property.
		String[][] events = { { "BEGIN", null, null }, { "STARTING", "product", "DemoProduct" },
				{ "FAILED", "reason", "disk full" }, { "END", null, null } };
		for (String[] event : events) {
			Map<String, Object> properties = new HashMap<>();
			if (event[1] != null) {
				properties.put(event[1], event[2]);
			}
			Object osgiEvent = eventClass.getConstructor(String.class, Map.class)
					.newInstance("com/zallador/plm/spm/template/" + event[0], properties);
			// sendEvent delivers synchronously, so every line is written by the time the file is
			// read.
			eventAdmin.getMethod("sendEvent", eventClass).invoke(admin, osgiEvent);
		}
		List<String> lines = Files.readAllLines(installArea.resolve("logs/progress.txt"));
		// Each line is "IPM>> " plus the topic suffix, followed by the property value when there
		// is one.
		assertEquals(List.of("IPM>> BEGIN", "IPM>> STARTING DemoProduct", "IPM>> FAILED disk full", "IPM>> END"), lines);
	}

	@Test
	void jaasConfiguratorAddsTheRealmAndSdcLoginRunsThroughIt() throws Exception {
		// Waits for the realm registered with realm=SdcLogin and checks that its first module is
		// the SdcLoginModule.
		ServiceReference<?> realm = waitForReference(context, "com.zallador.platform.jaas.LoginRealm", "(realm=SdcLogin)");
		assertEquals("com.zallador.plm.sd.jaas.login.SdcLoginModule", realm.getProperty("1.module"));

		// the download server's login CGI, reached through an HTTP proxy as prov.proxyHost/prov.proxyPort name it
		AtomicReference<String> authorization = new AtomicReference<>();
		// Port 0 picks a free port, which is then written to prov.proxyPort.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			// Records the Authorization header of the last request so the credentials sent can be
			// checked.
			authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = ("OK,a=internal7:secret9\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		proxy.start();
		// Set before the login, so the request for downloads.example goes to this local proxy
		// instead.
		System.setProperty("prov.proxyHost", "127.0.0.1");
		System.setProperty("prov.proxyPort", Integer.toString(proxy.getAddress().getPort()));
		try {
			Class<?> serviceType = bundle(context, "com.zallador.plm.sd.common").loadClass("com.zallador.plm.sd.security.SdSecurityService");
			Object security = waitForService(context, serviceType.getName(), null);
			URI domain = new URI("http://downloads.example/cgi-bin/dataserve.cgi");
			// getMethod with the exact parameter types works here because the interface type is
			// already loaded.
			Object token = serviceType.getMethod("login", URI.class, String.class, char[].class).invoke(security, domain, "alice",
					"pw".toCharArray());
			assertNotNull(token);
			// The login sends Basic auth with Base64 of user:password.
			assertEquals("Basic " + Base64.getEncoder().encodeToString("alice:pw".getBytes(StandardCharsets.UTF_8)), authorization.get());
			Object loginData = serviceType.getMethod("getSdLoginData", URI.class).invoke(security, domain);
			Object internal = call(loginData, "getPrivate");
			// The private user is taken from the proxy's answer, while the public user stays the
			// one who logged in.
			assertEquals("internal7", call(internal, "getUser"));
			assertEquals(URI.create("http://downloads.example/dataserve/repository"), call(internal, "getDomain"));
			assertEquals("alice", call(call(loginData, "getPublic"), "getUser"));
		} finally {
			// Cleared in finally, so a failed check does not route later requests through a
			// stopped proxy.
			System.clearProperty("prov.proxyHost");
			System.clearProperty("prov.proxyPort");
			proxy.stop(0);
		}
	}

	@Test
	void plainRepositoryListsAndMirrorsUnitsWithTheirRequirements() throws Exception {
		Path source = Files.createDirectories(installArea.resolve("plain-source/plugins"));
		// The artifact file is written at the path the artifacts.xml mapping rule gives
		// demo.bundle 1.0.0.
		Files.write(source.resolve("demo.bundle_1.0.0.jar"), new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		// Placed beside plugins, in plain-source, which is the repository root.
		Files.writeString(source.resolveSibling("content.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<?metadataRepository version='1.1.0'?>\n"
				+ "<repository name='source' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>\n"
				+ "<properties size='1'><property name='p2.timestamp' value='1700000000000'/></properties><units size='3'>\n"
				+ "<unit id='demo.feature.group' version='1.0.0'>"
				+ "<properties size='1'><property name='org.eclipse.equinox.p2.type.group' value='true'/></properties>"
				+ "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='demo.feature.group' version='1.0.0'/></provides>"
				+ "<requires size='1'><required namespace='org.eclipse.equinox.p2.iu' name='demo.bundle' range='[1.0.0,1.0.0]'/></requires></unit>\n"
				+ "<unit id='demo.bundle' version='1.0.0'>"
				+ "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='demo.bundle' version='1.0.0'/></provides>"
				+ "<artifacts size='1'><artifact classifier='osgi.bundle' id='demo.bundle' version='1.0.0'/></artifacts></unit>\n"
				+ "<unit id='other.bundle' version='2.0.0'>"
				+ "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='other.bundle' version='2.0.0'/></provides></unit>\n"
				+ "</units></repository>\n");
		Files.writeString(source.resolveSibling("artifacts.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<?artifactRepository version='1.1.0'?>\n"
				+ "<repository name='source' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>\n"
				+ "<properties size='1'><property name='p2.timestamp' value='1700000000000'/></properties>\n"
				+ "<mappings size='1'><rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/></mappings>\n"
				+ "<artifacts size='1'><artifact classifier='osgi.bundle' id='demo.bundle' version='1.0.0'/></artifacts></repository>\n");
		Path destination = installArea.resolve("plain-destination");

		Object operations = waitForService(context, "com.zallador.plm.sd.repository.plain.ISimpleP2RepositoryOperations", null);
		// The repository URI is plain-source, the parent of plugins.
		Object sourceRepository = call(operations, "getSimpleP2Repository", source.getParent().toUri());
		Object destinationRepository = call(operations, "getSimpleP2Repository", destination.toUri());
		// The cast passes one null argument instead of a null varargs array.
		Collection<?> features = (Collection<?>) call(sourceRepository, "getAllFeatures", (Object) null);
		assertEquals(List.of("demo.feature.group"), ids(features));
		// Sorted ids, so the check does not depend on the order the repository returns.
		assertEquals(List.of("demo.bundle", "demo.feature.group", "other.bundle"), ids((Collection<?>) call(sourceRepository, "getAllUnits", (Object) null)));

		// Mirrors only the feature set; its requirement demo.bundle comes along and other.bundle,
		// which nothing requires, is left behind.
		Object status = call(sourceRepository, "mirror", destinationRepository, new java.util.HashSet<>(features), null);
		assertEquals(Boolean.TRUE, call(status, "isOK"), status.toString());
		assertEquals(List.of("demo.bundle", "demo.feature.group"), ids((Collection<?>) call(destinationRepository, "getAllUnits", (Object) null)));
		assertTrue(Files.exists(destination.resolve("plugins/demo.bundle_1.0.0.jar")));
		assertTrue(Files.exists(destination.resolve("content.xml")));
	}

	private static List<String> ids(Collection<?> units) throws Exception {
		List<String> ids = new ArrayList<>();
		for (Object unit : units) {
			ids.add((String) call(unit, "getId"));
		}
		// Sorted in natural order, so comparisons are independent of collection order.
		ids.sort(null);
		return ids;
	}

	private static boolean sleepUntil(long end) throws InterruptedException {
		// Sleeps 200 ms, then tells the caller whether the deadline is still ahead.
		Thread.sleep(200);
		return System.currentTimeMillis() < end;
	}

	/** Calls the public method of that name and number of arguments, found on the object's public types. */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			List<Class<?>> types = new ArrayList<>(List.of(type.getInterfaces()));
			types.add(0, type);
			for (Class<?> candidate : types) {
				if (!java.lang.reflect.Modifier.isPublic(candidate.getModifiers())) {
					continue;
				}
				for (Method method : candidate.getMethods()) {
					// The first method with this name and argument count wins, without checking
					// argument types.
					if (method.getName().equals(name) && method.getParameterCount() == args.length) {
						return method.invoke(target, args);
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Object field(Object target, String name) throws Exception {
		// Reads a public field, as the DTOs of the component runtime expose their data.
		return target.getClass().getField(name).get(target);
	}
}
