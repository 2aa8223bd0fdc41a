package com.zallador.plm.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zallador.plm.runtime.Runtimes.Run;

/**
 * 006_agent's Equinox application in the built runtime (runtime/provision.sh): it installs the feature
 * of a made-up repository through the ProvisioningAgent service (the p2 planner and engine) into an
 * instance profile that p2's director made under &lt;install root&gt;/profiles.
 */
class AgentApplicationIT {

	private static final String APPLICATION = "com.zallador.plm.sd.platform.agent.application";

	@TempDir
	Path tmp;

	@Test
	void installsTheRepositoryFeatureIntoTheInstanceProfile() throws Exception {
		String repoUri = Runtimes.featureRepository(tmp.resolve("repo")).toUri().toString();
		Path root = tmp.resolve("root");
		Path profile = root.resolve("profiles/TEST");

		// The director has to make the TEST profile first; the agent fails for a profile that does
		// not exist, as the NOPE run below shows.
		Run director = run(root, "org.eclipse.equinox.p2.director", "-repository", repoUri, "-installIU", "base.iu",
				"-destination", profile.toString(), "-profile", "TEST");
		assertEquals(0, director.exit(), director.log());

		Run first = run(root, APPLICATION, "-targetProduct", "TEST", "-repository", repoUri);
		assertEquals(0, first.exit(), first.log());
		assertTrue(first.log().contains("[INFO] install: Status OK"), first.log());
		// The profile that Runtimes.latestProfile returns must list the feature's group unit.
		String installed = Runtimes.latestProfile(profile);
		assertTrue(installed.contains("<unit id='demo.feature.group'"), installed);

		// An unknown profile makes the application exit with 1 and log an ERROR status naming the
		// profile.
		Run unknown = run(root, APPLICATION, "-targetProduct", "NOPE", "-repository", repoUri);
		assertEquals(1, unknown.exit(), unknown.log());
		assertTrue(unknown.log().contains("Status ERROR") && unknown.log().contains("Cannot find profile with name 'NOPE'"), unknown.log());
	}

	private Run run(Path root, String... args) throws Exception {
		// the installation the stand-in installer and the agent work on; the web stand-in on a free port
		return Runtimes.run(tmp, "-Dcom.wm.distman.install.installDir=" + root + " -Dcom.zallador.install.root=" + root
				+ " -Dorg.osgi.service.http.port=0", args);
	}
}
