/*
 * Sorts a launcher command line into control words, help flags and named option maps (config,
 * image, SUM and proxy), and checks the result. All parsing, validation and proxy setup run inside
 * the constructor, in a fixed order. First the tokens are sorted and `-createImageOnly` is folded
 * into `-createImage`. Next, combinations of options and the unlock key are checked. Last, proxy
 * settings are taken from JVM system properties when none were given and then written back to
 * them. The getters expose the collected lists and maps to the rest of the launcher.
 */
package com.zallador.plm.sum.client.launcher;

import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.ExitManager;
import com.zallador.plm.sum.client.launcher.utils.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class manages all types of launcher's arguments.
 * 
 */
public class LauncherArgs implements Constants{
	/**
	 * The array passed to the constructor, kept and returned as is by getArgs.
	 */
	private final String[] args;
	/**
	 * Every token in command-line order, option values included, so a value is also tested against
	 * the name lists during parsing.
	 */
	private List<String> allArgs = new ArrayList<String>();
	private List<String> controlArgs = new ArrayList<String>();
	/**
	 * Parsed option-to-value maps; a repeated option keeps its first position but takes the last
	 * value given.
	 */
	private LinkedHashMap<String, String> configArgs = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> imageArgs = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> sumArgs = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> proxyArgs = new LinkedHashMap<String, String>();

	/**
	 * Name lists each token is looked up in; one name can sit in several lists and is then stored
	 * in each matching map.
	 */
	private List<String> controlArguments = new ArrayList<String>();
	private List<String> sumArguments = new ArrayList<String>();
	private List<String> imageArguments = new ArrayList<String>();
	private List<String> configArguments = new ArrayList<String>();
	private List<String> proxyArguments = new ArrayList<String>();
	private List<String> helpArgs = new ArrayList<String>();

	protected static final String[] SET_VALUES = {"-h", "/h", "-?", "/?", "-help", "--help"};
	protected static final Set<String> HELP_PARAMETERS = new HashSet<>(Arrays.asList(SET_VALUES));
	/**
	 * Names that need a valid unlock key when the UI is enabled; `-overInstall` is also a SUM
	 * option, so it both takes a value and triggers the key check.
	 */
	private final List<String> adminCommands = new ArrayList<>(Arrays.asList(new String[]{"-overInstall"}));
	private final boolean withoutUI;

