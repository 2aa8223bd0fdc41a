/*
 * Ends the launcher process with System.exit after recording the outcome. Four of the five exit
 * methods first write a one-line exit code file under the SUM home, then remove the lock file
 * there, and only then log and exit. exitWithoutWriteExitCode skips both files and only logs.
 * exitAfterProcessIsStarted starts a new process before exiting, and exitFromGUIUpdateCheck maps
 * an update-check result to a status for the file.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.commons.io.FileUtils;

public class ExitManager implements Constants {

	private ExitManager() {}

	/**
	 * Logs the message and the exit status, then ends the process with the code's ID. The exit
	 * code file, lock file and shadow file are left as they are.
	 */
	public static void exitWithoutWriteExitCode(final String message, final Code code) {
		SUMLogger.logError(message);
		
        final IStatus status = new Status(SUMLogger.class.getSimpleName(), code, null, null);
        
        SUMLogger.logExit(status);
        
        SUMLogger.logInfo("");
        SUMLogger.logInfo("Exit from Launcher: " + status.getCode().getCodeID());
        SUMLogger.logInfo("");
        
        System.exit(status.getCode().getCodeID()); // NOSONAR
	}

	public static void exitWritingExitCode(final IStatus status, final String message) {
		
		// The file is written and the lock removed before System.exit, since no statement after
		// that call runs.
		writeExitCode(status);
		deleteLockFile();
		Utils.clearSensDataFromShadowFile(status.getCode().getCodeID());
		
		// Only a non-OK status gets the full exit log; an OK exit logs just the message, at debug
		// level.
		if (status.getCode().getCodeID() != Code.OK.getCodeID()) {
			SUMLogger.logExit(status);
			SUMLogger.logInfo("");
		}
		
		SUMLogger.logDebug(message + status.getCode().getCodeID());
		SUMLogger.logDebug("");
		
		System.exit(status.getCode().getCodeID()); // NOSONAR
		
	}

	public static void exitWritingExitCode(final int code, final String message) {
		writeExitCode(code);
		deleteLockFile();
		Utils.clearSensDataFromShadowFile(code);
		
		SUMLogger.logInfo("");
		// The message is followed directly by the code, so "Done: " and 0 give "Done: 0".
		SUMLogger.logInfo(message + code);
		SUMLogger.logInfo("");
		
		System.exit(code); // NOSONAR
	}

	public static void writeExitCode(final int code) {
		final String input = code + " is the exit code from the SUM launcher";
		populateMessageInExitCodeFile(input);
	}

	private static void populateMessageInExitCodeFile(final String input) {
		// The path is the SUM home text followed directly by EXIT_CODE_FILE, joined as plain
		// strings.
		final File exitCodeFile = new File(StepContext.getSumHome() + EXIT_CODE_FILE);

		try {
			// CREATE with TRUNCATE_EXISTING replaces the whole content of an existing file, so no
			// trailing bytes from an earlier, longer message remain.
			Files.write(exitCodeFile.toPath(), input.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING);
			SUMLogger.logDebug("The code in the 'exit_code.txt' is: " + input);
		} catch (final IOException e) {
			// A write failure is logged but not thrown, so the caller still goes on to exit.
			SUMLogger.logError("Cannot create 'exit_code.txt'", e);
		}
	}

	public static void writeExitCode(final IStatus status) {
		// The line is written as "<code ID> - <status message> - <code message>".
		final String input = status.getCode().getCodeID() + " - " + status.getMessage() + " - "
				+ status.getCode().getMessage();
		populateMessageInExitCodeFile(input);
	}

	public static void deleteLockFile() {
		
		final File lockFile = new File(StepContext.getSumHome() + LOCK_FILE);
		if (lockFile.exists()) {
			SUMLogger.logDebug("Trying to delete '.lock' file: " + LOCK_FILE);
			try {
				// forceDelete reports failure as an IOException, which is only logged, and the
				// exit sequence continues.
				FileUtils.forceDelete(lockFile);
			} catch (final IOException e) {
				SUMLogger.logError("Cannot delete '.lock' file", e);
			}
			
			SUMLogger.logDebug("Delete successfull");
		
		}
		
	}

	public static void exitAfterProcessIsStarted(final ProcessBuilder processBuilder) throws IOException {
		
		// The file shows UPDATE_IN_PROGRESS and the lock is gone before the new process is
		// started.
		writeExitCode(new Status(ExitManager.class.getSimpleName(), Code.UPDATE_IN_PROGRESS, null, null));
		deleteLockFile();
		
		SUMLogger.logDebug("");
		SUMLogger.logDebug("Reload Launcher [another process will be started]: 16");
		SUMLogger.logDebug("");
		// inheritIO makes the started process share this process's standard input, output and
		// error. The launcher then exits without waiting for it.
		processBuilder.inheritIO().start();
		
		System.exit(Code.UPDATE_IN_PROGRESS.getCodeID()); // NOSONAR
	}

	public static void exitFromGUIUpdateCheck(final int exitCode) throws IOException {
		
		// Any code other than UPDATE_CHECK_POSITIVE's ID is recorded as UPDATE_CHECK_NEGATIVE in
		// the file, while System.exit below still receives exitCode unchanged.
		if (exitCode == Code.UPDATE_CHECK_POSITIVE.getCodeID()) {
			writeExitCode(new Status(ExitManager.class.getSimpleName(), Code.UPDATE_CHECK_POSITIVE, null, null));
		} else {
			writeExitCode(new Status(ExitManager.class.getSimpleName(), Code.UPDATE_CHECK_NEGATIVE, null, null));
		}
		
		deleteLockFile();		
		
		SUMLogger.logInfo("");		
		SUMLogger.logInfo("Exit from launcher [after update check]: " + exitCode);
		SUMLogger.logInfo("");
		System.exit(exitCode); // NOSONAR
	}

}
