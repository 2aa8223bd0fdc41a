package com.zallador.install.tools;

import java.io.File;

/**
 * Stand-in for the installer tools' IVarsSubstitute: replaces ${name} placeholders in files by
 * the values of variables.
 */
public interface IVarsSubstitute {

	/** Forgets all variables and files. */
	void clear();

	void setVar(String name, String value);

	/** Adds a file whose placeholders {@link #replace()} replaces. */
	void addFile(File file);

	/** Replaces the placeholders of the set variables in every added file, in place. */
	void replace() throws ToolException;
}