	/**
	 * This method adds all launcher's arguments to the maps.
	*/
	public LauncherArgs(final boolean withoutUI, final String[] args) {
		this.withoutUI = withoutUI;
		this.args = args;
		configArguments.add("-sumHome");

		configArguments.add("-sumServer");
		configArguments.add("-mode");
		configArguments.add("-debug");
		configArguments.add("-username");
		configArguments.add("-password");
		configArguments.add("-repo");
		configArguments.add("-installFromRepo");
		configArguments.add("-guiMessage");
		configArguments.add("-guiUpdateCheck");
		configArguments.add("-checkForOldTemps");
		configArguments.add("-deleteTempsSeparately");
		configArguments.add("-autoDetectProxy");
		configArguments.add("-attachSUMDebugger");
		configArguments.add("-imageFromBootstrapper");
		configArguments.add("-unlockKey");

		imageArguments.add("-createImage");
		imageArguments.add("-createImageOnly");
		imageArguments.add("-installFromImage");
		imageArguments.add("-imagePlatform");
		imageArguments.add("-createSourceDir");
		imageArguments.add("-installFromSourceDir");

		sumArguments.add("-server");
		sumArguments.add("-readScript");
		sumArguments.add("-showAll");
		sumArguments.add("-build");
		sumArguments.add("-showEOM");
		sumArguments.add("-overInstall");
		sumArguments.add("-diagnosis");
		sumArguments.add("-internal");
		sumArguments.add("-crossMachine");
		sumArguments.add("-skipJVMCheck");
		sumArguments.add("-skipMwsInit");
		sumArguments.add("-checksumEnabled");
		sumArguments.add("-restoreISFixes");
		sumArguments.add("-dumpAll");
		sumArguments.add("-removeLocalProfile");
		sumArguments.add("-installDir");
		sumArguments.add("-clearCache");
		sumArguments.add("-spKey");
		sumArguments.add("-image");
		sumArguments.add("-forceOSGiUninstall");
		sumArguments.add("-clearProfileMetadata");
        sumArguments.add("-selectedFixes");
        sumArguments.add("-fixBackupCleanup");
        sumArguments.add("-osgiActionsP2Debug");
        sumArguments.add("-osgiP2PatchVerify");
        sumArguments.add("-debugPlatform");
        sumArguments.add("-selfUpdate");
        sumArguments.add("-empowerUser");
        sumArguments.add("-empowerPass");
        sumArguments.add("-empowerPwd");
        sumArguments.add("-action");
        sumArguments.add("-imageFile");
        sumArguments.add("-disableProductsStartup");

		proxyArguments.add("-proxyHost");
		proxyArguments.add("-proxyPort");
		proxyArguments.add("-proxyUsername");
		proxyArguments.add("-proxyPassword");
		proxyArguments.add("-proxyProtocol");
		proxyArguments.add("-nonProxyHosts");

		/*
		 * Special control parameters, taken without a value
		 */
		controlArguments.add("start");
		controlArguments.add("switchJVM");
		controlArguments.add("deleteJVM");
		controlArguments.add("other_launcher");
		controlArguments.add("updated_launcher");
		controlArguments.add("install_bundles");

		// Each token is examined on its own, and a value token is examined too. For example,
		// ["-mode", "x", "start"] gives configArgs {-mode=x}; "x" matches nothing; "start" goes to
		// controlArgs.
		for (int i = 0; i < args.length; i++) {
			try {
				allArgs.add(args[i]);
				if (controlArguments.contains(args[i])) {
					controlArgs.add(args[i]);

				}else{
					if(sumArguments.contains(args[i])){
						// Reading args[i+1] for the last token throws
						// ArrayIndexOutOfBoundsException, which the catch below reports as a
						// missing value.
						checkArgParamValue(args[i], args[i+1]);
						sumArgs.put(args[i], args[i+1]);
					}
					if(imageArguments.contains(args[i])){
						checkArgParamValue(args[i], args[i+1]);
						imageArgs.put(args[i], args[i+1]);
					}
					if(configArguments.contains(args[i])){
						checkArgParamValue(args[i], args[i+1]);
						configArgs.put(args[i], args[i+1]);
					}
					if(proxyArguments.contains(args[i])){
						checkArgParamValue(args[i], args[i+1]);
						proxyArgs.put(args[i], args[i+1]);
					}
					// Help flags are only collected when the token is not a control word; they
					// take no value.
					if(HELP_PARAMETERS.contains(args[i])) {
						helpArgs.add(args[i]);
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				final String msg = "Argument " + args[i] + " doesn't have a given value, "
						+ "but should have. Exception: " + e;
				ExitManager.exitWithoutWriteExitCode(msg, Code.ERROR_NOT_GIVEN_ARGUMENT);
				
			}
		}
		// Must run before validateArgs so that `-createImageOnly` counts as `-createImage` in the
		// conflict checks.
		checkForOnlyImageMode();
		validateArgs();

		// validateArgs has already run, so the `-autoDetectProxy` conflict check only sees proxy
		// options from the command line. When there are none, they are first filled in from system
		// properties and then written back.
		if(proxyArgs.isEmpty()){
			setProxyArgs();
			setProxyEnvArgs();
		}else{
			setProxyEnvArgs();
		}
	}
	
	public LauncherArgs(final String[] args){
		this(false, args);
	}

	/**
	 * Checks whether value is not name of program parameter.
	 * @param arg program parameter name
	 * @param value program parameter value
	 */
	private void checkArgParamValue(final String arg, final String value){
		// A value starting with "-" is taken for a missing value, except when it starts with
		// "-agentlib". For example, "-debug -agentlib:..." is accepted, while "-mode -debug" is
		// reported.
		if(value.startsWith("-") && !value.startsWith("-agentlib")){
			final String msg = "Argument " 
					+ arg + " doesn't have a proper value " + value 
					+ ". The value should not start with '-' like an argument.";
			ExitManager.exitWithoutWriteExitCode(msg, Code.ERROR_NOT_GIVEN_ARGUMENT);
		}
	}

	/**
	 * Checks whether launcher starts only in image mode.
	 */
	private void checkForOnlyImageMode() {
		// Copies the value across so that a later lookup of `-createImage` also sees the
		// image-only request.
		if (imageArgs.containsKey("-createImageOnly")) {
			imageArgs.put("-createImage", imageArgs.get("-createImageOnly"));
		}
	}

	/**
	 * Validates whether user gave proper arguments to launcher.
	 */
	private void validateArgs() {
		if(imageArgs.containsKey("-createImage") && imageArgs.containsKey("-installFromImage")){
			ExitManager.exitWithoutWriteExitCode("'-createImage' and '-installFromImage' cannot be both in a start command", Code.ERROR_CREATE_INSTALL_FROM_IMAGE);
		}
		if(configArgs.containsKey("-sumServer") && imageArgs.containsKey("-installFromImage")){
			ExitManager.exitWithoutWriteExitCode("'-sumServer' and '-installFromImage' cannot be both in a start command", Code.ERROR_UPDATE_FROM_SERVER_IMAGE);
		}
		// `-imagePlatform` is accepted with either `-createImage` (which `-createImageOnly` sets)
		// or `-createSourceDir`.
		if(imageArgs.containsKey("-imagePlatform") && !imageArgs.containsKey("-createImage") 
				&& !imageArgs.containsKey("-createSourceDir")){
			ExitManager.exitWithoutWriteExitCode("'-imagePlatform' argument requires '-createImage' argument", Code.ERROR_PLATFORM_WITHOUT_CREATION);
		}
		if(configArgs.containsKey("-autoDetectProxy") && ! proxyArgs.isEmpty()){
			ExitManager.exitWithoutWriteExitCode("You cannot use '-autoDetectProxy' parameter along with other proxy parameters", Code.ERROR_AUTO_DETECT_PROXY_USAGE);
		}
		if(checkForLackOfValues()){
			ExitManager.exitWithoutWriteExitCode("There is argument without value", Code.ERROR_NOT_GIVEN_ARGUMENT);
		}

		// The key is only checked when the UI is enabled and an admin command appears anywhere in
		// allArgs. A blank key and a wrong key are reported with different codes.
		if (!withoutUI && isUnlockKeyRequired()) {
			String msg = Code.ERROR_WRONG_OR_MISSING_UNLOCK_KEY.getMessage()
					+ " " + getClass().getPackage().getImplementationVersion();
			final String unlockKey = configArgs.getOrDefault("-unlockKey", "");
			if (StringUtility.isBlank(unlockKey)) {
				System.out.println(msg); //NOSONAR
				ExitManager.exitWithoutWriteExitCode(msg, Code.ERROR_WRONG_OR_MISSING_UNLOCK_KEY);
			}

			if (!isUnlockKeyValid()) {
				msg = Code.ERROR_WRONG_UNLOCK_KEY.getMessage()
						.replace("{unlock key}", configArgs.getOrDefault("-unlockKey", ""))
						.replace("{version-buildnumber}", getClass().getPackage().getImplementationVersion());
				System.out.println(msg); //NOSONAR
				ExitManager.exitWithoutWriteExitCode(msg, Code.ERROR_WRONG_UNLOCK_KEY);
			}
		}
	}

	private boolean isUnlockKeyRequired() {
		// Checks every token, values included, against adminCommands.
		return allArgs.stream().anyMatch(a -> adminCommands.contains(a));
	}

	private boolean isUnlockKeyValid() {
		// Compares the `-unlockKey` value with one fixed string; if the option is absent, the
		// empty default is compared instead.
		return configArgs.getOrDefault("-unlockKey", "").equals("e5570ed99db3da8b3bd545b0c42e5908eb331fb0");
	}

	private String getNotPermittedOperations() {
		return allArgs.stream().filter(adminCommands::contains).collect(Collectors.joining(", "));
	}

	/**
	 * Fills proxy arguments from the proxy system properties (http, then https, then socks),
	 * used when no proxy arguments were given on the command line.
	 */
	private void setProxyArgs() {
		String proxyHost = "";
		// The "none" marker means no proxy host property was found. Protocols are tried in order:
		// http, then https, then socks, and the first host found wins.
		String proxy = "none";
		// parsing system property to look for proxy arguments
		if (System.getProperty("http.proxyHost") != null) {
			proxyHost = System.getProperty("http.proxyHost");
			proxy = "http";
		} else if (System.getProperty("https.proxyHost") != null) {
			proxyHost = System.getProperty("https.proxyHost");
			proxy = "https";
		} else if (System.getProperty("socksProxyHost") != null) {
			proxyHost = System.getProperty("socksProxyHost");
			proxy = "socks";
		}
		if (!"none".equals(proxy)) {
			proxyArgs.put("-proxyHost", proxyHost);
		}
		// add nonProxyHosts if there is one for either https or http
		if (System.getProperty("http.nonProxyHosts") != null) {
			proxyArgs.put("-nonProxyHosts", System.getProperty("http.nonProxyHosts"));
		}
		// Checked after the http property, so when both are set the https nonProxyHosts value
		// replaces the http one.
		if (System.getProperty("https.nonProxyHosts") != null) {
			proxyArgs.put("-nonProxyHosts", System.getProperty("https.nonProxyHosts"));
		}

		if ("http".equals(proxy)) {
			// For http, a missing port becomes an empty string, and the user and password keys are
			// only added when their properties are set.
			proxyArgs.put("-proxyPort", System.getProperty("http.proxyPort", ""));
			proxyArgs.put("-proxyProtocol", "HTTP");
			String username = System.getProperty("http.proxyUser");
			if (username != null) {
				proxyArgs.put("-proxyUsername", username);
			}
			String password = System.getProperty("http.proxyPassword");
			if (password != null) {
				proxyArgs.put("-proxyPassword", password);
			}
		} else if ("https".equals(proxy)) {
			proxyArgs.put("-proxyPort", System.getProperty("https.proxyPort", ""));
			proxyArgs.put("-proxyProtocol", "HTTPS");
			// For https and socks, the lookups default to "", so the username and password keys
			// are added with an empty value even when the property is unset.
			String username = System.getProperty("https.proxyUser", "");
			if (username != null) {
				proxyArgs.put("-proxyUsername", username);
			}
			String password = System.getProperty("https.proxyPassword", "");
			if (password != null) {
				proxyArgs.put("-proxyPassword", password);
			}
		} else if ("socks".equals(proxy)){
			proxyArgs.put("-proxyPort", System.getProperty("socksProxyPort", ""));
			proxyArgs.put("-proxyProtocol", "SOCKS");
			String username = System.getProperty("java.net.socks.username", "");
			if (username != null) {
				proxyArgs.put("-proxyUsername", username);
			}
			String password = System.getProperty("java.net.socks.password", "");
			if (password != null) {
				proxyArgs.put("-proxyPassword", password);
			}
		}
	}

	/**
	 * Sets proxy arguments as system properties.
	 */
	private void setProxyEnvArgs(){
		String type;
		// With no protocol given, the host and port are applied as HTTP. The comparison is
		// case-sensitive, so any other value, such as "SOCKS" or "http", takes the SOCKS branch
		// below.
		if(!proxyArgs.containsKey("-proxyProtocol")){
			type = "HTTP";
		}else{
			type = proxyArgs.get("-proxyProtocol");
		}
		if("HTTP".equals(type) || "HTTPS".equals(type)){
			for(String key : proxyArgs.keySet()){
				switch (key) {
				case "-proxyHost" :
					// Each HTTP-type value is written to both the http.* and https.* properties,
					// so an HTTPS proxy also sets the http.* properties.
					System.setProperty("http.proxyHost", proxyArgs.get(key));
					System.setProperty("https.proxyHost", proxyArgs.get(key));
					break;

				case "-proxyPort" :
					System.setProperty("http.proxyPort", proxyArgs.get(key));
					System.setProperty("https.proxyPort", proxyArgs.get(key));
					break;

				case "-proxyUsername" :
					System.setProperty("http.proxyUser", proxyArgs.get(key));
					System.setProperty("https.proxyUser", proxyArgs.get(key));
					break;

				case "-proxyPassword" :
					System.setProperty("http.proxyPassword", proxyArgs.get(key));
					System.setProperty("https.proxyPassword", proxyArgs.get(key));
					break;

				case "-nonProxyHosts" :
					// Only the http.nonProxyHosts property is written here; in the SOCKS branch
					// `-nonProxyHosts` is not applied.
					System.setProperty("http.nonProxyHosts", proxyArgs.get(key));
					break;
					
				default:
					break;
				}
			}
		}else{
			for (String key : proxyArgs.keySet()) {
	            switch (key) {
				case "-proxyHost" :
					System.setProperty("socksProxyHost", proxyArgs.get(key));
					break;

				case "-proxyPort" :
					System.setProperty("socksProxyPort", proxyArgs.get(key));
					break;

				case "-proxyUsername" :
					System.setProperty("java.net.socks.username", proxyArgs.get(key));
					break;

				case "-proxyPassword" :
					System.setProperty("java.net.socks.password", proxyArgs.get(key));
					break;
					
				default:
					break;
	            }
			}
		}
	}

	/**
	 * Checks whether any argument got another argument's name as its value.
	 * 
	 * @return <i>true</i> - any argument is required to get a value
	 */
	private boolean checkForLackOfValues(){
		// Proxy values are not included here. The test returns true as soon as any config, image
		// or SUM value equals an option name stored in one of those three maps.
		List<String> allValues = new ArrayList<>();
		allValues.addAll(configArgs.values());
		allValues.addAll(imageArgs.values());
		allValues.addAll(sumArgs.values());
		for(String value : allValues){
			if(configArgs.containsKey(value) || imageArgs.containsKey(value) || sumArgs.containsKey(value)){
				return true;
			}
		}

		return false;
	}

	public boolean isEmpty() {
		return allArgs.isEmpty();
	}

	public List<String> getAllArgs() {
		// Returns a new list, so callers can change it without touching allArgs.
		final List<String> clone = new ArrayList<String>(allArgs.size());
		for (String st : allArgs) {
			clone.add(st);
		}

		return clone;
	}

	/**
	 * Method removes arguments belonging to controlArg collection.
	 * @return list of argument which don't belong to controlArg collection.
	 */
	public List<String> getAllExceptControlArgs() {
		List<String> all = getAllArgs();
		// Removes every token equal to a control word, including a value token that happens to
		// match one, for example the value in "-mode start".
		for(Iterator<String> it = all.iterator(); it.hasNext();){
			String arg = it.next();
			if(controlArguments.contains(arg)){
				it.remove();
			}
		}
		return all;
	}

	/**
	 * Returns a copy, unlike the map getters below, which return the live maps so that callers'
	 * changes show up in this object.
	 */
	public List<String> getControlArgs() {
		final List<String> clone = new ArrayList<String>(controlArgs.size());
		for (String st : controlArgs) {
			clone.add(st);
		}

		return clone;
	}

	public Map<String, String> getConfigArgs() {
		return configArgs;
	}

	public Map<String, String> getImageArgs() {
		return imageArgs;
	}

	public Map<String, String> getSumArgs() {
		return sumArgs;
	}

	/**
	 * @return list which contains SUM's arguments  with their values (e.g. ["-showAll", "whatever"]).
	 */
	public List<String> getSumArgsList() {
		// Flattens sumArgs into key, value pairs in insertion order. For example, {-build=5,
		// -showAll=x} gives ["-build", "5", "-showAll", "x"].
		final List<String> commonArgsList = new ArrayList<>();
		for (Map.Entry<String, String> entry : sumArgs.entrySet()) {
			commonArgsList.add(entry.getKey());
			commonArgsList.add(entry.getValue());
		}
		return commonArgsList;
	}

	public String[] getArgs() {
		return args;
	}

	/**
	 * Returns map with arguments connected to proxy configuration.
	 * @return map of proxy arguments
	 */
	public Map<String, String> getProxyArgs() {
		return proxyArgs;
	}

	/**
	 * Puts proxy argument into map.
	 * @param arg key of proxy parameter
	 * @param value value of argument
	 */
	public void putProxyArg(final String arg, final String value){
		// Writes only to the map; the proxy system properties were set in the constructor and are
		// not updated by this call.
		proxyArgs.put(arg, value);
	}

	/**
	 * Returns the live list of help flags in command-line order; it is empty when none were given.
	 */
	public List<String> getHelpArgs() {
		return helpArgs;
	}
}
