/*
 * Starts the runtime once for the class in this JVM, serves a sandbox download server from a
 * temporary document root, and checks several flows against it. The flows are the security
 * service's login, authentication and logout, loading a remote product repository with a login
 * token and mirroring it into a local one, downloads through the Downloader with and without
 * retries, and the command line's discovery and listing, which runs as a separate process. start()
 * must run first: it sets the properties the runtime reads, writes the sandbox files, opens the
 * server and looks up the security service the tests share. stop() closes the server and restores
 * the properties. Bundle classes are reached through call(), which picks a public method by name
 * and argument types.
 */
package com.zallador.plm.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.zallador.plm.runtime.Runtimes.bundle;
import static com.zallador.plm.runtime.Runtimes.waitForService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

import com.zallador.platform.dataserve.DownloadServer;

/**
 * The provisioning side against the download server stand-in ({@link DownloadServer} on 127.0.0.1:80, as the
 * code reaches a download server named without a port): logins of the security service, the remote product
 * repository loaded with a token and mirrored into a local one, and downloads through the security service.
 * The runtime is started in this JVM as in {@link RuntimeBundlesIT}; its classes are reached by reflection.
 */
class RemoteRepositoryIT {

	/**
	 * Platform code passed to authenticate, load, the Downloader and the command line; the sandbox
	 * unit's supportedPlatforms property names the same value.
	 */
	private static final String PLATFORM = "LNXAMD64";
	/**
	 * Build folder under data/e2ei/11 in the sandbox and the unit's _BMV value; the command-line
	 * listing is expected to show WSSplugin with version 10.5.0.0.12.
	 */
	private static final String BUILD = "WSS_10.5.0.0.12";
	/**
	 * Build module name, used both for the zip under the build's bms folder and in the unit's
	 * comps properties, so the mirrored file name can be checked.
	 */
	private static final String BM = "BM_WSS-LNXAMD64-core";
	/**
	 * Written without a port, so the code treats it as the download server rather than a web
	 * repository; the trailing slash makes REPOSITORY.resolve("p2.index") give
	 * .../repository/p2.index instead of replacing the repository segment.
	 */
	private static final URI REPOSITORY = URI.create("http://127.0.0.1/dataserveREMOTE/repository/");

	/**
	 * Static, so one directory serves the whole class: the runtime's install area, which also
	 * holds the local mirror and the command-line logs.
	 */
	@TempDir
	static Path installArea;
	/**
	 * Root the DownloadServer serves from: the sandbox lies under dataserveREMOTE/data and the
	 * release files under releases.
	 */
	@TempDir
	static Path documentRoot;

	private static BundleContext context;
	private static DownloadServer server;
	/**
	 * Security service instance shared by the tests; its logins stay in it between tests.
	 */
	private static Object security;
	/**
	 * Loaded through the bundle's class loader, because this test's class path does not see the
	 * bundle's classes.
	 */
	private static Class<?> securityType;
	/**
	 * The JVM's osgi.arch before start() overrides it, or null when it had none.
	 */
	private static String arch;

