/*
 * Runs a command-line provisioning application under the Equinox application model. start reads
 * the launcher arguments and passes them to run. run builds a Commands object with
 * processArguments, fills its parameters from "--name value" pairs or a properties file, executes
 * it, and turns the resulting IStatus into an exit code. Failures are printed to standard error as
 * an indented status tree by the deeplyPrint overloads and are also written to the p2 log. The
 * BundleContext stored by start is used by the service lookups in logFailure and
 * setSystemProperty, so start must run before them.
 */
package com.zallador.plm.sd.provision.app;

import com.zallador.plm.sd.common.ServiceAccess;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.app.commands.impl.Commands;
import com.zallador.plm.sd.provision.app.messages.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.internal.p2.core.helpers.LogHelper;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.osgi.framework.log.FrameworkLog;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;

public class ProvisionApplication implements IApplication {
	
	public static final String PLUGIN_ID = "com.zallador.plm.sd.provision.app";

	private static final String DEBUG_LOG =  "--debugLog";
	
	private static final String DEV = "-dev";
	
	private static final String DEBUG_LVL_TRACE = "trace";
	
	/**
	 * Returned by run when a command fails without a non-zero status code of its own, or when a
	 * CoreException escapes.
	 */
	private static final Integer EXIT_ERROR = new Integer(13);

	/**
	 * When true, exceptions are printed as full stack traces instead of one toString line per
	 * cause.
	 */
	private boolean stackTrace;
	
	/**
	 * Set by processArguments when "--debugLog" is present; run then switches the log level to
	 * trace and restores it in its finally block.
	 */
	private boolean raiseDebugLvl;
	
	/**
	 * Holds the level read from the logger just before it is raised, so resetLogLevel can put it
	 * back.
	 */
	private String defaultLogLevel;
	
	private BundleContext bc;

	
	private static Logger logger = LoggerFactory.getLogger(ProvisionApplication.class);

	/**
	 * Indents by one space per nesting level, so level 2 prints two spaces.
	 */
	private static void appendLevelPrefix(PrintStream strm, int level) {
		for (int idx = 0; idx < level; idx++) {
			strm.print(' ');
		}
	}

	private static void logError(String errMessage) {
		LogHelper.log(new ProvisionException(errMessage));
	}
	
	private static void logStatus(IStatus status) {
		LogHelper.log(status);		
	}

	private static void printMessage(String message){
		System.out.println(message);
	}

	private static void printError(String message){
		System.err.println(message);
	}

	/**
	 * Shows the user where the framework log file is, when that service can be found, and then
	 * writes the status itself to the p2 log.
	 */
	private  void logFailure(IStatus status) {
		FrameworkLog frameworkLog =  ServiceAccess.instance().get(bc, FrameworkLog.class);
		if (frameworkLog == null) {
			System.out.println("FrameworkLog is null!");
		}
		
		if (frameworkLog != null) {
			System.err.println("Application failed, log file location: " + frameworkLog.getFile());
		}
		logStatus(status);
	}

	/**
	 * Prints the optional stack trace, then the exception's status at the same level, so a
	 * CoreException appears as its status tree.
	 */
	private void deeplyPrint(CoreException ce, PrintStream strm, int level) {
		appendLevelPrefix(strm, level);
		if (stackTrace) {
			ce.printStackTrace(strm);
		}
		deeplyPrint(ce.getStatus(), strm, level);
	}
	
	private void deeplyPrint(IStatus status, PrintStream strm, int level) {
		appendLevelPrefix(strm, level);

		// Only a top-level, non-OK status gets the "APP_ERROR> " marker; a failed root with
		// message "x" prints "APP_ERROR> Level: 0: x".
		String msg = (level == 0 && !status.isOK() ? "APP_ERROR> " : "") + ("Level: " + level + ": " + status.getMessage());
		strm.println(msg);
		
		Throwable cause = status.getException();
		if (cause != null) {
			strm.print("Caused by: ");
			// The cause is followed only when stack traces are wanted, or when its message and its
			// toString both differ from the line just printed; otherwise only "Caused by: "
			// appears.
			if (stackTrace || (!msg.equals(cause.getMessage()) && !msg.equals(cause.toString()))) {
				deeplyPrint(cause, strm, level);
			}
		}
		
		// Each child is printed one level deeper, so every level of a multi-status tree gets one
		// more space of indent.
		if (status.isMultiStatus()) {
			IStatus[] children = status.getChildren();
			for (IStatus element : children) {
				deeplyPrint(element, strm, level + 1);
			}
		}
		
		return;
	}

