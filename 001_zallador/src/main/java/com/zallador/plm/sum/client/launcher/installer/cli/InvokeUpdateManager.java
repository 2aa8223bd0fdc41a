/*
 * Hands the chosen action to a separate child process. It saves the properties for that process,
 * builds the command line from the shared parameters, and starts the platform launch script under
 * the install directory's bin folder with this console inherited. It then waits for the script to
 * finish and maps the exit code to the next flow step. Exit code 65 sends the caller back to the
 * home page. Any other code is stored in the context, triggers temp-directory cleanup on Windows
 * when the running install differs from the target, and ends the session.
 */
package com.zallador.plm.sum.client.launcher.installer.cli;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.Cleanup;
import com.zallador.plm.sum.client.launcher.installer.Parameters;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.RenderFlowControl;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.IStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InvokeUpdateManager {
	
	/**
	 * Exit status from the child that returns the user to the main menu instead of ending the
	 * session.
	 */
	private static final int EXIT_TO_HOME_PAGE = 65;
	
	public InvokeUpdateManager() {
		
	}
	
	public static RenderFlowControl invokeUpdateManager(StepContext context) {
		System.out.println("Loading...");
		FileReader logFileInput = null;
		// If the properties cannot be saved, no process is started and RENDER_INVALID is returned.
		IStatus status = Utils.storeSUMPropertiesToFileCMD(context);
		if (!status.isOK())
			return RenderFlowControl.RENDER_INVALID;
		Parameters params = Utils.getParams();
		boolean isWindows = Utils.isWindows();

		Utils.getParams().setISAddFixes(true);
		List<String> command = params.toListForImageMode();

		// Actions built with enabled true get -skipUpdate true appended.
		if (params.getAction().isEnabled()) {
			command.add("-skipUpdate");
			command.add("true");
		}
		
		File installDir = new File(Utils.getParams().getInstallDir());
		File binDir = new File(installDir, "bin");

		// Prefixes are inserted at index 0 in reverse order, so on Windows the command begins
		// cmd.exe /c <bin>\UpdateManagerCMD.bat -sum, followed by the image-mode parameters.
		command.add(0, "-sum");
		if (isWindows) {
			command.add(0, binDir.getAbsolutePath() + "\\UpdateManagerCMD.bat");
			command.add(0, "/c");
			command.add(0, "cmd.exe");
		} else {
			command.add(0, binDir.getAbsolutePath() + "/UpdateManagerCMD.sh");
		}

		// Stays -1 if starting or waiting fails, and that value is then stored in the context as
		// the exit code.
		int exitValue = -1;
		command.add("-checkForOldTemps");
		command.add("true");
		command.add("-mode");
		command.add("cmd");
		try {
			ProcessBuilder process = null;
			
			if (isWindows) {
				process = new ProcessBuilder(command.toArray(new String[0]));
				process.directory(binDir);
			} else {
				// On other systems the whole command is joined into one string run by /bin/sh -c.
				// Each argument is quoted separately so spaces and shell characters stay literal.
				List<String> newCommand = new ArrayList<>();

				StringBuilder builder = new StringBuilder();
				newCommand.add("/bin/sh");
				newCommand.add("-c");

				for (String param: command) {
					builder.append(shellQuote(param)).append(' ');
				}

				// Drops the trailing space left by the loop; the builder is never empty here,
				// since -sum and the script path were always added.
				builder.setLength(builder.length() - 1);
				newCommand.add(builder.toString());
				process = new ProcessBuilder(newCommand.toArray(new String[0]));
			}
			
			// To avoid the deadlock with the child Update Manager process:
			process.redirectErrorStream(true);
			// Inheriting standard output and input lets the child read from and write to this
			// console directly.
			process.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			process.redirectInput(ProcessBuilder.Redirect.INHERIT);
			Process p =  process.start();
			
			// wait until the launcher log file can be opened
			boolean logFileNotAvailable=true;

			// Busy-waits with no delay until the child has created its launcher log or has exited.
			do {
			try {		
				if(installDir!=null)
				{
				// The reader serves only to detect that the log exists, and it is closed in the
				// finally block.
				logFileInput = new FileReader(new File(installDir, "logs/launcher.log"));
				logFileNotAvailable=false;	
				}
				 else {
					 logFileInput = new FileReader(new File(new File(params.getInstallDir()), "logs/launcher.log"));
					 logFileNotAvailable=false;	
				}
			}
			catch(FileNotFoundException fe){
			}
			}while(logFileNotAvailable && p.isAlive());
			
			// These two flags are reset only after a completed wait; if starting or waiting
			// throws, they keep their values.
			exitValue = p.waitFor();
			params.setFixBackupCleanup(false);
			params.setPasswordEncrypt(false);
			
		} catch (IOException ioex) {
			SUMLogger.logError(ioex.getMessage(), ioex);
		} catch (InterruptedException ex) {
			SUMLogger.logError("Update Manager thread was interrupted and the state might remain inconsistent.", ex);
		} finally {
			try {
				if (logFileInput != null) {
					logFileInput.close();
				}
			} catch (IOException ioex) {
				SUMLogger.logError(ioex.getMessage(), ioex);
			}
		}
		if (exitValue == EXIT_TO_HOME_PAGE) {
			return RenderFlowControl.PAGE_HOME;
			
		} else {
			context.setExitCode(exitValue);
			if (isWindows) {
				// Cleanup runs only when the launcher's own directory differs from the target
				// install directory.
				if (!(Utils.getInstallDir().equals(Utils.getParams().getInstallDir()))) {
					try {
						Cleanup.deleteTempDir();
					} catch (IOException ex) {
						SUMLogger.logError("Error in deletion of the " + Utils.getInstallDir() + " directory.", ex);
					}
				}
			}
			Utils.storeLauncherPropertiesToFile();
			return RenderFlowControl.EXIT;
		}
		

	}

	/**
	 * Wraps an argument in single quotes and rewrites each embedded quote as '\'' so the shell
	 * rejoins the pieces. For example, it's becomes 'it'\''s', and null becomes the empty argument
	 * ''.
	 */
	private static String shellQuote(String arg) {
		if (arg == null) {
			return "''";
		}
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	

}
