/*
 * Base class for launcher steps. Each step runs through begin(): the step is run only while the
 * static canContinue flag is still set and only if toBeExecuted() agrees; afterwards check() reads
 * the last status in the static statuses list. That list and flag are shared by every step
 * instance, so one failed step stops all later ones. Most helpers return null on success and a
 * Status on failure, and only createStatus appends to the list. The class also builds the command
 * line that relaunches the launcher as a new Java process with proxy, environment and original
 * arguments.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.ExitManager;
import com.zallador.plm.sum.client.launcher.utils.FileModificationHelper;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;
import com.zallador.plm.sum.client.launcher.utils.MagicNumbers;
import com.zallador.plm.sum.client.launcher.utils.Mapper;
import com.zallador.plm.sum.client.launcher.utils.ResultJson;
import com.zallador.plm.sum.client.launcher.utils.StringUtility;
import com.zallador.plm.sum.client.launcher.utils.ZipTool;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This abstract class invokes the actual step executions (concrete classes for
 * each component download). It invokes the check for those step executions if
 * any of them is returned with error and then trigger the exit procedures of
 * the launcher.
 */
public abstract class AbstractAction implements Constants{

	/**
	 * Set through init(), which rejects null; most helpers dereference it, so init must come
	 * before them.
	 */
	public StepContext context;

	/**
	 * Shared by all steps and cleared by check() after a failure; once false, begin() on any step
	 * does nothing, including skip().
	 */
	protected static boolean canContinue = true;
	/**
	 * Shared history of recorded step results; check() looks only at its last entry.
	 */
	protected static List<IStatus> statuses = new ArrayList<>();

	/**
	 * Filled by getResponseString with the whole file contents; stays null until that call
	 * succeeds.
	 */
	public String response;

	/**
	 * This method is overridden by concrete classes for each component download.
	 */
	public abstract IStatus run() throws Exception;

	/**
	 * Decides per step whether begin() runs the step or only logs a skip.
	 */
	public abstract boolean toBeExecuted();

	/**
	 * The status returned by run() is not kept here; a step must pass it through createStatus for
	 * check() to see a failure. check() also reads a status recorded by an earlier step if this
	 * run recorded none.
	 */
	protected void begin() throws Exception {
		if (canContinue) {
			if (toBeExecuted()) {
				SUMLogger.enter(this.getClass().getSimpleName(), "run()");
				try {
					run();
				} catch (Exception e) {
					throw e;
				} finally {
					// Leave is logged even when run() throws, and check() is then not reached.
					SUMLogger.leave(this.getClass().getSimpleName(), "run()");
				}
				check();
			} else {
				skip();
			}

		}

	}

	/**
	 * Returns a new list, so the caller's command stays unchanged. The protocol defaults to HTTP;
	 * any value other than exactly "HTTP" or "HTTPS" falls through to the SOCKS property names.
	 * Example: host h and port 8080 with no protocol give -Dhttps.proxyHost=h, -Dhttp.proxyHost=h,
	 * -Dhttps.proxyPort=8080, -Dhttp.proxyPort=8080.
	 */
	public List<String> addProxyArgs(List<String> processCmd, Map<String, String> proxyArgs) {
		List<String> result = new ArrayList<String>(processCmd);
		String type, host, port;
		
		if (!proxyArgs.containsKey("-proxyProtocol")) {
			type = "HTTP";	
		} else {
			type = proxyArgs.get("-proxyProtocol");
		}
		
		if (proxyArgs.containsKey("-proxyHost")) {
			// For HTTP the https property is added too, so the child process proxies both schemes.
			if ("HTTP".equals(type)) { 
				host = "http.proxyHost";
				result.add("-Dhttps.proxyHost=" + proxyArgs.get("-proxyHost"));
			} else if ("HTTPS".equals(type)) {
				host = "https.proxyHost";
			} else {
				host = "socksProxyHost";
			}
			result.add("-D" + host + "=" + proxyArgs.get("-proxyHost"));
		}
		if (proxyArgs.containsKey("-proxyPort")) {
			if ("HTTP".equals(type))	{
				port = "http.proxyPort";
				result.add("-Dhttps.proxyPort=" + proxyArgs.get("-proxyPort"));
			} else if ("HTTPS".equals(type)) {
				port = "https.proxyPort";
			} else {
				port = "socksProxyPort";
			}
			result.add("-D" + port + "=" + proxyArgs.get("-proxyPort"));
		}
		if (proxyArgs.containsKey("-nonProxyHosts")) {
			// The list is wrapped in quotes and always uses the http property name, whatever the
			// protocol.
			result.add("-Dhttp.nonProxyHosts=\"" + proxyArgs.get("-nonProxyHosts") + "\"");
		}
		if (proxyArgs.containsKey("-proxyUsername")) {
			String username;
			if ("HTTP".equals(type))	{
				username = "http.proxyUser";
				result.add("-Dhttps.proxyUser=" + proxyArgs.get("-proxyUsername"));
			} else if ("HTTPS".equals(type)) {
				username = "https.proxyUser";
			} else {
				username = "java.net.socks.username";
			}
			result.add("-D" + username + "=" + proxyArgs.get("-proxyUsername"));
		}
		if (proxyArgs.containsKey("-proxyPassword")) {
			String password;
			if ("HTTP".equals(type))	{
				password = "http.proxyPassword";
				result.add("-Dhttps.proxyPassword=" + proxyArgs.get("-proxyPassword"));
			} else if ("HTTPS".equals(type)) {
				password = "https.proxyPassword";
			} else {
				password = "java.net.socks.password";
			}
			result.add("-D" + password + "=" + proxyArgs.get("-proxyPassword"));
		}
		return result;
	}

