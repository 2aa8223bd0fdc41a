/*
 * Builds a throwaway install root in a temporary folder and publishes it as a p2 repository. Then
 * it runs the agent jar against that root as a separate java process. Setup has a fixed order: the
 * served bundles are copied into plugins/, then the agent feature and the actions bundle are
 * written, and publishing comes last so that content.xml covers all of them. The first test
 * expects exit code 0, the agent folder's URI in the output, a config.ini and a p2 profile. The
 * second test leaves out the feature and expects exit code 1 and no URI. The system properties
 * served.bundles and agent.jar must point to the bundle folder and to the jar.
 */
package com.zallador.plm.sd.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs {@code java -jar install/agent/agent.jar -target <root> -agent <agentDir> -log <file>} in a
 * made-up install root: plugins/ holds the served Equinox/p2 bundles (named bsn_version.jar), the
 * agent feature and the actions bundle the agent script installs are made up, and the p2
 * publisher turns the root into the repository that the script reads.
 */
class BootstrapperIT {

	/**
	 * A fresh folder for each test, so both tests can use the same root and agent names.
	 */
	@TempDir
	Path tmp;

	@Test
	void createsTheAgentFromTheInstallRoot() throws Exception {
		Path root = tmp.resolve("root");
		List<String> bundles = servedBundles(root);
		madeUpAgentFeature(root);
		publishRoot(root, bundles);

		Path agentDir = tmp.resolve("agent");
		Path log = tmp.resolve("bootstrap.log");
		Process p = startAgentJar(root, agentDir, log);
		// Reads the output to its end before waiting, so a full pipe cannot stall the child;
		// stderr is merged into this stream by startAgentJar.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// waitFor gives false if the process has not ended after 180 seconds, which fails the test
		// instead of hanging.
		assertTrue(p.waitFor(180, TimeUnit.SECONDS));
		String logText = Files.readString(log);

		// On failure the message shows both the console output and the log file.
		assertEquals(0, p.exitValue(), out + logText);
		// Success is also judged by the agent folder's file URI appearing in the output.
		assertTrue(out.contains(agentDir.toFile().toURI().toString()), out);
		assertTrue(logText.contains("Operation completed"), logText);
		String configIni = Files.readString(agentDir.resolve("configuration/config.ini"));
		assertTrue(configIni.contains("eclipse.p2.profile=agent"), configIni);
		// Matching on the bsn_ prefix lets any version of the director application bundle pass.
		assertTrue(configIni.contains("org.eclipse.equinox.p2.director.app_"), configIni);
		// The profile named agent must exist in the profile registry, matching the
		// eclipse.p2.profile value checked above.
		assertTrue(Files.isDirectory(agentDir.resolve("p2/org.eclipse.equinox.p2.engine/profileRegistry/agent.profile")));
	}

	@Test
	void failingAgentScriptExitsWithError() throws Exception {
		Path root = tmp.resolve("root");
		List<String> bundles = servedBundles(root);
		// no agent feature in the root: the director in the agent script fails
		Files.writeString(Files.createDirectories(root.resolve("configuration")).resolve("config.ini"),
				"osgi.bundles.defaultStartLevel=4\n");
		// The root gets the same config.ini as madeUpAgentFeature writes, so only the feature and
		// the actions bundle are missing.
		publishRoot(root, bundles);

		Path agentDir = tmp.resolve("agent");
		Process p = startAgentJar(root, agentDir, tmp.resolve("bootstrap.log"));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(180, TimeUnit.SECONDS));