	@BeforeAll
	static void start() throws Exception {
		Map<String, String> properties = new HashMap<>();
		arch = System.getProperty("osgi.arch");
		properties.put("osgi.arch", "x86_64"); // as config.ini names it, also on Arm machines
		// the installer's settings for release discovery: its suite release, its download servers, plain http
		properties.put("com.zallador.install.serverSuiteVersions", "1_0_0");
		// Set as system properties rather than framework properties; run() hands the same settings
		// to the child JVM through JAVA_OPTS.
		System.setProperty("com.wm.distman.install.servers", "127.0.0.1");
		System.setProperty("com.zallador.plm.sd.platfom.preferHttp", "true");
		// All settings are in place before this call, so they are in effect when the runtime's
		// bundles start.
		context = Runtimes.start(installArea, properties);

		writeSandbox(documentRoot.resolve("dataserveREMOTE/data"));
		// releases the server hands out for discovery: 1_0_0 (not newer than this build, 1.0.0) and the legacy 9_8_0
		Files.createDirectories(documentRoot.resolve("releases/1_0_0"));
		// The repourl is REPOSITORY without its trailing slash, and the discovery test still
		// expects REPOSITORY, with the slash, in the output.
		Files.writeString(documentRoot.resolve("releases/1_0_0/Server.properties"), "servers/production/versions=REMOTE\n"
				+ "servers/production/REMOTE/servers=s1\nservers/production/REMOTE/major=10\nservers/production/REMOTE/minor=5\n"
				+ "servers/production/REMOTE/sp=0\nservers/production/REMOTE/s1/repourl=http://127.0.0.1/dataserveREMOTE/repository\n");
		Path legacy = Files.createDirectories(documentRoot.resolve("releases/9_8_0/com/zallador/distman/custominstall"));
		Files.writeString(legacy.resolve("Server.properties"), "");
		// Opened only after the sandbox and release files exist; port 80 because REPOSITORY names
		// no port.
		server = new DownloadServer(documentRoot, 80);
		// The only account the server accepts; the tests use a wrong password to provoke refusals.
		server.addUser("alice", "Secret_1");
		securityType = bundle(context, "com.zallador.plm.sd.common").loadClass("com.zallador.plm.sd.security.SdSecurityService");
		security = waitForService(context, securityType.getName(), null);
		// the repository service is up as in the product (it installs the JVM's cookie handler)
		waitForService(context, "com.zallador.plm.sd.repository.ProductRepositoryService", null);
	}

	@AfterAll
	static void stop() throws Exception {
		// server is still null when start() failed before opening it, so close() is skipped.
		if (server != null) {
			server.close();
		}
		System.clearProperty("com.wm.distman.install.servers");
		System.clearProperty("com.zallador.plm.sd.platfom.preferHttp");
		// Shut down before the properties are reset, so the reset only affects frameworks started
		// later.
		EclipseStarter.shutdown();
		// later frameworks of this JVM start without this test's settings (the framework keeps them as system properties)
		Map<String, String> reset = new HashMap<>();
		reset.put("osgi.arch", arch);
		reset.put("com.zallador.install.serverSuiteVersions", null);
		EclipseStarter.setInitialProperties(reset);
		// Restores the system property to its saved value, clearing it when the JVM had none.
		if (arch == null) {
			System.clearProperty("osgi.arch");
		} else {
			System.setProperty("osgi.arch", arch);
		}
		System.clearProperty("com.zallador.install.serverSuiteVersions");
	}

	@Test
	void loginAuthenticateAndLogoutAtTheDownloadServer() throws Exception {
		// The refusal is thrown inside the reflected call, so it arrives as the cause of an
		// InvocationTargetException; it is compared by class name because the class lives in a
		// bundle class loader.
		InvocationTargetException refused = assertThrows(InvocationTargetException.class,
				() -> call(security, "login", REPOSITORY, "alice", "wrong".toCharArray()));
		assertEquals("com.zallador.plm.sd.security.SdSecurityException", refused.getCause().getClass().getName());

		Object token = call(security, "login", REPOSITORY, "alice", "Secret_1".toCharArray());
		assertNotNull(token);
		// The private login data holds the internal user the server's login returned and the
		// domain, which is REPOSITORY without its trailing slash.
		Object internal = call(call(security, "getSdLoginData", REPOSITORY), "getPrivate");
		assertTrue(((String) call(internal, "getUser")).startsWith("sd"));
		assertEquals(URI.create("http://127.0.0.1/dataserveREMOTE/repository"), call(internal, "getDomain"));

		Object params = bundle(context, "com.zallador.plm.sd.common").loadClass("com.zallador.plm.sd.common.DownloadToolRequestParams")
				.getConstructor(URI.class).newInstance(REPOSITORY);
		call(params, "setPlatform", PLATFORM);
		Object status = call(security, "authenticate", params, token);
		assertEquals(Boolean.TRUE, call(status, "isOK"), status.toString());
		// The client session for the token and platform carries the session id issued on
		// authenticate, and the server must still hold it.
		String session = (String) call(call(security, "getClientSession", token, PLATFORM), "getSessionId");
		assertTrue(server.sessions().contains(session), session + " " + server.sessions());

		// Logout removes both the token and the server session, and the server logs a GET of the
		// logout path followed by the user.
		call(security, "logout", REPOSITORY, PLATFORM);
		assertNull(call(security, "getSecurityToken", REPOSITORY));
		assertFalse(server.sessions().contains(session));
		assertTrue(server.requests().contains("GET /dataserveREMOTE/repository/logout alice"), server.requests().toString());
	}