	/**
	 * Builds the child command in order: the executable, JVM system properties, -cp, -jar with the
	 * jar, then program arguments. Options placed after the jar go to the program rather than to
	 * the JVM, so every -D entry must be added before -jar.
	 */
	public IStatus startNewLauncherProcess(String path, String classpath, String jar, String launcherExtraParam)
			throws IOException {
		SUMLogger.logDebug("This New Process starts from: " + path);
		List<String> launcherExceptControlParams = context.getLauncherArgs().getAllExceptControlArgs();
		LocalDateTime currentDT = LocalDateTime.now();

		DateTimeFormatter dtf = DateTimeFormatter.ISO_DATE_TIME;
		// The ISO timestamp is appended to the class name in -DsumProc, so each started process
		// gets a distinct marker.
		String processTime = dtf.format(currentDT);

		FileUtilsLauncher.isExisistingExecutable(Paths.get(path));
		SUMLogger.logDebug("Current Parent Process uses the following Environemnt: \n" + System.getenv());
		SUMLogger.logDebug("This New Process starts from: " + path);

		List<String> processCmd = new ArrayList<String>();
		processCmd.add(path);

		boolean headlessInstance = GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadlessInstance();
		SUMLogger.logDebug(
				"Executed java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadlessInstance() and the result is:"
						+ headlessInstance);

		if (headlessInstance) {
			SUMLogger.logDebug(
					"This Instance is Headless. java -Djava.awt.headless=true WILL be set for the process to be started.");

			// This also sets headless mode in the current JVM, not only in the child.
			System.setProperty("java.awt.headless", "true");
			processCmd.add("-Djava.awt.headless=true");
		}

		processCmd = addProxyArgs(processCmd, context.getLauncherArgs().getProxyArgs());

		// JAVA_OPTIONS is added before JAVA_OPTIONS_SUM_V11; both are skipped when unset or blank.
		processCmd.addAll(addEnvArgs("JAVA_OPTIONS"));
		processCmd.addAll(addEnvArgs("JAVA_OPTIONS_SUM_V11"));
		processCmd.add("-DsumProc=\"" + this.getClass().getName() + processTime + "\"");

		SUMLogger.logDebug("-DsumProc=\"" + this.getClass().getName() + processTime + "\"");
		processCmd.add("-cp");
		processCmd.add(classpath);

		processCmd.add("-jar");
		processCmd.add(jar);
		// The extra parameter is added even if null, which the logging loop below allows for.
		processCmd.add(launcherExtraParam);

		processCmd.add("-withoutUI");

		processCmd.addAll(launcherExceptControlParams);
		// Proxy passwords are masked before the command is logged
		List<String> loggedCmd = new ArrayList<String>();
		for (String arg : processCmd) {
			// Example: "-Dhttp.proxyPassword=secret" is logged as "-Dhttp.proxyPassword=****";
			// "-Djava.net.socks.password=x" matches as well.
			if (arg != null && arg.matches("-D[^=]*[Pp]assword=.*")) {
				loggedCmd.add(arg.substring(0, arg.indexOf('=') + 1) + "****");
			} else {
				loggedCmd.add(arg);
			}
		}
		SUMLogger.logDebug("New Process Command is: " + loggedCmd);

		// The unmasked list is the one that is executed.
		ProcessBuilder processBuilder = new ProcessBuilder(processCmd);

		if (StepContext.isCallFromSUMAPI()) {
			// Only the child's environment gets this variable; the parent's environment is
			// unchanged.
			processBuilder.environment().put("sumApiVersion", "11");
		}

		SUMLogger.logDebug(
				"This New Process uses to be started will use the following Environemnt: \n" + processBuilder.environment());
		// The child runs with SUM home as its working directory.
		processBuilder.directory(new File(StepContext.getSumHome()));

		// Starting the process is left to ExitManager.
		ExitManager.exitAfterProcessIsStarted(processBuilder);
		// Records an OK status, which check() treats as success.
		return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));

	}

	/**
	 * Returns the variable split into separate arguments, or an empty list, so callers can addAll
	 * without a null check.
	 */
	protected List<String> addEnvArgs(String name) {
		if (System.getenv().containsKey(name) && StringUtility.isNotBlank(System.getenv().get(name))) {

			String javaOptionsRaw = System.getenv().get(name);
			List<String> javaOptions = StringUtility.splitArgs(javaOptionsRaw);

			SUMLogger.logDebug("Detected " + name + " will add the following arguments " + javaOptions);
			return javaOptions;
		}
		return new ArrayList<String>();

	}

	/**
	 * Does nothing for an empty list or an OK last entry.
	 */
	protected void check() {
		if (!statuses.isEmpty() && !statuses.get(statuses.size() - 1).isOK()) {
			canContinue = false;
			IStatus status = statuses.get(statuses.size() - 1);

			SUMLogger.logDebug("Exit from check() method");
			ExitManager.exitWritingExitCode(status, "Exit from Launcher: ");

		}
	}

	protected void init(StepContext context) throws IllegalArgumentException {
		if (context == null) {
			String msg = "Context is not initialized.";
			SUMLogger.logError(msg);
			throw new IllegalArgumentException(msg);
		}
		this.context = context;
	}

	protected IStatus skip() {
		String cls = this.getClass().getSimpleName();
		SUMLogger.skip(cls);
		return new Status(cls, Code.OK, null, null);
	}

	protected IStatus createStatus(IStatus status) {


		// Compares numeric code IDs; any non-OK status is written to the result file and logged
		// before it is recorded.
		if (status.getCode().getCodeID() != Code.OK.getCodeID()) {
			ResultJson.updateResultFile(StepContext.getSumHome(), status);
			SUMLogger.logError(status, Level.SEVERE);

		}

		// Every status is appended, OK ones included, so check() always sees the latest result.
		statuses.add(status);
		return status;
	}

	/**
	 * Reads the process output line by line until end of stream, which blocks until the process
	 * closes its output, and logs each line at debug level.
	 */
	protected int waitFor(Process p) throws IOException {

		int exitCode = 0;
		try (BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
			String line;
			
			while ((line = input.readLine()) != null) {
				SUMLogger.logDebug(line);
			}
			
		} catch (IOException e) {
			SUMLogger.logError("Couldn't read process exit code " + e.getMessage());
			throw new IOException(e);
		}

		return exitCode;
	}

	/**
	 * Only logs which update source applies; it returns null in every branch.
	 */
	public IStatus checkIfTheServerIsUp() {
		SUMLogger.logDebug("->>isUp: " + context.isUp());
		SUMLogger.logDebug("->>context method: " + context.getUpdateMethod());

		if ("repo_update".equals(context.getUpdateMethod())) {
			SUMLogger.logDebug("The image will be created. The local WEB repo is: " + context.getLocalWebRepo());
		} else if ("source_update".equals(context.getUpdateMethod())) {
			SUMLogger.logDebug("The image will be created. The source directory is: "
					+ context.getLauncherArgs().getImageArgs().get("-installFromSourceDir"));
		} else if ("server_update".equals(context.getUpdateMethod()) && context.isUp()) {
			SUMLogger.logDebug("The image will be created. The SUM server " + context.getServer() + " is UP.");
		} else {
			SUMLogger.logDebug("->>UpdateMethod is: " + context.getUpdateMethod());
			SUMLogger.logDebug("->>isUp2: " + context.isUp());
		}
		return null;
	}

	/**
	 * A JSONException from parsing the response becomes an ERROR_WITH_JSON status; null means the
	 * mapper was stored.
	 */
	public IStatus setMapper(String endpoint, String response) {

		try {
			Mapper mapper = new Mapper(endpoint, response);
			context.setMapper(mapper);
		} catch (JSONException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_JSON, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Same pattern as setMapper, but it stores the mapper used for image creation.
	 */
	public IStatus setMapperForImage(String server, String response) {

		try {
			Mapper mapper = new Mapper(server, response);
			context.setMapperForImage(mapper);
		} catch (JSONException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_JSON, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * The argument is a file path; its UTF-8 contents go to the response field.
	 */
	public IStatus getResponseString(String responseFile) {

		try {
			Path responseFilePath = Paths.get(responseFile);
			response = FileUtilsLauncher.readSmallFile(responseFilePath, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_LOADING_RESPONSE_FILE, e.getMessage(), e);
		}
		SUMLogger.logDebug("File with components versions loaded successfully");
		return null;
	}

	/**
	 * Adds a platform field to the mapper's response: the -imagePlatform image argument when
	 * given, otherwise the OS string from the context. The result is written to response.json in
	 * componentsDir, replacing any existing file.
	 */
	public IStatus setPlatformInJSON(File componentsDir) {

		JSONObject responseObj = null;
		try {
			responseObj = new JSONObject(context.getMapper().getResponse());
			if (context.getLauncherArgs().getImageArgs().containsKey("-imagePlatform")) {
				responseObj.put("platform", context.getLauncherArgs().getImageArgs().get("-imagePlatform"));
			} else {
				responseObj.put("platform", context.getOSString());
			}
		} catch (JSONException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_JSON, e.getMessage(), e);
		}

		// JSON errors and write errors map to different codes, so the second try is kept separate.
		try (PrintWriter file = new PrintWriter(componentsDir.getPath() + File.separator + "response.json", "UTF-8")) {	
			file.print(responseObj.toString());
		} catch (IOException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_WRITE_JSON_TO_FILE, e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Returns the first problem found and checks nothing after it; an empty structure gives null.
	 * A component counts as present if its file is under SUM home's tmp directory or if Utils
	 * reports its entry as already installed.
	 */
	public IStatus checkIfComponentsExist(String sumHome) {
		
		Map<String, List<String>> componentsByName = Utils.getLauncherComponentsStructure(context);
		SUMLogger.logDebug("Check if the following components exist in 'tmp' directory or already exists: " + componentsByName.keySet().stream().collect(Collectors.joining(", ")));
		for (Map.Entry<String, List<String>> entry : componentsByName.entrySet()) {
			// A missing or empty name list for an entry, or an empty name inside it, is reported
			// as a mapper error rather than a missing file.
			if (entry.getValue() == null || entry.getValue().isEmpty()) {
				return generateStatusOfMapperAbsence(entry.getKey());
			} else
				for (String currentComponent : entry.getValue()) {
					if (currentComponent == null || currentComponent.isEmpty()) {
						return generateStatusOfMapperAbsence(entry.getKey());
					}
					File componentFile = new File(sumHome + TMP_DIR + File.separator + currentComponent);
					if (!componentFile.exists() && !Utils.isAlreadyExists(entry.getKey(), context)) {
						return generateStatusOfComponentAbsence(currentComponent);
					} else {
						SUMLogger.logDebug(entry.getKey() + " exists in the 'tmp' or destination directory");
					}
				}
		}
		
		return null;

	}

	public IStatus generateStatusOfComponentAbsence(String component) {
		String errorMsg = "Component " + component
				+ " doesn't exists. It's expected to be missing if it's initial installation";

		return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_EXISTING_OF_COMPONENT, errorMsg, null);
	}

	public IStatus generateStatusOfMapperAbsence(String component) {

		String errorMsg = "Error in getting component from Mapper. Component " + component + " is null or empty.";

		return new Status(this.getClass().getSimpleName(), Code.ERROR_EXECUTING_PROCESS, errorMsg, null);
	}

	public IStatus generateStatusOfMapperAbsence() {

		String errorMsg = "Error in setting of Mapper. Mapper is null.";
		SUMLogger.logDebug(errorMsg);
		return new Status(this.getClass().getSimpleName(), Code.ERROR_EXECUTING_PROCESS, errorMsg, null);
	}

	/**
	 * Check the input hostname is resolvable and the fix repository ping URL
	 * answers with HTTP 200
	 * 
	 * @param hostname - the hostname to verify
	 * @return {@code true} - if the hostname is resolvable and the ping succeeds
	 */
	public boolean checkForValidHostname(String hostname) {
		// Only the connect timeout is set; value in milliseconds.
		int timeout_ping_millis = 3000;
		try {
			// Resolution alone is tested here; the HEAD request below goes to the fix repository's
			// ping URL, not to this hostname.
			InetAddress.getByName(hostname);
			SUMLogger.logDebug("");
			SUMLogger.logDebug("The hostname " + hostname + " is resolved successfully");
			SUMLogger.logDebug("");
			URL url = Utils.getFixRepo().getPingUrl();
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(timeout_ping_millis);
			int responseCode = conn.getResponseCode();
			// Only 200 counts as reachable; any other code, such as 301 or 404, gives false.
			if (responseCode == 200) {
				SUMLogger.logDebug("The hostname " + hostname + " is reached successfully");
				SUMLogger.logDebug("");
				return true;
			}
			SUMLogger.logDebug("The hostname " + hostname + " cannot be reached (Response code: " + responseCode + ")");
			SUMLogger.logDebug("");

		} catch (UnknownHostException e) {
			SUMLogger.logInfo("[WARNING] The given hostname " + hostname + " cannot be resolved");
			SUMLogger.logDebug("Message: " + e);
			SUMLogger.logInfo("");
		} catch (IOException e) {
			SUMLogger.logInfo("[WARNING] The given hostname " + hostname + " cannot be reached");
			SUMLogger.logDebug("Message: " + e);
			SUMLogger.logInfo("");
		}

		return false;
	}

	/**
	 * Extracts the archive, then replaces the context's file checksums with fresh ones. Any
	 * exception, including from the checksum step, becomes an ERROR_WITH_UNZIP_OF_FILES status.
	 */
	public IStatus unzipArchive(String zipFile, String dest, List<String> filesToInclude) {

		try {
			SUMLogger.logDebug("Unzipping " + zipFile + "...");
			ZipTool.unZipIt(zipFile, dest, filesToInclude,
					new FileModificationHelper(new MagicNumbers(context.getOSString())));
			context.setFileChecksums(Utils.getFileChecksums(null));
		} catch (Exception e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_UNZIP_OF_FILES, zipFile + e.getMessage(),
					e);
		}

		SUMLogger.logDebug(zipFile + " is unzipped successfully");
		return null;
	}

	/**
	 * Returns the property name for the chosen protocol and sets only the https property, and only
	 * for HTTP, to the value; the returned name is not set here.
	 */
	protected String setUpSytemProperties(String value, String type, String httpProperty, String httpsProperty, String socksProperty) {
		String element;
		if ("HTTP".equals(type)) {
			element = httpProperty;
			System.setProperty(httpsProperty, value);
		} else if ("HTTPS".equals(type)) {
			element = httpsProperty;
		} else {
			element = socksProperty;
		}
		return element;
	}

	/**
	 * Compares the text before the first dot of the context version with the argument. Example:
	 * "11.0.3" gives "11", so "11" returns false and "12" returns true. A version with no dot
	 * makes substring throw.
	 */
	public boolean installationShouldStop(String otherVersion) {
		String bootstrapperVersion = context.getMajorMinorMicroVersion();				
		String majorbootstrapperNumber =  bootstrapperVersion.substring(0, bootstrapperVersion.indexOf('.'));
		
		
		return !majorbootstrapperNumber.equals(otherVersion);
	}
	
}
