package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class Cleanup.
 */
public final class Cleanup implements com.zallador.plm.sum.client.launcher.utils.Constants {

	private static String lineSep = System.getProperty("line.separator", "");

	/**
	 * Instantiates a new cleanup.
	 */
	private Cleanup() {
	}
	
	/**
	 * Writes in a bat file.
	 *
	 * @param batWriter
	 * @param string the line
	 */
	private static void batWrite(OutputStreamWriter batWriter, String string) {
		batWrite(batWriter, string, true);
	}

	/**
	 * Writes in a bat file.
	 *
	 * @param batWriter
	 * @param string the line
	 */
	private static void batWrite(OutputStreamWriter batWriter, String string,
			boolean addLinesep) {
		try {
			batWriter.write(string);
			if (addLinesep) {
				batWriter.write(lineSep);
			}
		} catch (IOException io) {
			SUMLogger.logError("Cannot write to the temporary bat file.", io);
		}
	}

	/**
	 * Deletes the installation directory through a temporary bat file.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void deleteTempDir() throws IOException {
		File batFile;
		try {
			// If the temp directory cannot be used, the script goes under the install directory
			// instead; in either case the script deletes itself at the end.
			batFile = Files.createTempFile("sumcleanup", ".bat").toFile();
		} catch (IOException e1) {
			SUMLogger.logError(
					"Cannot create temporary bat file in the Temp directory.",
					e1);
			SUMLogger.logDebug("A cleanup bat file will be created in "
					+ Utils.getParams().getInstallDir() + SENS_STORE_DIR
					+ " directory.");
			batFile = new File(Utils.getParams().getInstallDir()
					+ SENS_STORE_DIR, "sumcleanup.bat");
		}
		// batWrite logs and swallows each write error, so this catch only sees errors from opening
		// or closing the file.
		try (OutputStreamWriter batWriter = new FileWriter(batFile);) {
			// seconds to wait before deleting
			int timeout = 10;
					
			batWrite(batWriter, "@echo off");
			batWrite(batWriter, "");
			batWrite(batWriter, "set /a count=0");
			// The script waits about timeout seconds before RMDIR, giving the launching process
			// time to exit first.
			batWrite(batWriter, ":before_loop");
			batWrite(batWriter, "REM max " + timeout + " seconds of waiting");
			batWrite(batWriter, "");
			batWrite(batWriter, "if \"%count%\" == \"" + timeout
					+ "\" ( goto after_loop )");
			batWrite(batWriter, "REM sleep 1 ");
			// Two pings one second apart give a roughly one-second sleep, so ten loops take about
			// ten seconds.
			batWrite(batWriter, "PING 127.0.0.1 -n 2 > nul");
			batWrite(batWriter, "");
			batWrite(batWriter, "set /a count=count+1");
			batWrite(batWriter, "goto before_loop");
			batWrite(batWriter, "");
			batWrite(batWriter, ":after_loop");
			batWrite(batWriter, "");
			// All output is discarded, so a failed deletion leaves no message.
			batWrite(batWriter, "RMDIR /Q /S \"" + Utils.getInstallDir()
					+ "\" 1> nul 2> nul");
			batWrite(batWriter, "DEL " + batFile.getAbsolutePath()
					+ " 1> nul 2> nul");
			batWrite(batWriter, "");
			batWrite(batWriter, "EXIT /B 0");
		} catch (IOException e) {
			SUMLogger
					.logError(
							"[Cleaup] Cannot create temporary bat file for deleting the "
									+ Utils.getInstallDir() + " directory.", e);
		}

		List<String> command = new ArrayList<>();

		command.add("cmd.exe");
		command.add("/c");
		command.add(batFile.getAbsolutePath());

		ProcessBuilder processBuilder = new ProcessBuilder(command
				.toArray(new String[0]));
		// The script runs in a separate cmd.exe process that is not waited for, so this method
		// returns while the countdown is still running.
		processBuilder.start();
	}

	/**
	 * Exit the system after deleting any sensitive data from shadow file.
	 *
	 * @param status
	 *            the status
	 */
	public static void exit(int status) {
		Utils.clearSensDataFromShadowFile(status);
		// Sensitive data must be cleared before this call, since nothing after System.exit runs.
		System.exit(status);
	}
}