	@Test
	void logoutWithTheRepositoryWrittenWithoutTrailingSlash() throws Exception {
		call(security, "login", REPOSITORY, "alice", "Secret_1".toCharArray());
		assertNotNull(call(security, "getSecurityToken", REPOSITORY));

		// Logged out with the slash-less spelling, yet the token stored under REPOSITORY is gone,
		// so both spellings name one repository.
		call(security, "logout", URI.create("http://127.0.0.1/dataserveREMOTE/repository"));
		assertNull(call(security, "getSecurityToken", REPOSITORY));
	}

	@Test
	void loginAndAuthenticateAtAWebRepository() throws Exception {
		// with a port the repository is a web repository: the login is checked on sagProducts.xml with Basic auth
		URI web = URI.create("http://127.0.0.1:80/dataserveREMOTE/repository/");
		InvocationTargetException refused = assertThrows(InvocationTargetException.class,
				() -> call(security, "login", web, "alice", "wrong".toCharArray()));
		assertEquals("com.zallador.plm.sd.security.SdSecurityException", refused.getCause().getClass().getName());
		Object token = call(security, "login", web, "alice", "Secret_1".toCharArray());
		assertTrue(server.requests().contains("GET /dataserveREMOTE/repository/sagProducts.xml alice"), server.requests().toString());

		Object params = bundle(context, "com.zallador.plm.sd.common").loadClass("com.zallador.plm.sd.common.DownloadToolRequestParams")
				.getConstructor(URI.class).newInstance(web);
		// No platform is set on these params, and the client session is then found under the
		// platform ALL.
		Object status = call(security, "authenticate", params, token);
		assertEquals(Boolean.TRUE, call(status, "isOK"), status.toString());
		assertNotNull(call(security, "getClientSession", token, "ALL"));
	}

	@Test
	void loadRemoteRepositoryAndMirrorItIntoALocalOne() throws Exception {
		Object token = call(security, "login", REPOSITORY, "alice", "Secret_1".toCharArray());
		Object service = waitForService(context, "com.zallador.plm.sd.repository.ProductRepositoryService", null);
		// load takes the repository, platform, a name, the token and a fifth argument passed as
		// null; takes() lets a null argument match any parameter type.
		Object remote = call(service, "load", REPOSITORY, PLATFORM, "remote", token, null);
		List<String> products = new ArrayList<>();
		for (Object unit : (List<?>) call(remote, "getAllProducts")) {
			products.add((String) call(unit, "getId"));
		}
		assertEquals(List.of("WSSplugin.prop.iu"), products);
		// the resource jars of the products come in one bulk request
		assertTrue(server.requests().contains("POST /dataserveREMOTE/repository/jarsDownload alice"), server.requests().toString());

		Path local = installArea.resolve("local-repository");
		// Created with an empty property map, then filled by mirroring the loaded remote
		// repository.
		Object localRepository = call(service, "create", local.toUri(), "local", new HashMap<String, String>());
		Object status = call(localRepository, "mirror", remote);
		assertEquals(Boolean.TRUE, call(status, "isOK"), status.toString());
		assertTrue(Files.readString(local.resolve("sagMetadata.xml")).contains("id=\"WSSplugin.prop.iu\""));
		// The build module is stored under bms with its sandbox path joined by commas:
		// data/e2ei/11/WSS_10.5.0.0.12/bms/BM_WSS-LNXAMD64-core.zip becomes
		// bms/e2ei,11,WSS_10.5.0.0.12,BM_WSS-LNXAMD64-core.zip. The supplier lists the local tree
		// only when the check fails.
		assertTrue(Files.exists(local.resolve("bms/e2ei,11," + BUILD + "," + BM + ".zip")), () -> list(local));
		// The jar named by the unit's jars property, wss, is mirrored to jars/wss.jar.
		assertTrue(Files.exists(local.resolve("jars/wss.jar")));
	}

