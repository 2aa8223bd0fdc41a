/*
 * Holds shared string constants: property keys for the exit code and error flag, proxy type
 * labels, the UTF-8 charset name, labels for user inputs, yes/no answers and line separators.
 */
package com.zallador.plm.sum.client.launcher.installer.cli;

public final class Constants {

	
	public static final String EXIT_CODE = "SUM.ExitCode";
	public static final String ERROR_FLAG = "ErrorFlag";
	
	public static final String HTTP = "HTTP";
	public static final String SOCKS = "SOCKS";
	public static final String NO_PROXY = "No proxy";
	
	public static final String UTF8 = "UTF-8";
	
	// user inputs
	public static final String EMPOWER_CREDENTIALS = "Passport Advantage Online (PAO) credentials";
	public static final String DELETE_BACKUP = "Delete Backup";
	public static final String REVERT = "Revert";
	public static final String ABOUT = "About";
	public static final String ENCRYPT_PASSWORD = "Encrypt password";
	
	public static final String N = "N"; 	//no;
	public static final String Y = "Y"; 	//yes;
	
	/**
	 * Taken from the running JVM, so it is CRLF on Windows and LF on Unix-like systems.
	 */
	public static final String NEW_LINE = System.lineSeparator();
	public static final String TWO_NEW_LINES = NEW_LINE + NEW_LINE;
	
	
}
