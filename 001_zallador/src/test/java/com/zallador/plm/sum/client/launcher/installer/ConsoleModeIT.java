/*
 * Drives the launcher's console mode in a child JVM by waiting for each prompt in its output and
 * typing an answer. It then checks the arguments of the launch that follows, or only that the
 * session ends. Each test builds a sumHome under the temp directory from the jar named by the
 * launcher.jar system property plus shell scripts that script() writes. console() builds the
 * command, and Console collects stdout on a daemon thread into a buffer that answer() searches
 * forward from the last matched prompt. Answers must be given in the order the prompts appear,
 * since the search never goes back.
 */
package com.zallador.plm.sum.client.launcher.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.platform.sum.UpdateServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * Console mode ({@code SUMlauncher.jar -mode cmd}, as bin/UpdateManagerCMD.sh starts it) answered through
 * standard input prompt by prompt. The sumHome holds the launcher jar and the launcher component's
 * UpdateManagerCMD.sh; its jvm/jre/bin/java records the arguments the child gets. Connectivity logs in to the
 * update-server stand-in on 443.
 */
class ConsoleModeIT {

	/**
	 * The same menu prompt recurs on every menu, so consecutive answers keyed on it depend on
	 * answer() matching only text printed after the previous match.
	 */
	private static final String CHOICE = "Type your choice and press Enter: [1]?";

	@TempDir
	Path work;

