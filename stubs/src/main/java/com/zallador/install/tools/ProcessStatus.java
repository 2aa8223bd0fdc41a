package com.zallador.install.tools;

/**
 * Stand-in for the installer tools' ProcessStatus: the exit code and the output of a command that
 * an IProcessHandler ran.
 */
public class ProcessStatus {

	private final int exitCode;
	private final String outputStreamMsg;
	private final String errorStreamMsg;

	public ProcessStatus(int exitCode, String outputStreamMsg, String errorStreamMsg) {
		this.exitCode = exitCode;
		this.outputStreamMsg = outputStreamMsg;
		this.errorStreamMsg = errorStreamMsg;
	}

	public int getExitCode() {
		return exitCode;
	}

	public String getOutputStreamMsg() {
		return outputStreamMsg;
	}

	public String getErrorStreamMsg() {
		return errorStreamMsg;
	}
}