	/**
	 * Sends a CoreException to its status; any other throwable is printed either as one full stack
	 * trace, which already contains its causes, or as one toString line per link of the getCause
	 * chain at the same indent.
	 */
	private void deeplyPrint(Throwable t, PrintStream strm, int level) {
		if (t instanceof CoreException) {
			deeplyPrint((CoreException) t, strm, level);
		} else {
			appendLevelPrefix(strm, level);

			if (stackTrace) {
				t.printStackTrace(strm);
			} else {
				strm.println(t.toString());
				
				Throwable cause = t.getCause();
				if (cause != null) {
					strm.print("Caused by: ");
					deeplyPrint(cause, strm, level);
				}
			}
		}
		return;
	}
	
	/**
	 * Prefers the framework's EnvironmentInfo service and falls back to JVM system properties when
	 * that service is not available.
	 */
	private void setSystemProperty(String key, String value) {
		EnvironmentInfo info = ServiceAccess.instance().get(bc, EnvironmentInfo.class);
		
		if (info != null) {
			info.setProperty(key, value);
		} 		
		else { 
			System.out.println("EnvironmentInfo is null!");
			System.getProperties().put(key, value);
		}
	}
	
	
	@Override
	public Object start(IApplicationContext context) throws Exception {	
		// The anonymous class's enclosing class is ProvisionApplication itself, so the bundle
		// context is looked up for this class's bundle.
		bc = Utils.getBundleContext(new Object(){}.getClass().getEnclosingClass());
		if (bc == null) {
			System.out.println("BundleContext is null!");
		}
		Object result;
		try
		{
		String[] args = (String[]) context.getArguments().get("application.args");
		result =  run(args);
		} catch (Throwable th)
		{
			printMessage("Uncaught Exception broke the application");
			th.printStackTrace();
			// Any throwable escaping run, including runtime errors, becomes exit value -2 after
			// its stack trace is printed.
			result = -2;
		}
		
		return result;
	}

	@Override
	public void stop() {
	}

	/**
	 * The first argument names the command and the rest are its options. "-dev" and "--debugLog"
	 * are removed before the rest are read as parameters. With no arguments, the command
	 * registered as "F1" is returned. An unknown name still returns the command object, after a
	 * message is printed.
	 */
	public Commands processArguments(String[] args) throws CoreException {
		
		if (args == null || args.length == 0) {
			return Commands.get("F1");
		}
		
		List<String> argsList = new ArrayList<String>(Arrays.asList(args)); 
		
		String reqCommand = argsList.remove(0);
		
		// Drop "-dev" together with the value following it, if there is one.
		if (argsList.contains(DEV)) {
			for (int i = 0; i < argsList.size(); i++) { 
				String arg = argsList.get(i);
				if (DEV.equals(arg)) {
					argsList.remove(i); 
					if(i < argsList.size() && argsList.get(i).charAt(0)!='-')
					argsList.remove(i); 
				}
			}
		}// dev
		
		if (argsList.contains(DEBUG_LOG)) {
			for (int i = 0; i < argsList.size(); i++) { 
				String arg = argsList.get(i);
				if (DEBUG_LOG.equals(arg)) {
					argsList.remove(i); 					
					this.raiseDebugLvl = true;
				}
			}
		}// raiseDebugLvl
		
		Commands command = Commands.get(reqCommand);
		
		// Parameters are read only for a known command that declares it takes them.
		if (!command.isUnknowCommand() && command.hasParams()) 	
		{
			command.setParams( readParameters(command, argsList.toArray(new String[argsList.size()])));
		}
		if (command.isUnknowCommand()) {
			printMessage(NLS.bind(Messages.Unknown_Command, reqCommand));
		}
		
		return command;
	}

	
	/**
	 * Reads "--name value" pairs until the first argument that does not start with "--"; that
	 * argument is loaded as a properties file and ends the scan. For example,
	 * ["--host","h1","opts.properties","--x","y"] yields host=h1 plus the file's entries, and "--x
	 * y" is ignored. Keys from the file overwrite earlier pairs of the same name.
	 */
	private Properties readParameters(Commands command, String[] args) throws ProvisionException {
		Properties result = new Properties();

		boolean hasCommandLineSupport = command.hasCommandLineSupport();
		int i = 0;
		while (i < args.length) {
			String arg = args[i];
			// An argument starting with "--" is an option name; any other is read as a properties file path.
			if (arg.startsWith("--")) {
				if (hasCommandLineSupport) {
					String argument = arg.substring(2);
					i++;
					String value = readValue(args, i);
					if (value != null) {
						result.setProperty(argument, value);
						i++;
					} else {
						throw new ProvisionException(NLS.bind(Messages.Missing_Parameter_Value, argument));
					}
				} else {
					throw new ProvisionException(NLS.bind(Messages.Missing_Required_Argument, Messages.Command_args1));
				}
			} else {
				result = readProperties(arg, result);
				break;
			}
		}
		return result;
	}

