/*
 * Runs a list of command templates against every entry of a platform-specific JRE binary directory
 * under the SUM home. run gets the templates from the subclass's getCommand and picks the
 * directory from the OS string. It lists that directory and hands each entry to processCmd, which
 * fills the {file} and {file1} placeholders and executes each command in turn through
 * Runtime.exec. getConfigCommands lets subclasses load the templates from the "cmd" fields of the
 * rules.json resource. Once getCommand succeeds and the OS is recognised, run returns an OK
 * status; listing or command failures are only logged.
 */
package com.zallador.plm.sum.client.launcher.action;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Pair;
import com.zallador.plm.sum.client.launcher.utils.StringUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractProcessConfigAction extends AbstractAction{

	@Override
	public IStatus run() throws FileNotFoundException{
		// A failed status from getCommand is returned unchanged, so no directory is touched and no
		// command runs.
		Pair<IStatus, String[]> result = getCommand();
		if (!result.getFirst().isOK()){
			return result.getFirst();
		}
		String[] commands = result.getSecond();
		
		String sumHome = StepContext.getSumHome();
		String pathToProcessDestStr = sumHome;
		logDebug("pathToProcessDest = {0}", pathToProcessDestStr);

		// Only the two Solaris strings are mapped; for example, a SUM home of /opt/sum with
		// SOLAMD64 gives /opt/sum/jvm/jre/bin/amd64. Any other OS throws instead of returning an
		// error status.
		switch (context.getOSString()) {
			case "SOL":
				pathToProcessDestStr = pathToProcessDestStr + "/jvm/jre/bin/sparcv9";
				
				break;
			case "SOLAMD64":
				pathToProcessDestStr = pathToProcessDestStr + "/jvm/jre/bin/amd64";
				break;
			default:
				String msg = String.format("There is no configuration set for the OS: %s", context.getOSString());

				SUMLogger.logError(msg);
				throw new IllegalArgumentException(msg);
		}

		logInfo("pathToProcessDest = {0}", pathToProcessDestStr);
		Path pathToProcessDest = Paths.get(pathToProcessDestStr).toAbsolutePath().normalize();
		// notExists is false when existence cannot be determined, so listing is still attempted
		// then, and any IOException is handled below.
		if (!Files.notExists(pathToProcessDest)) {
			// The try-with-resources closes the directory stream. Only direct entries, files and
			// subdirectories alike, are processed, not nested contents.
			try (Stream<Path> stream = Files.list(pathToProcessDest)) {
				stream.peek(p -> SUMLogger.logDebug("Element: " + p))
					.forEach(p -> processCmd(commands, p.toString()));
			} catch (IOException e) {
				logInfo("Cannot list files from " + pathToProcessDest);
			}
		} else {
			logInfo("JRE Directory can't be found: {0}", pathToProcessDestStr);
		}

		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
	}

	public void processCmd(String commands[], String path) {
		logInfo("Will apply the configurations after the path =>{0}<=", path);
		StringBuilder pathRelativeStr = new StringBuilder(path);
		// Inserts "/.." before the last separator; for example, /opt/sum/jvm/jre/bin/amd64/java
		// becomes /opt/sum/jvm/jre/bin/amd64/../java, which names java in the parent bin
		// directory. Listed paths always contain a separator, so the index is never -1.
		pathRelativeStr.insert(pathRelativeStr.lastIndexOf(File.separator), File.separator + "..");

		logDebug(">> pathRelativeStr {0}", pathRelativeStr);
		Arrays.stream(commands).forEach(cmd -> {
			try {
				// Both placeholders are distinct literal strings, so replacing {file} cannot alter
				// {file1}. Every occurrence of each is replaced.
				cmd = applyParameters(cmd, 
					"file", path,
					"file1", pathRelativeStr.toString());
			} catch (IllegalArgumentException e) {
				String msgErr = String.format("Could not apply the configuration =>%s<= after the path =>%s<=", cmd, path);
				SUMLogger.logError(msgErr);
				SUMLogger.logError(e.getMessage(), e, this.getClass().getSimpleName(), Level.SEVERE);
			}
			logDebug("Will apply the configuration =>{0}<= after the path =>{1}<=", cmd, path);

			executeCommand(cmd);
		});


	}

	/**
	 * Applies replacement parameters in {@code params} to the given {@code cmd}
	 * @param cmd the command template to replace in
	 * @param params list of replacement parameters. This must be in a key/value form. 
	 * @return {@code cmd} with the values in {@code params} replaced
	 * @throws IllegalArgumentException if {@code params} is not a list of pairs
	 */
	private String applyParameters(String cmd, String... params) {
		Map<String, String> paramsMap = new HashMap<String, String>();

		// An odd count would leave a key without a value, so it is rejected before the map is
		// built. A repeated key keeps its last value.
		if(params.length % 2 != 0) {
			throw new IllegalArgumentException("Passed parameters must be in pairs");
		}

		for(int i = 0; i < params.length; i += 2) {
			paramsMap.put(params[i], params[i + 1]);
		}

		return applyParameters(cmd, paramsMap);
	}

	/**
	* Applies replacement parameters in {@code params} to the given {@code cmd}
	* @param cmd the command template to replace in
	* @param params map of replacement parameters, key is the parameter name, value is the replacement value
	* @return {@code cmd} with the values in {@code params} replaced
	*/
	private String applyParameters(String cmd, Map<String, String> params) {
		for(Map.Entry<String, String> entry : params.entrySet()) {
			String template = entry.getKey();

			// Keys may be passed with or without braces; "file" and "{file}" both end up matching
			// the literal text {file}, replaced by String.replace without regex.
			if(!template.startsWith("{")) {
				template = "{" + template;
			}

			if(!template.endsWith("}")) {
				template += "}";
			}

			cmd = cmd.replace(template, entry.getValue());
		}

		return cmd;
	}

	protected Pair<IStatus, String[]> getConfigCommands() {
		try {
			Pair<IStatus, String> result = Utils.readResource("rules.json");
			if (!result.getFirst().isOK()){
				IStatus status = new Status(getClass(), Code.ERROR_LOADING_JSON_RULES_FILE, result.getFirst().getMessage(), result.getFirst().getException());
				return new Pair<>(status, null);
			}

			JSONObject json = new JSONObject(result.getSecond());

			// A missing "commands" array, a non-object element or a missing string "cmd" raises
			// JSONException, which is turned into an error status below. An empty array yields an
			// empty command list, so run executes nothing.
			JSONArray jsonCommands = json.getJSONArray("commands");

			String scriptCommands[] = new String[jsonCommands.length()];
			for (int i = 0; i < scriptCommands.length; i++) {
				scriptCommands[i] = jsonCommands.getJSONObject(i).getString("cmd");
			}
			logDebug("NativeCommands found =>{0}<= ", Arrays.toString(scriptCommands));
			return new Pair<>(Utils.OK_STATUS, scriptCommands);

		} catch (JSONException e) {
			String msg = "Failed to parse rules.json";
			SUMLogger.logError("Failed to parse rules.json", e);
			IStatus status = new Status(getClass(), Code.ERROR_LOADING_JSON_RULES_FILE, msg, e);
			return new Pair<>(status, null);
		}
	}

	private IStatus executeCommand(String cmd) {
		logInfo("Executing {0}", cmd);

		Process process = null;
		int exitCode = 0;
		try {
			// The single-string exec splits the command on whitespace, and the null environment
			// makes the child inherit this process's environment.
			process = Runtime.getRuntime().exec(cmd, null);
			exitCode = waitFor(process);
		} catch (IOException e) {
			return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_EXECUTING_PROCESS, e.getMessage(), e));
		} finally {
			// The process is destroyed on every path, including when waiting fails with an
			// IOException.
			if (process != null) process.destroy();
		}

		// Any non-zero exit code is logged as SEVERE and turned into an error status carrying the
		// command and the code.
		if (exitCode != 0) {
			String msg = String.format("ERROR RUNNING %s ERROR CODE: %s" , cmd, exitCode);
			SUMLogger.logError(msg, null, this.getClass().getSimpleName(), Level.SEVERE);
			
			return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_EXECUTING_PROCESS, msg, null));
		}

		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
	}

	public abstract Pair<IStatus, String[]> getCommand();

	
	/**
	 * Formats the message with the positional arguments through StringUtility.substitute, logs it
	 * at debug level and returns the formatted text.
	 */
	private String logDebug(String msg, Object... args) {
		String logRecord = StringUtility.substitute(msg, args);
		SUMLogger.logDebug(logRecord);
		return logRecord;
	}

	private String logInfo(String msg, Object... args) {
		String record = StringUtility.substitute(msg, args);
		SUMLogger.logInfo(record);
		return record;
	}
}
