package com.zallador.plm.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zallador.plm.runtime.Runtimes.Run;

/**
 * 006_agent's console commands ("sagprov", its CommandProvider) typed into the Equinox console of the built
 * runtime as the README starts it (runtime/provision.sh -console): the agent installs the feature of a made-up
 * repository into an instance profile that p2's director made, and uninstalls it from the profile it names.
 */
class AgentConsoleIT {

	@TempDir
	Path tmp;

	@Test
	void sagprovInstallsAndUninstallsInTheNamedProfile() throws Exception {
		String repoUri = Runtimes.featureRepository(tmp.resolve("repo")).toUri().toString();
		Path root = tmp.resolve("root");
		Path profile = root.resolve("profiles/TEST");
		String settings = "-Dcom.wm.distman.install.installDir=" + root + " -Dcom.zallador.install.root=" + root + " -Dorg.osgi.service.http.port=0";
		Run director = Runtimes.run(tmp, settings, "org.eclipse.equinox.p2.director", "-repository", repoUri, "-installIU", "base.iu",
				"-destination", profile.toString(), "-profile", "TEST");
		assertEquals(0, director.exit(), director.log());
		String select = "sagprov -ca " + profile.resolve("p2") + " " + tmp.resolve("agent.log") + "\nsagprov -selectProfile TEST " + profile + "\n";

		Run install = console(settings, select + "sagprov -amr " + repoUri + "\nsagprov -aar " + repoUri + "\nsagprov -install demo.feature.group 1.0.0 TEST\n");
		assertEquals(0, install.exit(), install.log());
		assertTrue(Runtimes.latestProfile(profile).contains("<unit id='demo.feature.group'"), install.log());

		// another profile is selected: uninstall works in the one it names
		Run uninstall = console(settings, select + "sagprov -selectProfile OTHER " + tmp.resolve("other") + "\n"
				+ "sagprov -uninstall demo.feature.group 1.0.0 TEST\nsagprov -uninstall nope.iu 1.0.0 TEST\n"
				+ "sagprov -ca " + tmp.resolve("other") + "\n");
		assertEquals(0, uninstall.exit(), uninstall.log());
		String installed = Runtimes.latestProfile(profile);
		assertFalse(installed.contains("<unit id='demo.feature.group'"), installed);
		assertTrue(installed.contains("<unit id='base.iu'"), installed);
		assertTrue(uninstall.log().contains("Failed to uninstall nope.iu/1.0.0 prom profile TEST"), uninstall.log());
		assertTrue(uninstall.log().contains("Not enogh parameters."), uninstall.log());
	}

	/** Starts the runtime with its console, types the commands and closes it. */
	private Run console(String settings, String commands) throws Exception {
		Path input = Files.writeString(Files.createTempFile(tmp, "commands", ".txt"), commands + "close\ny\n");
		return Runtimes.run(tmp, settings, Redirect.from(input.toFile()), "-console");
	}
}
