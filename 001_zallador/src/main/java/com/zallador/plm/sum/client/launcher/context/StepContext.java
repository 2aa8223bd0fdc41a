/*
 * Holds the launcher's run-wide settings and state, derived from command-line arguments,
 * environment variables and files under the home directory, then read and updated by later
 * launcher steps through getters and setters. Class loading detects the platform code and builds
 * the shared map of named user inputs. The constructor resolves the home directory, clears the
 * result file, classifies the run as a new or existing installation, picks the repository server,
 * mode and image flags, sets up cache and downloader, installs a default HTTPS socket factory and
 * fills in credentials. Several fields are static, so each construction overwrites values that all
 * instances share.
 */
package com.zallador.plm.sum.client.launcher.context;

import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.MissingPasswordFile;
import com.zallador.plm.sum.client.launcher.LauncherArgs;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.cli.IUserInput;
import com.zallador.plm.sum.client.launcher.installer.cli.UserInput;
import com.zallador.plm.sum.client.launcher.installer.dtos.MapperDTO;
import com.zallador.plm.sum.client.launcher.installer.dtos.UpdateRequestDTO;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.ssl.SSLContextManager;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.CacheService;
import com.zallador.plm.sum.client.launcher.utils.CachedDownloaderService;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.DtoParsers;
import com.zallador.plm.sum.client.launcher.utils.EnvironmentDetails;
import com.zallador.plm.sum.client.launcher.utils.ExitManager;
import com.zallador.plm.sum.client.launcher.utils.ICacheService;
import com.zallador.plm.sum.client.launcher.utils.IComponentDownloaderService;
import com.zallador.plm.sum.client.launcher.utils.IEnvironmentDetails;
import com.zallador.plm.sum.client.launcher.utils.IUtils;
import com.zallador.plm.sum.client.launcher.utils.Mapper;
import com.zallador.plm.sum.client.launcher.utils.OSDeterminer;
import com.zallador.plm.sum.client.launcher.utils.ResultJson;
import com.zallador.plm.sum.client.launcher.utils.SUMConfig;
import com.zallador.plm.sum.client.launcher.utils.StringUtility;
import com.zallador.plm.sum.client.launcher.utils.UtilsService;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class StepContext implements Constants {

	private static final String SPECIAL_V2_REPO = "SPECIAL_V2_REPO";
	public static final String SUM_HOME_ARG = "-sumHome";
	/**
	 * Platform codes that get the Windows default home directory; any other code gets the
	 * Unix-style default.
	 */
	private static final String[] WINDOWS_PLATFORMS = { PlatformCodeEnum.W64.getCode() };

	/**
	 * Either "existing_installation" or "new_installation", set once by defineTypeOfProcess during
	 * construction.
	 */
	private String typeOfProcess;

	/**
	 * Static, so every instance and the static home lookups share the arguments of the latest
	 * construction; getSumHome and getSumHomePath rely on it being set whenever the home is still
	 * blank.
	 */
	private static LauncherArgs launcherArgs;
	private static String serverName; // for the 'sumServer' the 'server' arg is
										// used as fallback, if not set
	private boolean isUp;
	private boolean updateFromRepoAvailable;
	/**
	 * Canonical home directory, resolved by findSUMHome and kept while non-blank, so later lookups
	 * ignore any newer arguments.
	 */
	public static String sumHome;
	private boolean createImage;
	private boolean createImageOnly;
	private boolean installFromImage;
	private boolean createSourceDir;
	private boolean installFromSourceDir;
	private boolean updateOnly;
	private boolean skipUpdate;

	private boolean alreadyConfiguredProxy;
	private boolean appendToImage;

	private String updateMethod;
	private String startMode;
	private String processArg;

	private String majorMinorMicroVersion;

	/**
	 * Local versions keyed by component: "java", "osgi", "sum", "launcher" and "version"; a key
	 * never set reads as null.
	 */
	private Map<String, String> versions = new HashMap<>();
	/**
	 * Per-component update flags under the same keys as versions; the getters treat a missing key
	 * as false.
	 */
	private Map<String, Boolean> needUpdate = new HashMap<>();
	private Map<String, String> updateImageComponents = new HashMap<>();
	private Map<String, String> providedCredentials = new HashMap<>();
	/**
	 * Replaced as a whole in the constructor and by setFileChecksums; the getter hands out this
	 * map itself, so callers can change it.
	 */
	private Map<String, String> fileChecksums = new HashMap<>();

	private String[] p2InstallCommand;
	private Mapper mapper;
	private Mapper mapperForImage;
	private MapperDTO mapperDTO;
	private MapperDTO mapperForImageDTO;

	private UpdateRequestDTO imageUpdateRequest;
	private ICacheService cacheService;
	private IComponentDownloaderService downloaderService;
	private IUtils utils = UtilsService.getInstance();

	/**
	 * Static and handed to Utils in the static initializer, so the cache location stored by
	 * initCache is visible there too.
	 */
	private static IEnvironmentDetails environment = new EnvironmentDetails();

	/**
	 * Filled lazily by getOS, which sets osEnum in the same call.
	 */
	private static String osString;
	private static Constants.PlatformCodeEnum osEnum;
	public static String rulesJsonString;

	private int localLauncherQualifier;

	private int exitCode = 0;
	private boolean isSilent;
	/**
	 * Static map of named user inputs; this null initializer runs before the static block because
	 * it appears earlier in the class, so the block's filled map is what remains.
	 */
	private static Map<String, UserInput> inputs = null;

	/**
	 * Defaults to true; the constructor copies it into the fix repository, so setUseSSL must run
	 * before construction to affect that setting.
	 */
	private static boolean useSSL = true;

	public static void setUseSSL(boolean useSSL) {
		StepContext.useSSL = useSSL;
	}

	File imageFile;

	/**
	 * Static cache of whether the sumApiVersion environment variable is present; isCallFromSUMAPI
	 * re-checks it while false.
	 */
	static boolean isCallFromSUMAPI;

	private StepContext() {
	}

	static {
		// Runs once at class load, so the platform code is known before any home lookup and the
		// input map and environment exist before any instance.
		osString = getOS();
		initializeUserInputs();
		Utils.setEnvironment(environment);
	}

	private SUMConfig config = null;

	/**
	 * Loads the config lazily from the home directory and caches it; when loading fails the
	 * warning is logged, null is returned, and the next call tries again because config stays
	 * null.
	 */
	private SUMConfig getSUMConfig() {
		if (config != null)
			return config;
		try {
			config = new SUMConfig(getSumHomePath());
		} catch (Exception e) {
			SUMLogger.logWarning("Cannot load SUM config", e);
		}
		return config;
	}

	/**
	 * Yields UNKNOWN instead of dereferencing a null config when loading failed.
	 */
	private SUMVendor getSUMVendor() {
		SUMConfig config = getSUMConfig();
		if (config == null)
			return SUMVendor.UNKNOWN;
		else
			return config.getSUMVendor();
	}

	public StepContext(LauncherArgs launcherArguments) {
		// Set first, because findSUMHome and most later steps read the static arguments.
		launcherArgs = launcherArguments;
		// The home is resolved before logging, clearing the result file and classifying the
		// installation, all of which build paths from it.
		sumHome = findSUMHome(launcherArgs, osString);
		SUMLogger.logDebug("[StepContext] Current process is started with: " + Arrays.toString(launcherArgs.getArgs()));
		logStructureInfo();

		SUMLogger.logDebug("[StepContext] Clearing result.json");
		IStatus status = ResultJson.clearResultFile(getSumHomePath());
		if (!status.isOK())
			SUMLogger.logError(status, Level.FINEST);

		// Must follow home resolution, since the check looks for the config properties file under
		// sumHome.
		typeOfProcess = defineTypeOfProcess();

		// Runs before the -repo lookup below, so a repository given through the environment
		// replaces any -repo passed on the command line.
		specialHandleForV2RepoBbyCCE();

		// Utils parameters and stored preferences are loaded before defineServer, which falls back
		// to the repository server held in those parameters.
		Utils.setLauncherArgs(launcherArgs);
		Utils.populateParamsFromCMD();
		Utils.readPreferencesFromFile();

		serverName = defineServer();

		// Each image flag reflects only whether its option key is present among the image
		// arguments; the option's value is not examined here.
		createImage = imageOperation("-createImage");
		createImageOnly = imageOperation("-createImageOnly");
		installFromImage = imageOperation("-installFromImage");
		createSourceDir = imageOperation("-createSourceDir");
		installFromSourceDir = imageOperation("-installFromSourceDir");
		updateOnly = launcherArguments.getAllArgs().contains("-updateOnly");
		skipUpdate = launcherArguments.getAllArgs().contains("-skipUpdate");
		startMode = defineMode();

		appendToImage = appendToImage();
		isCallFromSUMAPI = lookForSUMAPIEnvVar();

		if (Utils.isRoot()) {
			SUMLogger.logDebug("SUM is started with root user");
		}

		// Copies the current static SSL switch into the fix repository; a later setUseSSL call
		// does not change what is set here.
		Utils.getFixRepo().setSslEnabled(isUseSSL());

		if (getLauncherArgs().getConfigArgs().containsKey("-repo")) {
			String repo = getLauncherArgs().getConfigArgs().get("-repo");
			Utils.getFixRepo().setRemoteRepoForV2(repo);
		}

		SUMLogger.logInfo("SUM vendor: " + getSUMVendor());

		try {
			// Uses the server chosen by defineServer; a malformed URL is only logged and
			// construction continues.
			Utils.getFixRepo().setRemoteServerForRepoService(getServer());
		} catch (MalformedURLException e) {
			String errMsg = "Invalid default URLs for servers!";
			SUMLogger.logError(errMsg, e);
			SUMLogger.logError(errMsg, e.getCause());
			SUMLogger.logError(errMsg, e.getMessage());
		}

		// Creates the cache and downloader returned by getCacheService and getDownloaderService.
		initCache();

		// An update-only run passes null; otherwise the value of -createImageOnly is passed, which
		// is null when that option is absent.
		if (updateOnly)
			fileChecksums = Utils.getFileChecksums(null);
		else
			fileChecksums = Utils
					.getFileChecksums(getLauncherArgs().getImageArgs().get("-createImageOnly"));

		// Installs a process-wide default socket factory for HttpsURLConnection, so it affects
		// every later HTTPS connection opened that way.
		setSSLSettings();
		setProvidedCredentials();

		Utils.getParams().setInstallDir(Utils.getInstallDir());
		Utils.getParams().setIsLauncher(true);

		SUMLogger.logDebug("[MainImage] Update is not started yet");

		// Called last so the connectivity code receives a fully populated context.
		Utils.applyConnectivitySettings(this);
	}

	private static boolean lookForSUMAPIEnvVar() {
		// Only presence matters; any value, even an empty one, counts.
		return System.getenv("sumApiVersion") != null;
	}

	/**
	 * Replaces the whole static map on each call, so UserInput objects from an earlier call and
	 * any values they held are dropped; names not added here later look up as null.
	 */
	public static void initializeUserInputs() {
		SUMLogger.logDebug("->initializeUserInputs");
		try {
			inputs = new HashMap<>();
			inputs.put("combooption", new UserInput("combooption", true));
			inputs.put("action", new UserInput("action", true));
			inputs.put("installDir", new UserInput("installDir", false));
			inputs.put("imageFile", new UserInput("imageFile", true));
			inputs.put("scriptFile", new UserInput("scriptFile", true));
			inputs.put("scriptConfirm", new UserInput("scriptConfirm", true));
			inputs.put("useSSL", new UserInput("useSSL", true));
			inputs.put("empowerUser", new UserInput("empowerUser", true));
			inputs.put("empowerPwd", new UserInput("empowerPwd", true, true));
			inputs.put("saveCredentials", new UserInput("saveCredentials", true));
			inputs.put("selectedFixes", new UserInput("selectedFixes", false));
			inputs.put("updateConfirm", new UserInput("updateConfirm", true));
			inputs.put("createEmpowerImage", new UserInput("createEmpowerImage", true));
			inputs.put("diagnoserKey", new UserInput("diagnoserKey", true));
			inputs.put("proxyProtocol", new UserInput("proxyProtocol", true));
			inputs.put("proxyHost", new UserInput("proxyHost", true));
			inputs.put("nonProxyHost", new UserInput("nonProxyHost", true));
			inputs.put("proxyUsername", new UserInput("proxyUsername", true));
			inputs.put("proxyPort", new UserInput("proxyPort", true));
			inputs.put("proxyPassword", new UserInput("proxyPassword", true, true));
			inputs.put("targetFilepath", new UserInput("targetFilepath", true));
			inputs.put("targetPrinter", new UserInput("targetPrinter", true));
			inputs.put("periodType", new UserInput("periodType", true));
			inputs.put("backupDeletePeriod",
					new UserInput("backupDeletePeriod", true));
			inputs.put("imagePlatform", new UserInput("imagePlatform", true));
		} finally {
			SUMLogger.logDebug("<-initializeUserInputs");
		}
	}

	public void logStructureInfo() {
		SUMLogger.enter(StepContext.class.getSimpleName(), "logStructureInfo()");
		SUMLogger.logDebug("Software AG Update Manager home directory: " + sumHome);
		SUMLogger.logDebug(String.format("You can find the log files in %s", SUMLogger.getLogFile()));
		SUMLogger.logDebug("");
		SUMLogger.leave(StepContext.class.getSimpleName(), "logStructureInfo()");
	}

	public void setMajorMinorMicroVersion(String mmmv) {
		majorMinorMicroVersion = mmmv;
	}

	public String getMajorMinorMicroVersion() {
		return majorMinorMicroVersion;
	}

	public boolean isUpdateOnly() {
		return updateOnly;
	}

	/**
	 * Determines the platform code once and caches it; on any detection failure the JVM exits with
	 * the error code of a process-execution status instead of returning.
	 */
	public static String getOS() {
		if (StringUtility.isBlank(osString)) {
			OSDeterminer osDeterminer = new OSDeterminer();
			try {
				osEnum = osDeterminer.pkgString();
				osString = osEnum.getCode();

			} catch (Exception e) {
				Status status = new Status(StepContext.class.getSimpleName(), Code.ERROR_EXECUTING_PROCESS,
						e.getMessage(), e);
				System.exit(status.getCode().getCodeID());
			}
		}
		return osString;
	}

	/**
	 * Computes the home only while sumHome is blank: -sumHome wins, otherwise the platform default
	 * is used, and the result is canonicalized. For example, a relative -sumHome is resolved
	 * against the working directory into an absolute path without . or .. parts. A
	 * canonicalization failure ends the process without writing an exit code.
	 */
	public static String findSUMHome(LauncherArgs launcherArgs, String platform) {
		if (StringUtility.isBlank(sumHome)) {
			String sumHomeArg;
			if (launcherArgs.getConfigArgs().containsKey(SUM_HOME_ARG)) {
				sumHomeArg = launcherArgs.getConfigArgs().get(SUM_HOME_ARG);
			} else {
				sumHomeArg = getDefaultOSPath(platform);
			}
			try {
				sumHome = new File(sumHomeArg).getCanonicalPath();
			} catch (IOException e) {
				ExitManager.exitWithoutWriteExitCode(
						"Cannot get canonical path of the install directory: " + e,
						Code.ERROR_GET_CANONICAL_PATH);
			}
		}
		return sumHome;
	}

	private static String getDefaultOSPath(String platform) {
		String sumHomeArg;
		// Only codes listed in WINDOWS_PLATFORMS get the drive-letter path; every other code,
		// including an unrecognized one, gets the Unix path.
		if (Arrays.asList(WINDOWS_PLATFORMS).contains(platform)) {
			sumHomeArg = "C:\\SAGUpdateManager";
		} else {
			sumHomeArg = "/opt/SAGUpdateManager";
		}
		return sumHomeArg;
	}

	/**
	 * Missing -username or -password options fall back to fixed built-in values, so after this
	 * runs the map holds both keys.
	 */
	private void setProvidedCredentials() {
		SUMLogger.enter(StepContext.class.getSimpleName(), "setCredentials()");
		SUMLogger.logDebug("Setting credentials");
		if (launcherArgs.getConfigArgs().containsKey("-username"))
			providedCredentials.put("username",
					launcherArgs.getConfigArgs().get("-username"));
		else
			providedCredentials.put("username", "Administrator");

		if (launcherArgs.getConfigArgs().containsKey("-password"))
			providedCredentials.put("password",
					launcherArgs.getConfigArgs().get("-password"));
		else
			providedCredentials.put("password", "manage");
		SUMLogger.leave(StepContext.class.getSimpleName(), "setCredentials()");
	}

	/**
	 * Only a regular file at the config properties path marks an existing installation; a missing
	 * path or a directory with that name yields "new_installation".
	 */
	private String defineTypeOfProcess() {
		SUMLogger.enter(StepContext.class.getSimpleName(), "defineTypeOfProcess()");
		String result;
		String configProperties = sumHome + CONFIG_PROPERTIES_FILE;
		File configPropertiesFile = new File(configProperties);

		// an existing config properties file marks an existing installation
		if ((configPropertiesFile.exists()) && !(configPropertiesFile.isDirectory())) {
			SUMLogger.logDebug("Config properties file: " + configPropertiesFile
					+ " is existing --> this is an existing installation");
			result = "existing_installation";
		} else {
			SUMLogger.logDebug("Config properties file: " + configPropertiesFile
					+ " is not existing --> this is a new installation");
			result = "new_installation";
		}

		if ("new_installation".equals(result)) {
			SUMLogger.logDebug("This is a new Software AG Update Manager installation");
		} else {
			SUMLogger.logDebug("This is an existing Software AG Update Manager installation");
		}
		SUMLogger.logDebug("");
		SUMLogger.leave(StepContext.class.getSimpleName(), "defineTypeOfProcess()");
		return result;
	}

	/**
	 * <p>
	 * Get the server to be used for fix repository.
	 * </p>
	 * <ul>
	 * <li>The '<code>-sumServer</code>' will be read and returned.</li>
	 * <li>If the '<code>sumServer</code>' is NOT set, the '<code>server</code>'
	 * one will be used, if provided.</li>
	 * <li>Otherwise the default server will be used.</li>
	 * </ul>
	 * 
	 * @return server
	 */
	private String defineServer() {
		// Priority is the -sumServer argument, then a non-blank repository server from the Utils
		// parameters, then the built-in default host. For example, with no -sumServer and a
		// repository server parameter X, X is returned.
		SUMLogger.enter(StepContext.class.getSimpleName(), "defineServer()");
		if (launcherArgs.getConfigArgs().containsKey("-sumServer")) {
			SUMLogger.logDebug("The '-sumServer' is got from the given CMD arguments: "
					+ launcherArgs.getConfigArgs().get("-sumServer"));
			return launcherArgs.getConfigArgs().get("-sumServer");
		} else {
			final String repoServerParam = Utils.getParams().getRepoServer();
			if (StringUtility.isNotBlank(repoServerParam)) {
				SUMLogger
						.logDebug("The '-sumServer' is NOT got from the given CMD arguments "
								+ "but '-server' one is set, "
								+ "so it will be set to '-sumServer', too: "
								+ repoServerParam);
				return repoServerParam;
			}
			// set to default server
			final String server = "sdc.webmethods.io";
			SUMLogger.logDebug("The '-sumServer' is initialized with default value: " + server);
			SUMLogger.leave(StepContext.class.getSimpleName(), "defineServer()");
			return server;
		}
	}

	/**
	 * When SPECIAL_V2_REPO is non-blank, its value is written into the config arguments as -repo,
	 * replacing any value already there.
	 */
	private void specialHandleForV2RepoBbyCCE() {
		SUMLogger.enter(StepContext.class.getSimpleName(), "specialHandleForV2RepoBbyCCE()");
		String specialV2Repo = System.getenv(SPECIAL_V2_REPO);
		if (!StringUtility.isBlank(specialV2Repo)) {
			SUMLogger.logDebug(SPECIAL_V2_REPO + "=" + specialV2Repo);
			getLauncherArgs().getConfigArgs().put("-repo", specialV2Repo);
		}
		SUMLogger.leave(StepContext.class.getSimpleName(), "specialHandleForV2RepoBbyCCE()");
	}

	/**
	 * Only the presence of -installFromRepo is checked; its value is returned by getLocalWebRepo.
	 */
	public boolean isInstallFromRepo() {
		return launcherArgs.getConfigArgs().containsKey("-installFromRepo");
	}

	/**
	 * Returns the -mode value exactly as given, without validation; without the option the mode is
	 * "gui".
	 */
	private String defineMode() {
		SUMLogger.enter(StepContext.class.getSimpleName(), "defineMode()");
		// default is gui
		if (launcherArgs.getConfigArgs().containsKey("-mode")) {
			SUMLogger.logDebug("SUM application will be started in "
					+ launcherArgs.getConfigArgs().get("-mode") + " mode");
			return launcherArgs.getConfigArgs().get("-mode");
		} else {
			SUMLogger.logDebug("SUM application will be started in gui mode");
			SUMLogger.leave(StepContext.class.getSimpleName(), "defineMode()");
			return "gui";
		}
	}

	private boolean imageOperation(String operation) {
		SUMLogger.enter(StepContext.class.getSimpleName(), "imageOperation()");

		SUMLogger.logDebug(
				"Checks if '" + operation + "' is needed to perform: " + launcherArgs.getImageArgs().containsKey(operation));
		SUMLogger.leave(StepContext.class.getSimpleName(), "imageOperation()");
		return launcherArgs.getImageArgs().containsKey(operation);
	}

	private void initCache() {
		SUMLogger.enter(StepContext.class.getSimpleName(), "initCache()");

		// putIfAbsent keeps a cache location already placed in the shared environment; otherwise
		// it becomes the cache directory under the home.
		environment.putIfAbsent("CACHE_LOCATION", getSumHomePath().resolve("cache"));
		cacheService = new CacheService(environment);
		cacheService.logCachedComponents();

		// creating downloader service, which will ask if we already downloaded a
		// file with cacheService
		downloaderService = new CachedDownloaderService(cacheService);

		SUMLogger.leave(StepContext.class.getSimpleName(), "initCache()");
	}

	/**
	 * Checks at call time for the proxy config path under the home; anything existing at that path
	 * counts, including a directory.
	 */
	public boolean isProxyCnfExists() {
		File proxyCnf = new File(sumHome + PROXY_CNF);
		return proxyCnf.exists();
	}

	public LauncherArgs getLauncherArgs() {
		return launcherArgs;
	}

	public String getServer() {
		return serverName;
	}

	/**
	 * Recomputes the home when null or empty; getSumHomePath checks isBlank instead, so it also
	 * recomputes for a whitespace-only value.
	 */
	public static String getSumHome() {
		if (sumHome == null || sumHome.isEmpty())
			sumHome = findSUMHome(launcherArgs, getOS());
		return sumHome;
	}

	public static Path getSumHomePath() {
		if (StringUtility.isBlank(sumHome))
			sumHome = findSUMHome(launcherArgs, getOS());
		return Paths.get(sumHome);
	}

	public boolean isCreateImage() {
		return createImage;
	}

	private boolean appendToImage() {
		// getOrDefault with null behaves like get here, so a missing -createImage gives null and
		// the result is false.
		String image = launcherArgs.getImageArgs().getOrDefault("-createImage", null);
		// True only when -createImage has a value naming a path that already exists.
		return (image != null) && new File(image).exists();
	}

	public File getImageFile() {
		return imageFile;
	}

	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}

	public boolean isCreateImageOnly() {
		return createImageOnly;
	}

	public boolean isInstallImage() {
		return installFromImage;
	}

	public boolean isCreateSourceDir() {
		return createSourceDir;
	}

	public boolean isInstallFromSourceDir() {
		return installFromSourceDir;
	}

	public String getLocalWebRepo() {
		return launcherArgs.getConfigArgs().get("-installFromRepo");
	}

	public void setUpdateMethod(String method) {
		updateMethod = method;
	}

	public String getUpdateMethod() {
		return updateMethod;
	}

	public String getMode() {
		return startMode;
	}

	public String getTypeOfProcess() {
		return typeOfProcess;
	}

	public void setProcessArg(String arg) {
		processArg = arg;
	}

	public String getProcessArg() {
		return processArg;
	}

	public void setLocalJVMVersion(String local) {
		versions.put("java", local);
	}

	public String getLocalJVMVersion() {
		return versions.get("java");
	}

	public void setNeedUpdateOfJVM(boolean flag) {
		needUpdate.put("java", flag);
	}

	public boolean isUpdateOfJVMNeeded() {
		return needUpdate.getOrDefault("java", false);
	}

	/**
	 * Stores a copy so later changes to the caller's array do not alter the stored command;
	 * getP2Command also returns a copy and needs this setter called first, because the field
	 * starts null.
	 */
	public void setP2Command(String[] cmdArgs) {
		String[] copy = new String[cmdArgs.length];
		System.arraycopy(cmdArgs, 0, copy, 0, cmdArgs.length);
		p2InstallCommand = copy;
	}

	public String[] getP2Command() {
		String[] copy = new String[p2InstallCommand.length];
		System.arraycopy(p2InstallCommand, 0, copy, 0, p2InstallCommand.length);
		return copy;
	}

	/**
	 * Keeps the mapper and its parsed DTO in step; calling setMapperDTO directly changes only the
	 * DTO.
	 */
	public void setMapper(Mapper mapper) {
		this.mapper = mapper;
		this.setMapperDTO(DtoParsers.parseMapper(mapper));
	}

	public Mapper getMapper() {
		return mapper;
	}

	/**
	 * Same pairing as setMapper, for the image mapper and its DTO.
	 */
	public void setMapperForImage(Mapper mapper) {
		this.mapperForImage = mapper;
		this.setMapperForImageDTO(DtoParsers.parseMapper(mapper));
	}

	public Mapper getMapperForImage() {
		return mapperForImage;
	}

	public void setLocalOsgiVersion(String equinoxVersion) {
		versions.put("osgi", equinoxVersion);
	}

	public String getLocalOsgiVersion() {
		return versions.get("osgi");
	}

	public void setLocalSUMVersion(String coreVersion) {
		versions.put("sum", coreVersion);
	}

	public String getLocalSUMVersion() {
		return versions.get("sum");
	}

	public void setLocalLauncherVersion(String launcherVersion) {
		versions.put("launcher", launcherVersion);
	}

	public String getLocalLauncherVersion() {
		return versions.get("launcher");
	}

	public void setNeedUpdateOfLauncher(boolean flag) {
		needUpdate.put("launcher", flag);
	}

	public boolean isUpdateOfLauncherNeeded() {
		return needUpdate.getOrDefault("launcher", false);
	}

	public void setNeedUpdateOfOsgi(boolean flag) {
		needUpdate.put("osgi", flag);
	}

	public boolean isUpdateOfOsgiNeeded() {
		return needUpdate.getOrDefault("osgi", false);
	}

	public void setNeedUpdateOfSUM(boolean flag) {
		needUpdate.put("sum", flag);
	}

	public boolean isUpdateOfSUMNeeded() {
		return needUpdate.getOrDefault("sum", false);
	}

	public String getOSString() {
		return getOS();
	}

	public String getLocalFeatureVersion() {
		return versions.get("version");
	}

	public void setLocalFeatureVersion(String local) {
		versions.put("version", local);
	}

	public Map<String, String> getUpdateImageComponents() {
		return updateImageComponents;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	public int getExitCode() {
		return exitCode;
	}

	public void setIsUp(boolean isUp) {
		this.isUp = isUp;
	}

	public boolean isUp() {
		return this.isUp;
	}

	public void setLocalLauncherQualifier(int qualifier) {
		localLauncherQualifier = qualifier;
	}

	public int getLocalLauncherQualifier() {
		return localLauncherQualifier;
	}

	public void setAlreadyConfiguredProxy(boolean flag) {
		this.alreadyConfiguredProxy = flag;
	}

	public boolean getAlreadyConfiguredProxy() {
		return this.alreadyConfiguredProxy;
	}

	public boolean isAppendToImage() {
		return appendToImage;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; a missing option or any
	 * other value gives false.
	 */
	public boolean isAutoDetectproxyEnabled() {
		return Boolean.parseBoolean(launcherArgs.getConfigArgs()
				.getOrDefault(( "-autoDetectProxy" ), "false"));
	}

	/**
	 * If building the context or reading its credentials fails, a severe error is logged and the
	 * existing default socket factory stays in place.
	 */
	private void setSSLSettings() {
		SUMLogger.enter(StepContext.class.getSimpleName(), "setSSLSettings()");

		try {
			SSLContext sslContext = SSLContextManager.getSSLContext();
			SSLSocketFactory sslSocketfactory = sslContext.getSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketfactory);

		} catch (GeneralSecurityException | IOException | MissingPasswordFile | EncryptionException e) {
			SUMLogger.logError("Problem occured while setting SocketFactory!", e, StepContext.class.getName(),
					Level.SEVERE);
		}

		SUMLogger.leave(SUMLogger.class.getSimpleName(), "setSSLSettings()");

	}

	public Map<String, String> getProvidedCredentials() {
		return providedCredentials;
	}

	public boolean isUpdateFromRepoAvailable() {
		return updateFromRepoAvailable;
	}

	public void setUpdateFromRepoAvailable(boolean updateFromRepoAvailable) {
		this.updateFromRepoAvailable = updateFromRepoAvailable;
	}

	/**
	 * Returns null for a name not added by initializeUserInputs.
	 */
	public IUserInput getUserInput(String name) {
		return inputs.get(name);
	}

	/**
	 * Returns a live view of the static map's values, shared by every instance.
	 */
	public Collection<UserInput> getUserInputs() {
		return inputs.values();
	}

	public boolean isSilent() {
		return isSilent;
	}

	public void setSilent(boolean isSilent) {
		this.isSilent = isSilent;
	}

	public boolean skipUpdate() {
		return this.skipUpdate;
	}

	public void setSkipUpdate(boolean flag) {
		this.skipUpdate = flag;
	}

	/**
	 * A true result is cached for the rest of the process; a false one re-reads the environment on
	 * each call.
	 */
	public static boolean isCallFromSUMAPI() {
		if (!isCallFromSUMAPI)
			isCallFromSUMAPI = lookForSUMAPIEnvVar();
		return isCallFromSUMAPI;
	}

	/**
	 * @return the fileChecksums
	 */
	public Map<String, String> getFileChecksums() {
		return fileChecksums;
	}

	/**
	 * Stores a copy, so later changes to the argument map do not reach this context; a null
	 * argument throws NullPointerException.
	 */
	public void setFileChecksums(Map<String, String> fileChecksums) {
		this.fileChecksums = new HashMap<>(fileChecksums);
	}

	public ICacheService getCacheService() {
		return cacheService;
	}

	public IComponentDownloaderService getDownloaderService() {
		return downloaderService;
	}

	public IEnvironmentDetails getEnvironment() {
		return environment;
	}

	public IUtils getUtils() {
		return this.utils;
	}

	public UpdateRequestDTO getImageUpdateRequest() {
		return imageUpdateRequest;
	}

	public void setImageUpdateRequest(UpdateRequestDTO imageUpdateRequest) {
		this.imageUpdateRequest = imageUpdateRequest;
	}

	public MapperDTO getMapperDTO() {
		return mapperDTO;
	}

	public void setMapperDTO(MapperDTO mapperDTO) {
		this.mapperDTO = mapperDTO;
	}

	public MapperDTO getMapperForImageDTO() {
		return mapperForImageDTO;
	}

	public void setMapperForImageDTO(MapperDTO mapperForImageDTO) {
		this.mapperForImageDTO = mapperForImageDTO;
	}

}