	@Test
	void downloaderFetchesThroughTheSecurityServiceAndRetriesOnlyWhereTheFileMayStillCome() throws Exception {
		Object token = call(security, "login", REPOSITORY, "alice", "Secret_1".toCharArray());
		Object params = bundle(context, "com.zallador.plm.sd.common").loadClass("com.zallador.plm.sd.common.DownloadToolRequestParams")
				.getConstructor(URI.class).newInstance(REPOSITORY);
		call(params, "setPlatform", PLATFORM);
		// The Downloader is used only after authenticate succeeded for this token and platform.
		assertEquals(Boolean.TRUE, call(call(security, "authenticate", params, token), "isOK"));
		Class<?> downloaderType = bundle(context, "com.zallador.plm.sd.common").loadClass("com.zallador.plm.sd.common.Downloader");
		// getInstance is static, hence invoke with a null target.
		Object downloader = downloaderType.getMethod("getInstance", String.class).invoke(null, PLATFORM);

		ByteArrayOutputStream p2Index = new ByteArrayOutputStream();
		// The int argument 0 is boxed to Integer, which takes() accepts for an int parameter.
		Object status = call(downloader, "download", REPOSITORY.resolve("p2.index"), 0, p2Index, null);
		assertEquals(Boolean.TRUE, call(status, "isOK"), status.toString());
		assertTrue(p2Index.toString(StandardCharsets.UTF_8).contains("metadata.repository.factory.order=sagMetadata.xml"));

		URI missing = REPOSITORY.resolve("features/missing_1.0.0.jar");
		// Timing the call shows that no retry loop ran for the missing file.
		long start = System.currentTimeMillis();
		status = call(downloader, "download", missing, 0, new ByteArrayOutputStream(), null);
		assertEquals(4, call(status, "getSeverity")); // IStatus.ERROR
		assertEquals(404, call(status, "getCode"));
		assertTrue(((String) call(status, "getMessage")).contains("Response: 404"), status.toString());
		assertInstanceOf(java.io.FileNotFoundException.class, call(status, "getException"));
		// the repository answers (HEAD p2.index), so the missing file is not asked for again
		assertTrue(System.currentTimeMillis() - start < 10_000);
		// Exactly one GET of the missing path is in the server's log.
		assertEquals(1, server.requests().stream().filter(r -> r.startsWith("GET " + missing.getPath())).count());

		// a build's file that is not there yet is asked for again (about once a second) until it comes
		URI late = URI.create("http://127.0.0.1/dataserveREMOTE/e2ei/11/" + BUILD + "/jars/late.jar");
		// The URL and the file agree: a path under /dataserveREMOTE/ is served from
		// dataserveREMOTE/data. The jars folder already exists from writeSandbox, so the late
		// write needs no createDirectories.
		Path lateFile = documentRoot.resolve("dataserveREMOTE/data/e2ei/11/" + BUILD + "/jars/late.jar");
		// Writes the file about 2.5 seconds after starting, while download is already asking for
		// it; an exception only ends this thread and does not fail the test by itself.
		Thread publisher = new Thread(() -> {
			try {
				Thread.sleep(2500);
				Files.writeString(lateFile, "late content");
			} catch (InterruptedException | IOException e) {
				throw new IllegalStateException(e);
			}
		});
		publisher.start();
		ByteArrayOutputStream lateContent = new ByteArrayOutputStream();
		status = call(downloader, "download", late, 0, lateContent, null);
		// Joined so the writer has finished before the content and request counts are checked.
		publisher.join();
		assertEquals(Boolean.TRUE, call(status, "isOK"), status.toString());
		assertEquals("late content", lateContent.toString(StandardCharsets.UTF_8));
		// At least two GETs: one or more before the file existed and the one that received it.
		assertTrue(server.requests().stream().filter(r -> r.startsWith("GET " + late.getPath())).count() >= 2);
	}