	/**
	 * Returns null past the end of the array, or when the next token is itself an option, which
	 * readParameters reports as a missing value.
	 */
	private static String readValue(String[] args, int index) {
		if (index < args.length) {
			String value = args[index];
			if (!value.startsWith("--")) {
				return value;
			}
		}
		return null;
	}

	/**
	 * A blank path or a file that does not exist leaves the properties unchanged; an existing file
	 * is read as UTF-8, and read errors become a ProvisionException.
	 */
	private static Properties readProperties(String filePath, Properties result) throws ProvisionException {
		if (filePath!= null && !filePath.trim().isEmpty()) {
			File paramsPropFile = new File(filePath);
			if (paramsPropFile.exists()) {
				try (FileInputStream fis = new FileInputStream(paramsPropFile);
						InputStreamReader fsr = new InputStreamReader(fis, "UTF-8");
						BufferedReader br = new BufferedReader(fsr);){
					result.load(br);
				} 
				catch (IOException e) {
					throw new ProvisionException(e.getMessage(), e);
				}
			} 
		}
		return result;
	}

	public Object run(String[] args) {
		long time = System.currentTimeMillis();
		try {
			Commands command = processArguments(args);
			if (raiseDebugLvl) {
				setLogLevel(DEBUG_LVL_TRACE);
			}
			IStatus status = command.execute();
			printMessage(NLS.bind(Messages.Operation_completed, Long.valueOf((System.currentTimeMillis() - time))));

			if (status.isOK()) {
				printMessage(status.getMessage());
				return EXIT_OK;
			} else {
				printError(Messages.Operation_failed);
				deeplyPrint(status, System.err, 0);	
				// A failed status's own non-zero code becomes the exit code, while a code of 0
				// maps to EXIT_ERROR; code 5 exits with 5 and code 0 exits with 13.
				return status.getCode() != 0 ? status.getCode() : EXIT_ERROR;
			}
		} 
		catch (CoreException e) {
			printError(Messages.Operation_failed);
			deeplyPrint(e.getStatus(), System.err, 0);		
			logFailure(e.getStatus());
			setSystemProperty("eclipse.exitdata", "");
			
			return EXIT_ERROR;
		} finally {
			// Runs on every exit path, so the trace level is undone whether the command succeeds,
			// fails or throws.
			if (raiseDebugLvl) {
				resetLogLevel();
			}
		}
	}

	/**
	 * Saves the current level before changing it; a failure is reported on the console and in the
	 * p2 log but does not stop the command.
	 */
	private void setLogLevel(String logLevel){
		try {
			defaultLogLevel = logger.getLogLevel();
			logger.setLogLevel(logLevel);
		} catch (Exception e) {
			printMessage(Messages.Setting_Log_Level_Failed);
			logError(Messages.Setting_Log_Level_Failed);	
		}
	}	
	
	private void resetLogLevel() {
		try {
			logger.setLogLevel(defaultLogLevel);
		} catch (Exception e) {
			printMessage(Messages.Setting_Log_Level_Failed);
			logError(Messages.Setting_Log_Level_Failed);	
		}
	}

}
