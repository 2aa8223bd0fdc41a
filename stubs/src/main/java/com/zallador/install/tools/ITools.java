package com.zallador.install.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the installer tools' ITools: file and host helpers the installer hands to its
 * plug-ins (its implementation is the installer's).
 */
public interface ITools {

	/** @return the fully qualified name of this host */
	String getHostname() throws ToolException;

	/** Stores the properties in the file. */
	void storeProperties(Properties properties, File file) throws IOException;

	/** Deletes a file or a directory tree. */
	void delete(File file) throws ToolException;

	/** Copies the input into the output until the input ends. */
	void copyInputStream(InputStream in, OutputStream out) throws IOException;

	/** @return a handler that runs a command; temporary: its output files are deleted when the JVM ends */
	IProcessHandler getProcessHandler(boolean temporary) throws ToolException;
}