		// A failing director must show up as exit code 1, not as 0 or as a timeout.
		assertEquals(1, p.exitValue(), out);
		assertFalse(out.contains(agentDir.toFile().toURI().toString()), out);
	}

	/** Copies the served bundles into plugins/ of the root. @return their file names */
	private static List<String> servedBundles(Path root) throws IOException {
		// Files.copy below throws if a target name already exists, for example when two served
		// jars have the same bsn and version.
		Path plugins = Files.createDirectories(root.resolve("plugins"));
		List<String> bundles = new ArrayList<>();
		// Without the served.bundles property, Paths.get gets null and throws
		// NullPointerException.
		try (var jars = Files.list(Paths.get(System.getProperty("served.bundles")))) {
			// Turns the stream into an Iterable for a for-each loop, so the IOException from
			// Files.copy can propagate, which it could not from inside a lambda.
			for (Path jar : (Iterable<Path>) jars::iterator) {
				String name = bundleFileName(jar);
				// Jars that are not bundles are neither copied nor listed.
				if (name != null) {
					Files.copy(jar, plugins.resolve(name));
					bundles.add(name);
				}
			}
		}
		return bundles;
	}

	/** Starts install/agent/agent.jar of the root as a user does. */
	private static Process startAgentJar(Path root, Path agentDir, Path log) throws IOException {
		// The jar is copied into the root itself, because the command below names it by a path
		// relative to the root, which is the working directory; stderr is merged into stdout.
		Path agentJar = Files.createDirectories(root.resolve("install/agent")).resolve("agent.jar");
		Files.copy(Paths.get(System.getProperty("agent.jar")), agentJar);
		return new ProcessBuilder("java", "-jar", "install/agent/agent.jar", "-target", root.toString(),
				"-agent", agentDir.toString(), "-log", log.toString())
				.directory(root.toFile()).redirectErrorStream(true).start();
	}

	/** @return bsn_version.jar, or null for a jar that is no bundle */
	private static String bundleFileName(Path jar) throws IOException {
		try (JarFile jf = new JarFile(jar.toFile())) {
			Manifest mf = jf.getManifest();
			// Null for a jar with no manifest or no Bundle-SymbolicName.
			String bsn = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
			// Keeps only the part before the first semicolon, so "x.y; singleton:=true" with
			// version "1.0.0" gives "x.y_1.0.0.jar"; Bundle-Version must be present.
			return bsn == null ? null
					: bsn.split(";")[0].trim() + '_' + mf.getMainAttributes().getValue("Bundle-Version").trim() + ".jar";
		}
	}

	/** The agent feature and the actions bundle of the install root, made up with the ids the agent script installs. */
	private static void madeUpAgentFeature(Path root) throws IOException {
		// The folder name is id_version, matching the id and version in feature.xml.
		Path feature = Files.createDirectories(root.resolve("features/com.zallador.osgi.platform.agent.sdk_1.0.0"));
		// The feature lists the director application and director bundles, which must come from
		// the served bundles copied into plugins/.
		Files.writeString(feature.resolve("feature.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<feature id='com.zallador.osgi.platform.agent.sdk' version='1.0.0'>\n"
				+ " <plugin id='org.eclipse.equinox.p2.director.app' version='0.0.0' unpack='false'/>\n"
				+ " <plugin id='org.eclipse.equinox.p2.director' version='0.0.0' unpack='false'/>\n"
				+ "</feature>\n");
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Bundle-ManifestVersion 2 marks an OSGi R4 manifest, whose Bundle-SymbolicName is what p2
		// takes as the unit id.
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", "com.zallador.platform.p2.actions");
		a.putValue("Bundle-Version", "1.0.0");
		try (OutputStream os = Files.newOutputStream(root.resolve("plugins/com.zallador.platform.p2.actions_1.0.0.jar"));
				JarOutputStream jar = new JarOutputStream(os, mf)) {
			// the bundles it installs are configured (bundles.info, config.ini) by p2's default bundle CU
			jar.putNextEntry(new JarEntry("META-INF/p2.inf"));
			// The requirement has range 0.0.0, so any version of tooling.osgi.bundle.default
			// satisfies it.
			jar.write(("requires.0.namespace=org.eclipse.equinox.p2.iu\nrequires.0.name=tooling.osgi.bundle.default\n"
					+ "requires.0.range=0.0.0\n").getBytes(StandardCharsets.UTF_8));
		}
		Files.createDirectories(root.resolve("configuration"));
		Files.writeString(root.resolve("configuration/config.ini"), "osgi.bundles.defaultStartLevel=4\n");
	}

	/** Publishes the install root in place as a p2 repository (p2's InstallPublisher, with the JRE unit). */
	private void publishRoot(Path root, List<String> bundles) throws Exception {
		// The publisher's own configuration is kept under tmp, outside the root that is published.
		Path conf = Files.createDirectories(tmp.resolve("publisher/configuration"));
		StringBuilder ini = new StringBuilder("osgi.bundles=");
		String framework = null;
		String launcher = null;
		for (String b : bundles) {
			// The framework and the launcher stay out of osgi.bundles: the framework goes to
			// osgi.framework and the launcher is the jar started below; the compatibility state
			// fragment becomes a framework extension.
			if (b.startsWith("org.eclipse.osgi_")) {
				framework = b;
			} else if (b.startsWith("org.eclipse.equinox.launcher_")) {
				launcher = b;
			} else if (!b.startsWith("org.eclipse.osgi.compatibility.state_")) {
				// Felix SCR starts at level 1 and Equinox common, core runtime and p2 core start
				// at level 2; all others are only installed. Backslashes escape the colons for
				// properties syntax, giving for example
				// reference\:file\:org.apache.felix.scr_1.0.0.jar@1\:start.
				String start = b.startsWith("org.apache.felix.scr_") ? "@1\\:start"
						: b.matches("org\\.eclipse\\.(equinox\\.common|core\\.runtime|equinox\\.p2\\.core)_.*") ? "@2\\:start" : "";
				ini.append("reference\\:file\\:").append(b).append(start).append(',');
			}
		}
		// Drops the trailing comma; if no bundle was appended, it would cut the '=' of
		// "osgi.bundles=" instead.
		ini.setLength(ini.length() - 1);
		// org.eclipse.osgi and the compatibility state fragment must be among the served bundles;
		// without the fragment, findFirst().get() throws NoSuchElementException.
		ini.append("\nosgi.framework=file\\:plugins/").append(framework).append('\n')
				.append("osgi.framework.extensions=reference\\:file\\:")
				.append(bundles.stream().filter(b -> b.startsWith("org.eclipse.osgi.compatibility.state_")).findFirst().get())
				.append("\nosgi.bundles.defaultStartLevel=4\n");
		Files.writeString(conf.resolve("config.ini"), ini);
		// Runs the p2 InstallPublisher on the root in place, so its repositories are written into
		// the root itself, for gtk.linux.x86_64 and the tooling flavor; the launcher found above
		// starts it.
		Process p = new ProcessBuilder("java", "-jar", root.resolve("plugins").resolve(launcher).toString(), "-install",
				root.toString(), "-configuration", conf.toString(), "-consoleLog", "-application",
				"org.eclipse.equinox.p2.publisher.InstallPublisher", "-source", root.toString(), "-inplace", "-configs",
				"gtk.linux.x86_64", "-id", "made.up.root", "-version", "1.0.0", "-flavor", "tooling")
				.redirectErrorStream(true).redirectOutput(tmp.resolve("publisher.log").toFile()).start();
		// Fails if publishing takes more than 120 seconds; the output goes to publisher.log, which
		// both later assertions show on failure.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		String log = Files.readString(tmp.resolve("publisher.log"));
		assertTrue(log.contains("Generation completed with success"), log);
		// content.xml proves that the metadata repository really landed in the root.
		assertTrue(new File(root.toFile(), "content.xml").isFile(), log);
	}
}
