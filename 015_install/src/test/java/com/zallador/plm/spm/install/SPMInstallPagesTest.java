/*
 * Runs the installer host in-process with the SPM page classes and checks the files that an
 * install run and then an uninstall run leave in a temporary installation folder. Each call to
 * host passes the folder where the compiled SPMSetupPanel lives as -pages, sends canned console
 * answers as UTF-8, and returns the host's exit code. The first test reads back the persisted
 * ports, the profile files, the start and stop commands and the sudo entry, then uninstalls and
 * expects each of them gone. The second test holds port 8092 open and expects the next free port
 * on a 110 step. load yields empty Properties for a missing file, so the absent-key checks also
 * hold when a file has been deleted.
 */
package com.zallador.plm.spm.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.distman.utils.InstallerHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer host stand-in with the setup page and the install group, as the README does,
 * against a made-up installation folder.
 */
class SPMInstallPagesTest {

	/**
	 * Fresh per test, so the two tests never share an installation folder.
	 */
	@TempDir
	Path dir;

	@Test
	void installSetsPortsCreatesProfileRegistersScriptsAndUninstallRemovesThem() throws Exception {
		File install = installFolder();
		// Two "y" lines, then the HTTP and HTTPS ports that are read back below as 28092 and
		// 28093.
		assertEquals(0, host(install, "y\ny\n28092\n28093\n", false));

		Properties settings = load(new File(install, "install/installer.persist"));
		assertEquals("28092", settings.getProperty("persist.1.SPM.httpPort"));
		assertEquals("28093", settings.getProperty("persist.1.SPM.httpsPort"));
		File profile = new File(install, "profiles/SPM");
		// The console port comes out as 28095 although it was never typed in.
		assertEquals("28095", load(new File(profile, "configuration/profile.properties")).getProperty("consolePort"));
		assertEquals("SPM", load(new File(install, "profiles/instances.properties")).getProperty("SPM/SPM"));
		assertTrue(Files.readString(new File(profile, "configuration/wrapper.conf").toPath())
				.contains("wrapper.java.additional.10=-Djava.util.Arrays.useLegacyMergeSort=true"));
		File script = new File(profile, "bin/sagspm");
		assertTrue(script.canExecute());
		// Start and stop both run the generated script through /bin/sh with its absolute path, so
		// the commands do not depend on the script's execute bit or on the working directory.
		assertEquals("/bin/sh " + script.getAbsolutePath() + " start", settings.getProperty("product.SPM.command.start"));
		assertEquals("/bin/sh " + script.getAbsolutePath() + " stop", settings.getProperty("product.SPM.command.stop"));
		assertTrue(load(new File(install, "install/sudo/SPM.properties")).getProperty("install.1")
				.contains("daemon.sh -f " + script.getAbsolutePath()));

		// Uninstall takes no console input and must still exit with 0.
		assertEquals(0, host(install, "", true));
		assertFalse(profile.exists());
		// The instances file must still be readable here, but only the SPM/SPM entry must be gone.
		assertFalse(load(new File(install, "profiles/instances.properties")).containsKey("SPM/SPM"));
		settings = load(new File(install, "install/installer.persist"));
		assertFalse(settings.containsKey("product.SPM.command.start"));
		assertFalse(settings.containsKey("product.SPM.command.stop"));
		assertFalse(new File(install, "install/sudo/SPM.properties").exists());
	}

	@Test
	void setupPageMovesAPortInUseToTheNextFreeOne() throws Exception {
		File install = installFolder();
		// The socket stays bound for the whole try block, so 8092 is still busy while the host
		// runs.
		try (ServerSocket busy = new ServerSocket()) {
			try {
				busy.bind(new java.net.InetSocketAddress(8092));
			} catch (IOException alreadyInUse) {
				// some other program holds it, which does as well
			}
			// Mirrors the expected search: 8202 first, then 8312, 8422 and so on while a port is
			// taken. If 8202 is busy, the expected port is 8312.
			int expected = 8092 + 110;
			while (inUse(expected)) {
				expected += 110;
			}
			// With no input at all, the run must still finish with 0 and persist the moved port.
			assertEquals(0, host(install, "", false));
			assertEquals(String.valueOf(expected),
					load(new File(install, "install/installer.persist")).getProperty("persist.1.SPM.httpPort"));
		}
	}

	private File installFolder() throws IOException {
		// Only the path is resolved here; the mkdirs below creates the installation folder as a
		// side effect.
		File install = dir.resolve("install").toFile();
		File daemon = new File(install, "common/bin/daemon.sh");
		daemon.getParentFile().mkdirs();
		// A minimal shell script is enough; the sudo entry checked later only refers to daemon.sh
		// by path.
		Files.writeString(daemon.toPath(), "#!/bin/sh\n");
		return install;
	}

	private static int host(File install, String answers, boolean uninstall) throws Exception {
		// The code source location is the classes directory or jar that holds SPMSetupPanel, which
		// the host loads the pages from.
		String pages = new File(SPMSetupPanel.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String[] args = uninstall
				? new String[] { "-installDir", install.getPath(), "-products", "SPM", "-pages", pages, "-uninstall" }
				: new String[] { "-installDir", install.getPath(), "-products", "SPM", "-pages", pages };
		int rc = InstallerHost.run(args, new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)),
				new PrintStream(out, true, StandardCharsets.UTF_8));
		// Echoes the captured dialogue to the test log, so a failing assertion can be read against
		// the host's prompts.
		System.out.println(out.toString(StandardCharsets.UTF_8));
		return rc;
	}

	/**
	 * Bind-and-close probe: success closes the socket at once and returns false, and any
	 * IOException counts as in use.
	 */
	private static boolean inUse(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * A missing or non-regular file gives empty Properties instead of an exception.
	 */
	private static Properties load(File file) throws IOException {
		Properties props = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}
}
