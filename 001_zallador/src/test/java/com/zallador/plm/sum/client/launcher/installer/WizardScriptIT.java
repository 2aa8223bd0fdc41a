package com.zallador.plm.sum.client.launcher.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zallador.platform.sum.SetupProgram;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bootstrapper wizard ({@link Main}) from Welcome to Finish (needs a display, e.g. Xvfb): in script mode
 * (ZFUSION_SUMINSTALL_ARGS="-readScript <file>") and by hand ({@link ByHand}). Its setup program is the
 * stand-in {@link SetupProgram}, carrying the launcher jar.
 */
class WizardScriptIT {

	@TempDir
	Path work;

	@Test
	void scriptInstallsIntoTheDirectoryOfTheScript() throws Exception {
		Path target = work.resolve("sum");
		// Written in ISO-8859-1; the wizard reads it through -readScript.
		Path script = Files.write(work.resolve("install.properties"),
				("InstallDir=" + target + "\nAcceptLicense=true\n").getBytes(StandardCharsets.ISO_8859_1));
		ProcessBuilder pb = wizard(System.getProperty("launcher.jar"), Main.class.getName());
		// The wizard takes its arguments from this environment variable, not from the command
		// line.
		pb.environment().put("ZFUSION_SUMINSTALL_ARGS", "-readScript " + script);
		assertInstalled(pb, target);
	}

	@Test
	void byHandFromWelcomeToFinishThroughTheProxyPanel() throws Exception {
		Path target = work.resolve("sum");
		// the Proxy panel checks that the host of its fixed address resolves: a hosts file points it at this machine
		Path hosts = Files.write(work.resolve("hosts"), "127.0.0.1 sum.example\n".getBytes(StandardCharsets.ISO_8859_1));
		// The launcher jar plus the test classes holding ByHand.
		String classPath = System.getProperty("launcher.jar") + File.pathSeparator
				+ Paths.get(ByHand.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		assertInstalled(wizard(classPath, ByHand.class.getName(), "-Djdk.net.hosts.file=" + hosts, "-Dwizard.installDir=" + target), target);
	}

	/** java [-Dos.arch=x86] options -cp classPath mainClass setupProgram */
	private ProcessBuilder wizard(String classPath, String mainClass, String... options) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Path setup = work.resolve("sum-setup.sh");
		// The setup script starts SetupProgram in a new JVM with the launcher jar in
		// setup.launcher; paths are single-quoted so spaces in them survive.
		Files.write(setup, ("#!/bin/sh\nexec '" + java + "' -Dsetup.launcher='" + System.getProperty("launcher.jar") + "' -cp '"
				+ Paths.get(SetupProgram.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + "' "
				+ SetupProgram.class.getName() + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
		setup.toFile().setExecutable(true);

		List<String> cmd = new ArrayList<>(List.of(java));
		if (System.getProperty("os.arch").startsWith("aarch") || System.getProperty("os.arch").startsWith("arm")) {
			cmd.add("-Dos.arch=x86");
		}
		cmd.addAll(List.of(options));
		// The setup script comes after the main class, so it is the main method's first argument.
		cmd.addAll(List.of("-Dlauncher.install.dir=" + work.resolve("bootstrapper"), "-cp", classPath, mainClass, setup.toString()));
		// All output goes to wizard.out, which is shown when the exit code is not 0.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(work.resolve("wizard.out").toFile());
	}

	private void assertInstalled(ProcessBuilder wizard, Path target) throws Exception {
		// Skipped, not failed, without a display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		Process p = wizard.start();
		// 120 seconds for the whole wizard, setup included.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the wizard did not finish");
		assertEquals(0, p.exitValue(), Files.readString(work.resolve("wizard.out")));

		assertTrue(Files.isRegularFile(target.resolve("bin/SUMlauncher.jar")));
		assertTrue(Files.isExecutable(target.resolve("bin/UpdateManagerGUI.sh")));
		String log = Files.readString(target.resolve("logs/launcher.log"));
		// Both modes must run the setup with the same console options and the chosen target.
		assertTrue(log.contains("Setup started with: -console --accept-license -d " + target), log);
		assertTrue(log.contains("The Update Manager is installed in " + target), log);
	}

	/**
	 * The wizard ({@link Main#main}) with a user at it: Next on each panel, the install directory
	 * (-Dwizard.installDir) typed in, Finish.
	 */
	public static final class ByHand {
		public static void main(String[] args) throws Exception {
			Main.main(args);
			// Next on each panel and Finish on the last, after the directory is typed on
			// InstallDirPanel.
			for (String panel : new String[] {"WelcomePanel", "ProxyPanel", "InstallDirPanel", "FinishPanel"}) {
				List<Component> shown = await(panel);
				if ("InstallDirPanel".equals(panel)) {
					JTextField dir = (JTextField) shown.stream().filter(c -> c instanceof JTextField).findFirst().orElseThrow();
					SwingUtilities.invokeAndWait(() -> dir.setText(System.getProperty("wizard.installDir")));
				}
				String next = "FinishPanel".equals(panel) ? "Finish" : "Next";
				AbstractButton button = (AbstractButton) shown.stream()
						.filter(c -> c instanceof AbstractButton && next.equals(((AbstractButton) c).getText())).findFirst().orElseThrow();
				// invokeLater, so a modal message that the click opens cannot block main; await
				// closes it.
				SwingUtilities.invokeLater(button::doClick);
			}
		}

		/**
		 * The components of the window once the named panel shows; a message on the way (e.g. the root
		 * warning) is read and closed. The wizard ends (1) when the panel does not show.
		 */
		private static List<Component> await(String panel) throws InterruptedException {
			// 600 × 100 ms = 60 s per panel.
			for (int i = 0; i < 600; i++) {
				if (components(Main.mainFrame).stream().anyMatch(c -> c.getClass().getSimpleName().equals(panel) && c.isShowing())) {
					Thread.sleep(500);
					return components(Main.mainFrame);
				}
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing()) {
						// OK is clicked on every showing dialog on each pass, so a message never
						// stops the wizard.
						components(w).stream().filter(c -> c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText()))
								.forEach(ok -> SwingUtilities.invokeLater(((AbstractButton) ok)::doClick));
					}
				}
				Thread.sleep(100);
			}
			System.out.println(panel + " does not show");
			// Exit code 1 makes assertInstalled fail with wizard.out, which holds the line above;
			// the return is never reached.
			System.exit(1);
			return null;
		}

		private static List<Component> components(Container c) {
			List<Component> all = new ArrayList<>();
			for (Component k : c.getComponents()) {
				all.add(k);
				if (k instanceof Container) {
					all.addAll(components((Container) k));
				}
			}
			return all;
		}
	}
}
