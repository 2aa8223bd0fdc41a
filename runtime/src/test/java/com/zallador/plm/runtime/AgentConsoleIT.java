package com.zallador.plm.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 006_agent's console commands ("sagprov", its CommandProvider) typed into the Equinox console of the
 * built runtime. The test adds the console bundles (its test dependencies) to a configuration of its own.
 */
class AgentConsoleIT {

	@TempDir
	Path tmp;

	@Test
	void sagprovCommandsDriveTheProvisioningAgent() throws Exception {
		Path runtime = Paths.get(System.getProperty("runtime.dir"));
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		String ini = Files.readString(runtime.resolve("configuration/config.ini"));
		ini = ini.replace("osgi.bundles=\\\n", "osgi.bundles=\\\n" + bundle("org.eclipse.equinox.console.command.adapter.Activator", "@start")
				+ bundle("org.apache.felix.gogo.runtime.activator.Activator", "@start")
				+ bundle("org.apache.felix.gogo.shell.Activator", ""));
		Files.writeString(configuration.resolve("config.ini"), ini + "\nosgi.framework=" + runtime.resolve("plugins/org.eclipse.osgi.jar").toUri() + "\n");

		Path repo = Files.createDirectories(tmp.resolve("repo"));
		Files.writeString(repo.resolve("content.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<?metadataRepository version='1.1.0'?>\n"
				+ "<repository name='made-up' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>\n"
				+ "<properties size='1'><property name='p2.timestamp' value='1700000000000'/></properties>\n"
				+ "<units size='0'/></repository>\n");
		Path root = tmp.resolve("root");
		String commands = "sagprov -help\n"
				+ "sagprov -amr " + repo.toUri() + "\n"
				+ "sagprov -ca " + tmp.resolve("agent") + " " + tmp.resolve("agent.log") + "\n"
				+ "sagprov -amr " + repo.toUri() + "\n"
				+ "sagprov -amr " + tmp.resolve("missing").toUri() + "\n"
				+ "sagprov -i\n"
				+ "close\ny\n";

		Path out = tmp.resolve("console.log");
		Process process = new ProcessBuilder("java", "-Declipse.ignoreApp=true", "-Dosgi.noShutdown=true",
				"-Dcom.wm.distman.install.installDir=" + root, "-Dcom.zallador.install.root=" + root, "-Dorg.osgi.service.http.port=0",
				"-cp", runtime.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(), "org.eclipse.equinox.launcher.Main",
				"-install", runtime.toString(), "-configuration", configuration.toString(), "-console", "-consoleLog")
				.redirectErrorStream(true).redirectOutput(out.toFile()).start();
		// the commands are typed once the console is up
		long end = System.currentTimeMillis() + 60_000;
		while (!Files.readString(out).contains("g!") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		Thread.sleep(5000);
		try (OutputStream in = process.getOutputStream()) {
			for (String line : commands.split("(?<=\n)")) {
				in.write(line.getBytes(StandardCharsets.UTF_8));
				in.flush();
				Thread.sleep(1000);
			}
		}
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "runtime did not exit");
		String log = Files.readString(out);

		assertEquals(0, process.exitValue(), log);
		assertTrue(log.contains("sagprov -createAgent|-ca <metadata> <repository>"), log);
		int noAgent = log.indexOf("You have to create a provisioning agent first.");
		int missing = log.indexOf("Failed to add repository " + tmp.resolve("missing").toUri());
		assertTrue(noAgent > 0 && missing > noAgent, log);
		// the repository fails to load only before the agent is created
		assertEquals(2, log.split("Failed to add repository " + repo.toUri(), -1).length, log);
		assertTrue(log.indexOf("Not enogh parameters.") > missing, log);
	}

	/** @return the config.ini line of the bundle jar that holds the class */
	private static String bundle(String className, String start) throws Exception {
		Path jar = Paths.get(Class.forName(className, false, AgentConsoleIT.class.getClassLoader())
				.getProtectionDomain().getCodeSource().getLocation().toURI());
		return " reference\\:" + jar.toUri().toString().replace(":", "\\:") + start.replace(":", "\\:") + ",\\\n";
	}
}
