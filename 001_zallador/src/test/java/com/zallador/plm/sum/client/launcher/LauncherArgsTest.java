/*
 * Runs the launcher main class in its own JVM with "-repo" followed directly by another option. It
 * checks that the process exits with the not-given-argument code and prints a message naming both
 * options.
 */
package com.zallador.plm.sum.client.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.plm.sum.client.launcher.status.Code;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherArgsTest {

	@TempDir
	Path sumHome;

	@Test
	void optionNameGivenAsValueStopsTheLauncher() throws Exception {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Process launcher = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				Launcher.class.getName(), "-withoutUI", "-sumHome", sumHome.toString(), "-repo", "-debug", "true")
				.redirectErrorStream(true).start();
		// Reading the merged output to its end before waitFor keeps the pipe drained, so the child
		// cannot stall writing output that nobody reads.
		String output = new String(launcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));

		assertEquals(Code.ERROR_NOT_GIVEN_ARGUMENT.getCodeID(), launcher.exitValue(), output);
		assertTrue(output.contains("Argument -repo doesn't have a proper value -debug"), output);
	}
}
