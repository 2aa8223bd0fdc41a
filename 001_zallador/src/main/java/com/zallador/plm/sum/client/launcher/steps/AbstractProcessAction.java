/*
 * Runs the command stored in the step context as a child process, waits for it to end and records
 * its exit code in the context. run calls startMessage, builds the ProcessBuilder and starts the
 * process. It calls finalMessage only if starting and waiting both succeed. mode selects the
 * output handling. The default "install_bundles" appends the merged stdout and stderr to the
 * launcher log file, while any other value lets the child share the parent's stdout and stderr.
 * After start, a proxy password line is written to the child's stdin, and a daemon thread forwards
 * the launcher's own stdin to the child.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

public abstract class AbstractProcessAction extends AbstractAction implements Constants {

	protected abstract void finalMessage();

	protected abstract void startMessage();

	public String[] getCommand() {
		return context.getP2Command();
	}

	protected String mode() {
		return "install_bundles";
	}

	public ProcessBuilder createProcess(String[] cmd, String mode) {
		ProcessBuilder processBuilder = new ProcessBuilder(cmd);

		// check if SUM_SSL_CONF is set, then propagate to p2 process
		if (System.getenv("SUM_SSL_CONF") != null) {
			processBuilder.environment().put("SUM_SSL_CONF", System.getenv("SUM_SSL_CONF"));
		}

		if ("install_bundles".equals(mode)) {
			SUMLogger.logDebug("Redirect standard output to the launcher.log file");
			// Merging stderr into stdout sends both streams into the one log file. appendTo keeps
			// the log's earlier content.
			processBuilder.redirectErrorStream(true);
			processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(SUMLogger.getLogFile())));

		} else {
			SUMLogger.logDebug("Redirect standard output to the parent output stream");
			processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
		}
		processBuilder.redirectInput();

		return processBuilder;
	}

	/**
	 * Returns null once the child has exited, whatever its exit code. A non-zero code is only
	 * stored in the context and is not turned into an error status here.
	 */
	public IStatus startProcess(ProcessBuilder processBuilder, String[] cmd) {
		try {
			Process p = processBuilder.start();

			// Forward user credentials to process
			OutputStream stdin = p.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stdin));
			// The first input line is the http.proxyPassword system property, or an empty line
			// when that property is unset. The writer is flushed but not closed, because closing
			// it would close stdin, which the forwarding thread still writes to.
			writer.write(System.getProperty("http.proxyPassword", ""));
			writer.newLine();
			writer.flush();

			// Copies the launcher's stdin to the child in chunks of up to 1024 bytes, flushing
			// each chunk so the child sees input at once. Any IOException, such as writing after
			// the child has exited, silently ends the loop.
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						byte[] buffer = new byte[1024];
						int read;
						while ((read = System.in.read(buffer)) != -1) {
							stdin.write(buffer, 0, read);
							stdin.flush();
						}
					} catch (IOException e1) {
					}
				}
			});
			// As a daemon, a thread still blocked in System.in.read cannot keep the JVM alive
			// after the child has finished.
			reader.setDaemon(true);
			reader.start();

			// Blocks until the child exits. An interrupt while waiting falls into the catch below
			// and yields ERROR_EXECUTING_PROCESS.
			int exitCode = p.waitFor();
			context.setExitCode(exitCode);
		} catch (IOException | InterruptedException e) {
			String strCmd = Arrays.toString(cmd);
			final String msg = "ERROR RUNNING \"" + strCmd + "Exception: " + e;
			SUMLogger.logDebug(msg);
			return new Status(this.getClass().getSimpleName(), Code.ERROR_EXECUTING_PROCESS, e.getMessage(), e);
		}
		return null;
	}

	@Override
	public IStatus run() {
		String[] cmd = getCommand();
		String mode = mode();

		// start message depend on the type caller
		startMessage();

		ProcessBuilder processBuilder = createProcess(cmd, mode);

		// start the process
		IStatus s = startProcess(processBuilder, cmd);
		if (s != null) {
			return createStatus(s);
		}

		// final message depend on the type caller
		finalMessage();
		return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
	}

}