	@Test
	void commandLineDiscoversTheRepositoryAndListsItsContent() throws Exception {
		// Discovery needs no login; REPOSITORY is expected on a line of its own, indented by four
		// spaces.
		String[] discover = run("discover", "--formatOutput", "true");
		assertEquals("0", discover[0], discover[1]);
		assertTrue(discover[1].contains("    " + REPOSITORY + "\n"), discover[1]);
		// The discovery request asks for release 1_0_0, the value of serverSuiteVersions; its log
		// entry ends in '-' where other entries carry the user.
		assertTrue(server.requests().contains("GET /cgi-bin/dataserveMASTER.cgi?A&1_0_0&ver=2 -"), server.requests().toString());

		// The repository is named by its key REMOTE, as the versions entry of the 1_0_0
		// Server.properties lists it.
		String[] content = run("content", "--server", "127.0.0.1", "--repository", "REMOTE", "--user", "alice",
				"--password", "Secret_1", "--platform", PLATFORM);
		assertEquals("0", content[0], content[1]);
		assertTrue(content[1].contains("\nWSSplugin|10.5.0.0.12|"), content[1]);
	}

	/** Runs the provisioning command line through the script with the installer's discovery settings: exit code and output. */
	private static String[] run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("sh", System.getProperty("runtime.script"),
				"com.zallador.plm.sd.provision.app.application"));
		command.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		pb.environment().put("RUNTIME_DIR", System.getProperty("runtime.dir"));
		// The child JVM does not inherit this JVM's system properties, so the discovery settings
		// go into JAVA_OPTS and the runtime directory into RUNTIME_DIR.
		pb.environment().put("JAVA_OPTS", "-Dcom.wm.distman.install.servers=127.0.0.1 -Dcom.zallador.plm.sd.platfom.preferHttp=true"
				+ " -Dcom.zallador.install.serverSuiteVersions=1_0_0 -Dorg.osgi.service.http.port=0");
		Path out = Files.createTempFile(installArea, "run", ".log");
		// Standard error is merged into standard output, and both go to one log file in the
		// install area.
		Process process = pb.redirectOutput(out.toFile()).start();
		// Waits at most 180 seconds; on timeout the assertion fails before exitValue would throw
		// for a running process.
		assertTrue(process.waitFor(180, java.util.concurrent.TimeUnit.SECONDS), "runtime did not exit");
		String log = Files.readString(out);
		// Keeps only the last 4000 characters: for a 10000-character log that is characters 6000
		// to 9999, and a shorter log is kept whole.
		return new String[] { Integer.toString(process.exitValue()), log.substring(Math.max(0, log.length() - 4000)) };
	}

	/** A sandbox of the download server: one build with its build module and jars, and its product repository. */
	private static void writeSandbox(Path data) throws IOException {
		Path build = Files.createDirectories(data.resolve("e2ei/11/" + BUILD));
		// Build module zip named after BM, as the unit's comps properties reference it.
		zip(build.resolve("bms/" + BM + ".zip"), "content.xml", "<?xml version='1.0' encoding='UTF-8'?><repository/>");
		zip(build.resolve("jars/wss.jar"), "com/example/wss/Main.class", "class");
		// Named after the unit's resourceJars value, wssRes.
		zip(build.resolve("jars/wssRes.jar"), "wss.properties", "displayName=Web Services Stack\n");
		Path repository = Files.createDirectories(data.resolve("repository"));
		// p2.index names sagMetadata.xml as the metadata file and sagProducts.xml as the artifact
		// file; the download test reads this metadata line back.
		Files.writeString(repository.resolve("p2.index"), "version=1\nmetadata.repository.factory.order=sagMetadata.xml,\\!\n"
				+ "artifact.repository.factory.order=sagProducts.xml,\\!\n");
		zip(repository.resolve("features/WSSplugin.prop.iu_10.5.0.0-12.jar"), "feature.xml",
				"<?xml version='1.0' encoding='UTF-8'?><feature id='WSSplugin.prop.iu' version='10.5.0.0-12'/>");
		// One unit for LNXAMD64 whose properties name the build (_BMV), its single component with
		// that component's build module and size, and the jars written above.
		Files.writeString(repository.resolve("sagMetadata.xml"), "<?xml version='1.0' encoding='UTF-8'?><?metadataRepository version='1.1.0'?>"
				+ "<repository name='Remote' type='com.zallador.plm.sd.repository.productMetadataRepository' version='1.0.0'>"
				+ "<properties size='2'><property name='release' value='10.5'/><property name='supportedPlatforms' value='ALL'/></properties>"
				+ "<units size='1'><unit id='WSSplugin.prop.iu' version='10.5.0.0-12'><properties>"
				+ "<property name='_BMV' value='" + BUILD + "'/><property name='buildName' value='WSS'/>"
				+ "<property name='children' value='WSS-LNXAMD64-core'/><property name='comps/WSS-LNXAMD64-core/bms' value='" + BM + "'/>"
				+ "<property name='comps/WSS-LNXAMD64-core/bms/" + BM + "/props' value='size,'/>"
				+ "<property name='comps/WSS-LNXAMD64-core/bms/" + BM + "/size' value='100'/>"
				+ "<property name='group' value='IS'/><property name='jars' value='wss'/><property name='resourceJars' value='wssRes'/>"
				+ "<property name='resourceBundle' value='wss'/><property name='displayName' value='displayName'/>"
				+ "<property name='p2_bm_list' value=''/><property name='supportedPlatforms' value='LNXAMD64'/>"
				+ "<property name='com.zallador.target' value='platform'/><property name='org.eclipse.equinox.p2.name' value='WSSplugin.prop.iu'/>"
				+ "</properties><provides size='2'><provided name='WSSplugin.prop.iu' namespace='org.eclipse.equinox.p2.iu' version='10.5.0.0-12'/>"
				+ "<provided name='WSSplugin.prop.iu' namespace='org.eclipse.update.feature' version='10.5.0.0-12'/></provides><requires size='0'/>"
				+ "<artifacts size='1'><artifact classifier='org.eclipse.update.feature' id='WSSplugin.prop.iu' version='10.5.0.0-12'/></artifacts>"
				+ "</unit></units></repository>");
		Files.writeString(repository.resolve("sagProducts.xml"), "<?xml version='1.0' encoding='UTF-8'?><?artifactRepository version='1.1.0'?>"
				+ "<repository name='Remote' type='com.zallador.plm.sd.repository.productArtifactRepository' version='1.0.0'>"
				+ "<properties size='0'/><mappings size='1'><rule filter='(&amp; (classifier=org.eclipse.update.feature))'"
				+ " output='${repoUrl}/features/${id}_${version}.jar'/></mappings><artifacts size='1'>"
				+ "<artifact classifier='org.eclipse.update.feature' id='WSSplugin.prop.iu' version='10.5.0.0-12'/></artifacts></repository>");
	}

	private static String list(Path dir) {
		// Lists every path under the folder for a failure message; an IOException is returned as
		// text so the message is still built.
		try (java.util.stream.Stream<Path> files = Files.walk(dir)) {
			return files.map(Path::toString).collect(java.util.stream.Collectors.joining("\n"));
		} catch (IOException e) {
			return e.toString();
		}
	}

	private static void zip(Path file, String entry, String content) throws IOException {
		// Writes a zip with one UTF-8 entry, creating the parent folders first; the streams close
		// in reverse order, so the zip stream finishes the archive before the file stream closes.
		Files.createDirectories(file.getParent());
		try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
	}

	/** Calls the public method of that name whose parameters take the arguments, found on the object's public types. */
	private static Object call(Object target, String name, Object... args) throws Exception {
		// Searches the class, then its directly declared interfaces, then each superclass in turn,
		// and the first method matching the name and arguments wins.
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			List<Class<?>> types = new ArrayList<>(List.of(type.getInterfaces()));
			types.add(0, type);
			for (Class<?> candidate : types) {
				// Skips types that are not public, since reflection cannot invoke their methods
				// from this package.
				if (!java.lang.reflect.Modifier.isPublic(candidate.getModifiers())) {
					continue;
				}
				for (Method method : candidate.getMethods()) {
					if (method.getName().equals(name) && takes(method.getParameterTypes(), args)) {
						return method.invoke(target, args);
					}
				}
			}
		}
		// Reached when no public type of the object has such a method.
		throw new NoSuchMethodException(name);
	}

	private static boolean takes(Class<?>[] parameters, Object[] args) {
		// Matches by count and type: a null argument fits any parameter, an int parameter takes an
		// Integer and any other primitive a Boolean, which invoke then unboxes.
		if (parameters.length != args.length) {
			return false;
		}
		for (int i = 0; i < args.length; i++) {
			Class<?> parameter = parameters[i].isPrimitive() ? (parameters[i] == int.class ? Integer.class : Boolean.class) : parameters[i];
			if (args[i] != null && !parameter.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
