package com.zallador.install.tools;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the installer tools' IProcessHandler: runs an external command, its standard output
 * and error going to files that others may follow while it runs (its implementation is the installer's).
 */
public interface IProcessHandler {

	/** Whether the command's output is also written to this process's standard output. */
	void setDumpStandartLog(boolean dump);

	/** Names the product the command runs for (the prefix of its output files). */
	void setProductName(String productName);

	File getOutputFile() throws IOException;

	File getErrorFile() throws IOException;

	/** Runs the command with the environment variables added to this process's, and waits for its end. */
	ProcessStatus execute(List<String> command, Map<String, String> environment) throws IOException;
}
