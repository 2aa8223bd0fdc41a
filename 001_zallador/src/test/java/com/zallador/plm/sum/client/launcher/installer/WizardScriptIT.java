package com.zallador.plm.sum.client.launcher.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zallador.platform.sum.SetupProgram;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bootstrapper wizard ({@link Main}) in script mode: ZFUSION_SUMINSTALL_ARGS="-readScript <file>" runs it
 * unattended from Welcome to Finish (needs a display, e.g. Xvfb). Its setup program is the stand-in
 * {@link SetupProgram}, carrying the launcher jar.
 */
class WizardScriptIT {

	@TempDir
	Path work;

	@Test
	void scriptInstallsIntoTheDirectoryOfTheScript() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		String launcherJar = System.getProperty("launcher.jar");
		Path setup = work.resolve("sum-setup.sh");
		Files.write(setup, ("#!/bin/sh\nexec '" + java + "' -Dsetup.launcher='" + launcherJar + "' -cp '"
				+ Paths.get(SetupProgram.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + "' "
				+ SetupProgram.class.getName() + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
		setup.toFile().setExecutable(true);
		Path target = work.resolve("sum");
		Path script = Files.write(work.resolve("install.properties"),
				("InstallDir=" + target + "\nAcceptLicense=true\n").getBytes(StandardCharsets.ISO_8859_1));

		List<String> cmd = new ArrayList<>(List.of(java));
		if (System.getProperty("os.arch").startsWith("aarch") || System.getProperty("os.arch").startsWith("arm")) {
			cmd.add("-Dos.arch=x86");
		}
		cmd.addAll(List.of("-Dlauncher.install.dir=" + work.resolve("bootstrapper"), "-cp", launcherJar, Main.class.getName(),
				setup.toString()));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(work.resolve("wizard.out").toFile());
		pb.environment().put("ZFUSION_SUMINSTALL_ARGS", "-readScript " + script);
		Process p = pb.start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the wizard did not finish");
		assertEquals(0, p.exitValue(), Files.readString(work.resolve("wizard.out")));

		assertTrue(Files.isRegularFile(target.resolve("bin/SUMlauncher.jar")));
		assertTrue(Files.isExecutable(target.resolve("bin/UpdateManagerGUI.sh")));
		String log = Files.readString(target.resolve("logs/launcher.log"));
		assertTrue(log.contains("Setup started with: -console --accept-license -d " + target), log);
		assertTrue(log.contains("The Update Manager is installed in " + target), log);
	}
}
