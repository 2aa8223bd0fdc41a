package com.zallador.plm.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
		Path repo = Files.createDirectories(tmp.resolve("repo"));
		Files.writeString(repo.resolve("content.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<?metadataRepository version='1.1.0'?>\n"
				+ "<repository name='made-up' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>\n"
				+ "<properties size='1'><property name='p2.timestamp' value='1700000000000'/></properties>\n"
				+ "<units size='2'><unit id='base.iu' version='1.0.0'>\n"
				+ "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='base.iu' version='1.0.0'/></provides></unit>\n"
				+ "<unit id='demo.feature.group' version='1.0.0'>\n"
				+ "<properties size='1'><property name='org.eclipse.equinox.p2.type.group' value='true'/></properties>\n"
				+ "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='demo.feature.group' version='1.0.0'/></provides>\n"
				+ "</unit></units></repository>\n");
		Files.writeString(repo.resolve("artifacts.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<?artifactRepository version='1.1.0'?>\n"
				+ "<repository name='made-up' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>\n"
				+ "<properties size='1'><property name='p2.timestamp' value='1700000000000'/></properties>\n"
				+ "<artifacts size='0'/></repository>\n");
		Path root = tmp.resolve("root");
		Path profile = root.resolve("profiles/TEST");
		String repoUri = repo.toUri().toString();

		Run director = run(root, "org.eclipse.equinox.p2.director", "-repository", repoUri, "-installIU", "base.iu",
				"-destination", profile.toString(), "-profile", "TEST");
		assertEquals(0, director.exit, director.log);

		Run first = run(root, APPLICATION, "-targetProduct", "TEST", "-repository", repoUri);
		assertEquals(0, first.exit, first.log);
		assertTrue(first.log.contains("[INFO] install: Status OK"), first.log);
		String installed = latestProfile(profile);
		assertTrue(installed.contains("<unit id='demo.feature.group'"), installed);

		Run unknown = run(root, APPLICATION, "-targetProduct", "NOPE", "-repository", repoUri);
		assertEquals(1, unknown.exit, unknown.log);
		assertTrue(unknown.log.contains("Status ERROR") && unknown.log.contains("Cannot find profile with name 'NOPE'"), unknown.log);
	}

	private static String latestProfile(Path profile) throws IOException {
		Path registry = profile.resolve("p2/org.eclipse.equinox.p2.engine/profileRegistry/TEST.profile");
		try (Stream<Path> files = Files.list(registry); InputStream in = new GZIPInputStream(
				Files.newInputStream(files.max(Comparator.comparing(Path::getFileName)).get()))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private record Run(int exit, String log) {
	}

	private Run run(Path root, String... args) throws Exception {
		Path out = Files.createTempFile(tmp, "run", ".log");
		String[] command = new String[args.length + 2];
		command[0] = "sh";
		command[1] = System.getProperty("runtime.script");
		System.arraycopy(args, 0, command, 2, args.length);
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.environment().put("RUNTIME_DIR", System.getProperty("runtime.dir"));
		// the installation the stand-in installer and the agent work on; the web stand-in on a free port
		pb.environment().put("JAVA_OPTS", "-Dcom.wm.distman.install.installDir=" + root + " -Dcom.zallador.install.root=" + root
				+ " -Dorg.osgi.service.http.port=0");
		Process process = pb.redirectErrorStream(true).redirectOutput(out.toFile()).start();
		assertTrue(process.waitFor(120, TimeUnit.SECONDS), "runtime did not exit");
		return new Run(process.exitValue(), Files.readString(out));
	}
}
