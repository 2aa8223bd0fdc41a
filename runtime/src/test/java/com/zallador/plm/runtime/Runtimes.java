package com.zallador.plm.runtime;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The built runtime (its configuration/config.ini and plugins/) as the tests use it: started in this JVM with
 * a fresh install area, or through its script; and the made-up p2 repository the agent tests install from.
 */
final class Runtimes {

	/**
	 * The exit code and the script's output with its errors merged in.
	 */
	record Run(int exit, String log) {
	}

	private Runtimes() {
	}

	/** Starts the runtime in this JVM; the web server stand-in listens on a free port unless the settings name one. */
	static BundleContext start(Path installArea, Map<String, String> settings) throws Exception {
		Path runtime = Paths.get(System.getProperty("runtime.dir"));
		Path configuration = Files.createDirectories(installArea.resolve("configuration"));
		// Files.copy fails if config.ini is already there, so each install area can be started
		// only once.
		Files.copy(runtime.resolve("configuration/config.ini"), configuration.resolve("config.ini"));
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.install.area", installArea.toUri().toString());
		properties.put("osgi.configuration.area", configuration.toUri().toString());
		// Bundles named in config.ini are found in the built runtime's plugins folder, which stays
		// in place.
		properties.put("osgi.syspath", runtime.resolve("plugins").toString());
		properties.put("osgi.framework", runtime.resolve("plugins/org.eclipse.osgi.jar").toUri().toString());
		// No application is run, and the framework keeps running after startup returns, until
		// shutdown.
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		// Port 0 picks a free port unless the settings replace it.
		properties.put("org.osgi.service.http.port", "0");
		properties.put("catalina.base", installArea.resolve("tomcat").toString());
		// Added last so the caller's settings override every default above.
		properties.putAll(settings);
		EclipseStarter.setInitialProperties(properties);
		return EclipseStarter.startup(new String[] { "-consoleLog" }, null);
	}

	static Bundle bundle(BundleContext context, String symbolicName) {
		for (Bundle bundle : context.getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		throw new AssertionError("no bundle " + symbolicName);
	}

	/**
	 * Polls every 200 ms for up to 30 s; with several matches the first of the array is used.
	 */
	static ServiceReference<?> waitForReference(BundleContext context, String type, String filter) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		do {
			// all references: the test's class path holds the service's type too, in another class loader
			ServiceReference<?>[] references = context.getAllServiceReferences(type, filter);
			if (references != null) {
				return references[0];
			}
			Thread.sleep(200);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("no service " + type + " " + (filter != null ? filter : ""));
	}

	static Object waitForService(BundleContext context, String type, String filter) throws Exception {
		return context.getService(waitForReference(context, type, filter));
	}

	/** Runs an application through the script, with the JVM settings given, its output kept in a file of that folder. */
	static Run run(Path folder, String javaOptions, String... args) throws Exception {
		return run(folder, javaOptions, Redirect.PIPE, args);
	}

	/** Runs the script as {@link #run(Path, String, String...)} does, its input read from the redirect given. */
	static Run run(Path folder, String javaOptions, Redirect input, String... args) throws Exception {
		Path out = Files.createTempFile(folder, "run", ".log");
		String[] command = new String[args.length + 2];
		command[0] = "sh";
		// runtime.script and runtime.dir are system properties the test run must set.
		command[1] = System.getProperty("runtime.script");
		System.arraycopy(args, 0, command, 2, args.length);
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.environment().put("RUNTIME_DIR", System.getProperty("runtime.dir"));
		pb.environment().put("JAVA_OPTS", javaOptions);
		// Errors are merged into the output file, so Run.log holds both in the order written.
		Process process = pb.redirectErrorStream(true).redirectOutput(out.toFile()).redirectInput(input).start();
		assertTrue(process.waitFor(180, TimeUnit.SECONDS), "runtime did not exit");
		return new Run(process.exitValue(), Files.readString(out));
	}

	/** Writes a p2 repository with the unit base.iu and the feature group demo.feature.group (no artifacts). */
	static Path featureRepository(Path repo) throws Exception {
		// base.iu is not required by the group, and no unit has artifacts.
		Files.createDirectories(repo);
		Files.writeString(repo.resolve("content.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.1.0'?>\n"
				+ "<repository name='made-up' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>\n"
				+ "<properties size='1'><property name='p2.timestamp' value='1700000000000'/></properties>\n"
				+ "<units size='2'><unit id='base.iu' version='1.0.0'>\n"
				+ "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='base.iu' version='1.0.0'/></provides></unit>\n"
				+ "<unit id='demo.feature.group' version='1.0.0'>\n"
				+ "<properties size='1'><property name='org.eclipse.equinox.p2.type.group' value='true'/></properties>\n"
				+ "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='demo.feature.group' version='1.0.0'/></provides>\n"
				+ "</unit></units></repository>\n");
		Files.writeString(repo.resolve("artifacts.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n"
				+ "<repository name='made-up' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>\n"
				+ "<properties size='1'><property name='p2.timestamp' value='1700000000000'/></properties>\n<artifacts size='0'/></repository>\n");
		return repo;
	}

	/** The newest state of the p2 profile TEST of an instance. */
	static String latestProfile(Path instance) throws Exception {
		Path registry = instance.resolve("p2/org.eclipse.equinox.p2.engine/profileRegistry/TEST.profile");
		// The greatest file name is taken as the newest state; an empty profile folder fails with
		// NoSuchElementException.
		try (Stream<Path> files = Files.list(registry); InputStream in = new GZIPInputStream(
				Files.newInputStream(files.max(Comparator.comparing(Path::getFileName)).get()))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
