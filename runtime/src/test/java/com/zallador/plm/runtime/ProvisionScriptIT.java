package com.zallador.plm.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the built runtime through runtime/provision.sh with p2's director, as a user does.
 */
class ProvisionScriptIT {

	@TempDir
	Path tmp;

	@Test
	void directorListsAMadeUpRepositoryAndExitsZero() throws Exception {
		Path repo = Files.createDirectories(tmp.resolve("repo"));
		Files.writeString(repo.resolve("content.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<?metadataRepository version='1.1.0'?>\n"
				+ "<repository name='made-up' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>\n"
				+ "<properties size='1'><property name='p2.timestamp' value='1700000000000'/></properties>\n"
				+ "<units size='1'><unit id='com.example.demo' version='1.2.3'>\n"
				+ "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='com.example.demo' version='1.2.3'/></provides>\n"
				+ "</unit></units></repository>\n");
		Files.writeString(repo.resolve("artifacts.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<?artifactRepository version='1.1.0'?>\n"
				+ "<repository name='made-up' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>\n"
				+ "<properties size='1'><property name='p2.timestamp' value='1700000000000'/></properties>\n"
				+ "<artifacts size='0'/></repository>\n");

		Path out = tmp.resolve("out.log");
		ProcessBuilder pb = new ProcessBuilder("sh", System.getProperty("runtime.script"), "org.eclipse.equinox.p2.director",
				"-list", "-repository", repo.toUri().toString());
		pb.environment().put("RUNTIME_DIR", System.getProperty("runtime.dir"));
		pb.environment().put("JAVA_OPTS", "-Dorg.osgi.service.http.port=0");
		pb.redirectErrorStream(true).redirectOutput(out.toFile());
		Process process = pb.start();
		assertTrue(process.waitFor(120, TimeUnit.SECONDS), "runtime did not exit");
		String log = Files.readString(out, StandardCharsets.UTF_8);

		assertEquals(0, process.exitValue(), log);
		assertTrue(log.contains("com.example.demo=1.2.3"), log);
		assertFalse(log.contains("Could not resolve module"), log);
		assertFalse(log.contains("not found."), log);
	}
}
