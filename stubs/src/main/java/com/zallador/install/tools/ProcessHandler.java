package com.zallador.install.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Stand-in implementation of IProcessHandler: the command's standard output and error go to two
 * files (temporary ones that are deleted when this JVM ends, or kept in the temp folder).
 */
class ProcessHandler implements IProcessHandler {

	private final boolean temporary;
	private boolean dump = true;
	private String productName = "process";
	private File outputFile;
	private File errorFile;

	ProcessHandler(boolean temporary) {
		this.temporary = temporary;
	}

	public void setDumpStandartLog(boolean dump) {
		this.dump = dump;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public synchronized File getOutputFile() throws IOException {
		if (outputFile == null) {
			outputFile = newFile(".out");
		}
		return outputFile;
	}

	public synchronized File getErrorFile() throws IOException {
		if (errorFile == null) {
			errorFile = newFile(".err");
		}
		return errorFile;
	}

	private File newFile(String suffix) throws IOException {
		File file = File.createTempFile(productName + '_', suffix);
		if (temporary) {
			file.deleteOnExit();
		}
		return file;
	}

	public ProcessStatus execute(List<String> command, Map<String, String> environment) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(getOutputFile()).redirectError(getErrorFile());
		if (environment != null) {
			builder.environment().putAll(environment);
		}
		int exitCode;
		try {
			exitCode = builder.start().waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while running " + command, e);
		}
		String output = new String(Files.readAllBytes(getOutputFile().toPath()), Charset.defaultCharset());
		String error = new String(Files.readAllBytes(getErrorFile().toPath()), Charset.defaultCharset());
		if (dump) {
			System.out.print(output);
			System.err.print(error);
		}
		return new ProcessStatus(exitCode, output, error);
	}
}