	@Test
	void installFromImageRefusesAnEmptyImageFileAndRunsTheChildWithTheImage() throws Exception {
		Path home = work.resolve("sum");
		Files.createDirectories(home.resolve("bin"));
		Files.copy(Paths.get(System.getProperty("launcher.jar")), home.resolve("bin/SUMlauncher.jar"));
		// The script execs jvm/jre/bin/java with the home's jar and "-sumHome <bin>/..", so the
		// expected child arguments begin with that unnormalised path and its own "-mode cmd".
		script(home.resolve("bin/UpdateManagerCMD.sh"), "dir=$(cd \"$(dirname \"$0\")\" && pwd)\n"
				+ "exec \"$dir/../jvm/jre/bin/java\" -jar \"$dir/SUMlauncher.jar\" -sumHome \"$dir/..\" -mode cmd \"$@\"");
		// Each argument goes on its own line of child.args, so readAllLines gives back exactly the
		// argument list.
		script(home.resolve("jvm/jre/bin/java"), "home=$(cd \"$(dirname \"$0\")/../../..\" && pwd)\n"
				+ "printf '%s\\n' \"$@\" > \"$home/child.args\"\n"
				+ "mkdir -p \"$home/logs\"; echo done >> \"$home/logs/launcher.log\"");
		// A one-byte file is not empty, unlike the empty answers given first.
		Path image = Files.write(work.resolve("image.zip"), new byte[] {1});

		Process p = console(home).start();
		Console console = new Console(p);
		console.answer("N) Next", "N");
		console.answer(CHOICE, "1"); // Work with fixes
		console.answer(CHOICE, "2"); // Install fixes from image
		// The empty answer must bring the refusal "A value is required."; a second empty line is
		// sent once it shows, and the prompt must come back for the real path.
		console.answer("Image file:", "");
		console.answer("A value is required.", "");
		console.answer("Image file:", image.toString());
		console.answer("Start the Update Manager with these settings?", "Y");
		console.answer("N) Next", "N");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), console.text());

		List<String> args = Files.readAllLines(home.resolve("child.args"));
		// The console's own arguments come after the script's, so "-mode cmd" appears twice: once
		// from the script and once at the end.
		assertEquals(List.of("-jar", home.resolve("bin/SUMlauncher.jar").toString(), "-sumHome", home.resolve("bin/..").toString(),
				"-mode", "cmd", "-sum", "-withoutUI", "-installFromImage", image.toString(), "-checkForOldTemps", "true", "-mode", "cmd"),
				args);
	}

	@Test
	void endsWhenTheChildFailsBeforeWritingItsLog() throws Exception {
		Path home = work.resolve("sum");
		Files.createDirectories(home.resolve("bin"));
		Files.copy(Paths.get(System.getProperty("launcher.jar")), home.resolve("bin/SUMlauncher.jar"));
		// This script exits at once without writing logs/launcher.log, so the test only requires
		// the console to end within 60 seconds.
		script(home.resolve("bin/UpdateManagerCMD.sh"), "exit 1");
		Path image = Files.write(work.resolve("image.zip"), new byte[] {1});

		Process p = console(home).start();
		Console console = new Console(p);
		console.answer("N) Next", "N");
		console.answer(CHOICE, "1"); // Work with fixes
		console.answer(CHOICE, "2"); // Install fixes from image
		console.answer("Image file:", image.toString());
		console.answer("Start the Update Manager with these settings?", "Y");
		console.answer("N) Next", "N");
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// Killing before the assert keeps a hung console from outliving a failed test.
		p.destroyForcibly();
		assertTrue(ended, console.text());
	}

	@Test
	void connectivityGoesOnlineWithTheRightPasswordAndRefusesAWrongOne() throws Exception {
		// createDirectories returns sum/bin, so getParent yields the sum home.
		Path home = Files.createDirectories(work.resolve("sum/bin")).getParent();
		Files.copy(Paths.get(System.getProperty("launcher.jar")), home.resolve("bin/SUMlauncher.jar"));
		Path keyStore = UpdateServer.createKeyStore(work.resolve("keystore.p12"));
		// on 443: the console hands the login server to its children as -server <host>:<repo>, without a port
		try (UpdateServer server = new UpdateServer(Files.createDirectories(work.resolve("components")), keyStore, 443, "Administrator", "manage")) {
			ProcessBuilder pb = console(home, "-server", "127.0.0.1:prodRepo");
			// The child's environment names the SSL config file that writeSslConf builds from the
			// same keystore the server uses.
			pb.environment().put("SUM_SSL_CONF", UpdateServer.writeSslConf(work.resolve("sum-ssl.conf"), keyStore).toString());
			Process p = pb.start();
			Console console = new Console(p);
			console.answer("N) Next", "N");
			// 1) Online mode, then (online) A) Apply
			for (String[] round : new String[][] {{"manage", "1"}, {"wrong", "A"}}) {
				// Each round enters the user and that round's password: the right one is followed
				// by choice 1, and the wrong one by A, which must then bring the
				// invalid-credentials message.
				console.answer(CHOICE, "C");
				console.answer(CHOICE, "2"); // credentials
				console.answer("User name:", "Administrator");
				console.answer("Password:", round[0]);
				console.answer("Save the credentials?", "N");
				console.answer(CHOICE, round[1]);
			}
			console.answer("The provided credentials are not valid.", "X");
			assertTrue(p.waitFor(60, TimeUnit.SECONDS), console.text());
			// Both texts come from the first, correctly logged-in round.
			assertTrue(console.text().contains("Online mode") && console.text().contains("Connectivity status - Online"), console.text());
		}
	}

	/** The console of the sumHome's SUMlauncher.jar, as bin/UpdateManagerCMD.sh starts it, with more arguments. */
	private static ProcessBuilder console(Path home, String... args) {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
		// On aarch or arm hosts the child gets -Dos.arch=x86, overriding the architecture it would
		// report.
		if (System.getProperty("os.arch").startsWith("aarch") || System.getProperty("os.arch").startsWith("arm")) {
			cmd.add("-Dos.arch=x86");
		}
		cmd.addAll(List.of("-jar", home.resolve("bin/SUMlauncher.jar").toString(), "-sumHome", home.toString(), "-mode", "cmd"));
		// Extra arguments go after the fixed ones, so the console sees them last.
		cmd.addAll(List.of(args));
		// stderr is merged so that Console finds prompts from either stream in one buffer.
		return new ProcessBuilder(cmd).redirectErrorStream(true);
	}

	private static void script(Path file, String body) throws IOException {
		Files.createDirectories(file.getParent());
		// A shebang line and a trailing newline are added around the body before the file is made
		// executable.
		Files.write(file, ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
		file.toFile().setExecutable(true);
	}

	/** The console's output as it comes, and answers given line by line after a prompt. */
	static final class Console {
		/**
		 * StringBuffer is synchronized, which the reader thread appending and the test thread
		 * calling indexOf both rely on.
		 */
		private final StringBuffer out = new StringBuffer();
		private final OutputStream in;
		/**
		 * Offset just past the last matched prompt; every search starts here.
		 */
		private int seen;

		Console(Process p) {
			in = p.getOutputStream();
			InputStream stdout = p.getInputStream();
			Thread reader = new Thread(() -> {
				byte[] buf = new byte[4096];
				int n;
				try {
					// The loop ends when read returns -1 at end of stream; an IOException after
					// the process ends is swallowed.
					while ((n = stdout.read(buf)) > 0) {
						out.append(new String(buf, 0, n, StandardCharsets.UTF_8));
					}
				} catch (IOException e) {
					// the process ended
				}
			});
			// As a daemon, the reader does not keep the test JVM alive if the child never closes
			// its output.
			reader.setDaemon(true);
			reader.start();
		}

		void answer(String prompt, String line) throws Exception {
			// 600 polls of 100 ms give a prompt about 60 seconds to appear.
			for (int i = 0; i < 600; i++) {
				int at = out.indexOf(prompt, seen);
				if (at >= 0) {
					// For example, after CHOICE matches at offset 500, the next CHOICE answer
					// needs a copy printed after offset 500 plus its length.
					seen = at + prompt.length();
					Thread.sleep(200);
					in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
					in.flush();
					return;
				}
				Thread.sleep(100);
			}
			// The failure message carries the whole output so far.
			throw new AssertionError("no prompt '" + prompt + "' in:\n" + out);
		}

		String text() {
			return out.toString();
		}
	}
}
