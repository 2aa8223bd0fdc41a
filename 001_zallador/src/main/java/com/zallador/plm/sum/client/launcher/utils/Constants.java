/*
 * Collects shared constants in one interface: server hosts and ports, command-line option names,
 * property and configuration keys, relative file-system paths, result-file field names, message
 * templates, and an enum of platform codes. Fields set only from literals are compile-time
 * constants, which the compiler copies into every class that uses them, so changing one means
 * recompiling those classes. Path fields built with File.separator are not constants; they are
 * computed once, when the interface is initialised, with the separator of the running platform.
 * PlatformCodeEnum adds a lookup from a descriptive platform name to its short code.
 */
package com.zallador.plm.sum.client.launcher.utils;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Every field in an interface is implicitly public, static and final. The entries written only as
 * static final are therefore just as visible to other packages as those marked public.
 */
public interface Constants {

	/**
	 * Five host names kept as plain literals; no other field here is derived from them.
	 */
	public final static String AQUARIUS_BG 		 = "host-one.corp.example";
	public final static String AQUARIUS_DAE 	 = "host-two.corp.example";
	public final static String AQUARIUS_VA 		 = "host-three.corp.example";
	public final static String AQUARIUS_BLR 	 = "host-four.corp.example";
	public final static String AQUARIUS_CHN 	 = "host-five.corp.example";

	/**
	 * SERVER_DEFAULT and PING_V2_SERVER_URL are both built from SDC_SERVER, so editing this
	 * literal changes all three.
	 */
	public final static String	SDC_SERVER			= "sdc.webmethods.io";
	public final static String	CDN_SERVER			= "cdn.sdc.webmethods.io";
	/**
	 * Holds the same literal as SDC_SERVER but is not defined from it, so editing SDC_SERVER
	 * leaves this value as it is.
	 */
	public final static String	EMERGENCY_REPO_SERVER	= "sdc.webmethods.io";
	public final static String	SERVER_DEFAULT			= SDC_SERVER;
	/**
	 * Ports are kept as strings, so numeric use needs a parse; Integer.parseInt gives 80 and 443.
	 */
	public final static String	HTTP_PORT_DEFAULT		= "80";
	public final static String	HTTPS_PORT_DEFAULT		= "443";
	/**
	 * The concatenation uses only literals and constants, so the full URL is still a compile-time
	 * constant and is inlined into callers.
	 */
	public final static String	PING_V2_SERVER_URL		= "https://"+ SDC_SERVER +"/sumv2/api/version";

	/**
	 * Each of these three values repeats its own constant name exactly.
	 */
	public final static String		JAVA_OPTIONS_SUM_V11    = "JAVA_OPTIONS_SUM_V11";
	public final static String		JAVA_OPTIONS_SUM_V11_GUI2 = "JAVA_OPTIONS_SUM_V11_GUI2";
	public final static String		JAVA_OPTIONS_SUM_V11_FILES_FILTER = "JAVA_OPTIONS_SUM_V11_FILES_FILTER";
	public final static String		JAVA_TRUSTSTORE_DEFAULT_PASS 	  = "changeit";

	public final static String		SUM_API_VERSION			= "sumApiVersion";
	public final static String		SUM_API_SPM_SESSION_ID  = "spmSessionID";
	public final static String		SPM_MODE_ENV_VAR		= "spmMode";

	public final static String		DIR_NAME_UPDATE_MANAGER	= "UpdateManager";
	public final static String		DIR_NAME_BOOTSTRAP		= "bootstrap";
	public final static String		DIR_NAME_BIN			= "bin";
	public final static String		DIR_NAME_JVM			= "jvm";
	public final static String		DIR_NAME_CONF			= "conf";
	public final static String		DIR_NAME_SENS			= "store";
	public final static String		DIR_NAME_INVENTORY		= "inventory";
	public final static String		DIR_NAME_REPOSITORY		= "repository";
	public final static String		DIR_NAME_LOGS			= "logs";
	public final static String		DIR_NAME_TMP			= "tmp";
	public final static String		DIR_NAME_TMP_GUI		= "tmp_gui";

	public final static String NEW_INSTALLATION				= "new_installation";
	public final static String EXISTING						= "existing_installation";

	/**
	 * The doubled backslash in the source yields a single backslash in the value. These defaults
	 * are fixed per OS and are not built from File.separator.
	 */
	public final static String SUM_HOME_DEFAULT_WIN				= "C:\\SAGUpdateManager";
	public final static String SUM_HOME_DEFAULT_UNIX			= "/opt/SAGUpdateManager";
	public final static String SUM_DEFAULT_START_MENU_GROUP_NAME= "Software AG";
	public final static String SUM_DEFAULT_SHORTCUT_FOLDER		= "\\Tools";

	/**
	 * Command words without a leading dash, unlike the option names further down.
	 */
	public final static String START_COMMAND				= "start";
	public final static String SWITCH_JVM_COMMAND			= "switchJVM";
	public final static String DELETE_TEMP_JVM				= "deleteJVM";
	public final static String OTHER_LAUNCHER				= "other_launcher";
	public final static String UPDATED_LAUNCHER				= "updated_launcher";
	public final static String INSTALL_BUNDLES				= "install_bundles";

	/**
	 * Image and source-directory options carry a leading dash, the same form as the option list
	 * below.
	 */
	public final static String		CREATE_IMAGE			= "-createImage";
	public final static String		CREATE_IMAGE_ONLY		= "-createImageOnly";
	public final static String		INSTALL_FROM_IMAGE		= "-installFromImage";
	public final static String		IMAGE_PLATFORM			= "-imagePlatform";
	public final static String		CREATE_SOURCE_DIR		= "-createSourceDir";
	public final static String		INSTALL_FROM_SOURCE_DIR	= "-installFromSourceDir";

	/**
	 * Plain parameter names without a dash: CRED_USER_PARAM is "username", while USERNAME_ARG is
	 * the separate option "-username".
	 */
	public final static String		CRED_USER_PARAM				= "username";
	public final static String		CRED_USER_SECRET_PARAM		= "password";

	public final static String		SERVICE_TRACK_TAG_PARAM		= "tag";

	/**
	 * The prefix ends with a colon and a space, so a value appended directly after it reads as
	 * "[TAG_RC: value".
	 */
	public final static String		TAG_PARAM_VALUE_PREFIX		= "[TAG_RC: ";

	/* header properties*/
	public final static String		HEADER_CORRELATION_ID = "X-SUMServerV2-CorrelationId";

	/**
	 * Each option name here starts with a single dash and is a distinct string constant. The case
	 * of each spelling, such as "-debugPlatform", is part of the value.
	 */
	public final static String		SUM_SERVER							= "-sumServer";
	public final static String 		MODE 								= "-mode";
	public final static String		HEADLESS_MODE_ARG					= "-headless";
	public final static String		DEBUG								= "-debug";
	public final static String		USERNAME_ARG						= "-username";
	public final static String		PASSWORD_ARG						= "-password";
	public final static String		REPO								= "-repo";
	public final static String		INSTALL_FROM_REPO					= "-installFromRepo";
	public final static String		UPDATE_ONLY							= "-updateOnly";
	public final static String		SKIP_UPDATE                         = "-skipUpdate";
	public final static String		MESSAGE_FROM_GUI					= "-guiMessage";
	public final static String		GUI_UPDATE_CHECK					= "-guiUpdateCheck";

	public final static String CHECK_FOR_OLD_TEMPS = "-checkForOldTemps";
	public final static String DELETE_TEMPS_SEPARATELY = "-deleteTempsSeparately";

	public final static String		AUTO_DETECT_PROXY = "-autoDetectProxy";

	public final static String WITHOUT_UI = "-withoutUI";
	public final static String ATTACH_SUM_DEBUGGER = "-attachSUMDebugger";
	public final static String BOOTSTRAPPER_IMAGE_MODE = "-imageFromBootstrapper";
	public final static String		UNLOCK_KEY							= "-unlockKey";
	public final static String		SERVER								= "-server";
	public final static String		READ_SCRIPT							= "-readScript";
	public final static String		SHOW_ALL							= "-showAll";
	public final static String		BUILD								= "-build";
	public final static String		SHOW_EOM							= "-showEOM";
	public final static String		OVER_INSTALL						= "-overInstall";
	public final static String 		DIAGNOSIS							= "-diagnosis";
	public final static String 		INTERNAL							= "-internal";
	public final static String 		CROSS_MACHINE						= "-crossMachine";
	public final static String 		USE_SSL								= "-useSSL";
	public final static String 		SKIP_JVM_CHECK						= "-skipJVMCheck";
	public final static String		SKIP_MWS_INIT						= "-skipMwsInit";
	public final static String 		CHECKSUM_ENABLED					= "-checksumEnabled";
	public final static String 		RESTORE_IS_FIXES					= "-restoreISFixes";
	public final static String 		DUMP_ALL							= "-dumpAll";
	public final static String 		REMOVE_LOCAL_PROFILE				= "-removeLocalProfile";
	public final static String 		INSTALL_DIR							= "-installDir";
	public final static String		CLEAR_CACHE							= "-clearCache";
	public final static String		CLEAR_METADATA						= "-clearProfileMetadata";
	public final static String		SP_KEY								= "-spKey";
	public final static String		IMAGE								= "-image";
	public final static String		FORCE_OSGI_UNINSTALL				= "-forceOSGiUninstall";
	public final static String		SELECTED_FIXES						= "-selectedFixes";
	public final static String		FIX_BACKUP_CLEANUP					= "-fixBackupCleanup";
	public final static String		SUM_SELF_UPDATE						= "-selfUpdate";
	public final static String		SUM_EMP_USER						= "-empowerUser";
	/**
	 * Two different spellings, "-empowerPass" and "-empowerPwd", are both defined for the password
	 * option.
	 */
	public final static String		SUM_EMP_PASS_1						= "-empowerPass";
	public final static String		SUM_EMP_PASS_2						= "-empowerPwd";
	public final static String		SUM_ACTION							= "-action";
	public final static String		SUM_IMAGE_FILE						= "-imageFile";
	public final static String 		SUM_DISABLE_PRODUCT_STARTUP			= "-disableProductsStartup";
	public final static String 		OSGI_P2_DEBUG						= "-osgiActionsP2Debug";
	public final static String 		OSGI_P2_VERIFY						= "-osgiP2PatchVerify";
	public final static String 		DEBUG_SUM_EQUNOX_PLATROFM			= "-debugPlatform";
	public final static String		SUM_PROPERTIES_FILE_KEY				= "-propertiesFile";

	/**
	 * LOGS has the same value as DIR_NAME_LOGS but is a separate literal, so the two can drift
	 * apart if only one is edited.
	 */
	public static final String 		LOGS								= "logs";
	public static final String 		NETWORK								= "network";
	public static final String 		DIAGNOSTIC							= "diagnostic";
	public static final String		INSTALL_DIR_PROP					= "installDir";

	/**
	 * Action words carry no leading dash, unlike the option names above.
	 */
	public final static String		CREATE_INVENTORY_SILENT     		= "createInventory";
	public final static String		CACHE_INSTALL_SILENT        		= "installFromCache";
	public final static String		VIEW_INSTALLED_FIXES_SILENT 		= "viewInstalledFixes";
	public final static String		VIEW_AVAILABLE_FIXES_SILENT 		= "viewAvailableFixes";

	/**
	 * Arrays.asList returns a fixed-size list of these four actions. add or remove throws
	 * UnsupportedOperationException, while set would replace an entry in place for every user of
	 * this shared field.
	 */
	public final static List<String> CMD_VALID_SILENT_ACTIONS
			= Arrays.asList(CREATE_INVENTORY_SILENT, CACHE_INSTALL_SILENT,VIEW_INSTALLED_FIXES_SILENT,VIEW_AVAILABLE_FIXES_SILENT);

	/**
	 * Proxy options in command-line form, each with a leading dash.
	 */
	public static final String PROXY_HOST			= "-proxyHost";
	public static final String PROXY_PORT			= "-proxyPort";
	public static final String PROXY_PROTOCOL		= "-proxyProtocol";
	public static final String PROXY_USERNAME		= "-proxyUsername";
	public static final String PROXY_PASSWORD		= "-proxyPassword";
	public static final String NON_PROXY_HOSTS		= "-nonProxyHosts";

	/**
	 * Dotted proxy keys in the Java networking property style. The http, https and SOCKS forms are
	 * kept separate, so each protocol has its own host, port and credential keys.
	 */
	public static final String HTTP_PROXY_HOST = "http.proxyHost";
	public static final String HTTPS_PROXY_HOST = "https.proxyHost";
	public static final String SOCKS_PROXY_HOST	= "socksProxyHost";
	public static final String HTTP_PROXY_PORT = "http.proxyPort";
	public static final String HTTPS_PROXY_PORT = "https.proxyPort";
	public static final String SOCKS_PROXY_PORT	= "socksProxyPort";
	public static final String HTTP_PROXY_USER = "http.proxyUser";
	public static final String HTTPS_PROXY_USER = "https.proxyUser";
	public static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";
	public static final String HTTPS_PROXY_PASSWORD = "https.proxyPassword";
	public static final String HTTP_NON_PROXY_HOSTS = "http.nonProxyHosts";
	public static final String HTTPS_NON_PROXY_HOSTS = "https.nonProxyHosts";

	/**
	 * SOCKS credentials use the java.net.socks.* names, not the socksProxy* pattern used for the
	 * SOCKS host and port.
	 */
	public static final String SOCKS_PROXY_USER = "java.net.socks.username";
	public static final String SOCKS_PROXY_PASSWORD = "java.net.socks.password";

	public static final String CNF_PROXY_PROTOCOL	= "proxy.protocol";
	public static final String CNF_PROXY_HOST 		= "proxy.host";
	public static final String CNF_PROXY_USER 		= "proxy.userid";
	public static final String CNF_PROXY_PORT 		= "proxy.port";
	public static final String CNF_PROXY_PASSWORD 	= "proxy.password";
	public static final String CNF_NON_PROXY_HOSTS 	= "proxy.nonproxyhosts";
	/**
	 * CNF_EMPOWER_USER and EMPOWER_USER_PROP_NAME hold the same string "empower.user", so either
	 * name addresses the same key.
	 */
	public static final String CNF_EMPOWER_USER     = "empower.user";

	public static final String PREF_SAVE_CRED		= "saveCredentials";

	/**
	 * Upper-case protocol names, distinct from the lower-case "http"/"https" prefixes in the
	 * property keys above.
	 */
	public static final String HTTP						= "HTTP";
	public static final String HTTPS					= "HTTPS";
	public static final String SOCKS					= "SOCKS";

	public static final String EMPOWER_USER_PROP_NAME 	= "empower.user";
	public static final String EMPOWER_PAZIAWORD_PROP_NAME 	= "empower.pass";

	/**
	 * Lower-case values with underscores: a connection source (server, image, source, repo) and a
	 * run mode (gui, cmd, headless).
	 */
	public static final String CONNECTION_MODE = "connectionMode";
	public static final String SUCCESSFUL_CONNECTION = "successfulConnection";
	public static final String SERVER_UPDATE					= "server_update";
	public static final String IMAGE_UPDATE 					= "image_update";
	public static final String SOURCE_UPDATE 					= "source_update";
	public static final String REPO_UPDATE 						= "repo_update";
	public static final String GUI  							= "gui";
	public static final String CMD 								= "cmd";
	public static final String HEADLESS 						= "headless";

	/**
	 * Declared long, although both 1,000,000 and 50,000,000 would also fit in an int.
	 */
	public static final long EXEC_COMMAND_MAX_READCHARS = 1000000;
	public static final long EXEC_COMMAND_MAX_RUNCHARS = 50000000;

 	/**
 	 * Holds only a path that starts with "/" and names no host, so it forms a URL only when
 	 * appended to a server address.
 	 */
 	public static final String TOKEN_SERVER_URL = "/sumv2/oauth/launcher/token";
 	public static final String TOKEN_CLIENT_ID = "client_id";
 	public static final String TOKEN_CLIENT_VERSION = "client_version";
 	public static final String TOKEN_GRANT_TYPE = "implicit";
 	public static final String TOKEN_USER = "launcher";


	public static final String VERSION_V10_BASIC = "10.0.0.0000-0000";
	/**
	 * "SHA-256" is the standard algorithm name that MessageDigest.getInstance accepts.
	 */
	public static final String SHA_256 = "SHA-256";

	public static final String PROXY_PAZIAWORD_PROP_NAME  = "proxy";


	/**
	 * Building blocks for the path fields below. Each non-constant path field must stay below the
	 * fields it concatenates; JRE_DIR, for example, uses JAVA_DIR by simple name, which does not
	 * compile as a forward reference.
	 */
	static final String	OSGI_STR			= "osgi";
	static final String	JVM_STR				= "jvm";
	static final String	SUM_STR				= "sum";
	static final String	EQUINOX_STR			= "equinox";
	static final String	CORE_STR			= "core";
	static final String	LAUNCHER_STR		= "launcher";
	static final String	PLATFORM_STR		= "platform";
	static final String	JAVA_STR			= "java";
	static final String	FOR_SELF_UPDATE_STR = "forSelfUpdate";
	static final String URL_STR 			= "url";
	static final String UPDATE_STR 			= "update";
	static final String CHECKSUM_STR 		= "checksum";
	static final String VERSION_STR 		= "version";
	static final String V11_STRING			= "11";
	static final String V10_STRING			= "10";
	static final String	COMPONENTS_DIR		= "components";
	static final String RESPONSE_JSON		= "response.json";

	/**
	 * Each of these paths starts with a separator, so it is a fragment to place after a base
	 * directory. JAVA_CMD becomes "/jvm/jre/bin/java" on Unix and "\jvm\jre\bin\java" on Windows,
	 * with no ".exe" suffix.
	 */
	static final String JAVA_DIR = File.separator+Constants.JVM_STR;
	static final String JRE_DIR = JAVA_DIR + File.separator + "jre";
	static final String JAVA_BIN_DIR = JRE_DIR + File.separator + "bin";
	static final String JAVA_CMD = JAVA_BIN_DIR + File.separator + "java";


	/**
	 * OSGI_CONFIGURATION_DIR resolves to "/osgi/configuration" and OSGI_PLUGINS_DIR to
	 * "/osgi/plugins" on Unix.
	 */
	static final String OSGI_DIR = File.separator+Constants.OSGI_STR;
	static final String OSGI_CONFIGURATION_DIR = OSGI_DIR + File.separator + "configuration";
	static final String OSGI_PLUGINS_DIR = OSGI_DIR + File.separator + "plugins";

	/**
	 * Uses its own "logs" literal rather than DIR_NAME_LOGS; LOG_FILE resolves to
	 * "/logs/launcher.log" on Unix.
	 */
	static final String LOGS_DIR = File.separator+"logs";
	static final String LOG_FILE = LOGS_DIR + File.separator + "launcher.log";

	/**
	 * Everything in this block sits under the UpdateManager fragment. On Unix, CONF_DIR is
	 * "/UpdateManager/conf" and PROXY_CNF is "/UpdateManager/conf/proxy.cnf".
	 */
	static final String UPDATE_MANAGER_DIR = File.separator+Constants.DIR_NAME_UPDATE_MANAGER;
	static final String UPDATE_MANAGER_DIR_TMP = UPDATE_MANAGER_DIR + File.separator + Constants.DIR_NAME_TMP;
	static final String CONF_DIR = UPDATE_MANAGER_DIR + File.separator + Constants.DIR_NAME_CONF;
	static final String DIR_INVENTORY = UPDATE_MANAGER_DIR + File.separator + Constants.DIR_NAME_INVENTORY;
	static final String PROXY_CNF = CONF_DIR + File.separator + "proxy.cnf";
	static final String LAUNCHER_CNF = CONF_DIR + File.separator + "launcher.cnf";
	static final String PREF_FILE = CONF_DIR + File.separator + "preferences";

	/**
	 * CLASSES_DIR resolves to "/UpdateManager/bootstrap/classes" on Unix.
	 */
	static final String BOOTSTRAP_DIR = UPDATE_MANAGER_DIR + File.separator + Constants.DIR_NAME_BOOTSTRAP;
	static final String CLASSES_DIR = BOOTSTRAP_DIR + File.separator + "classes";

	/**
	 * CONFIG_INI_FILE and NEW_CONFIG_INI_FILE sit side by side in
	 * "/UpdateManager/profile/configuration".
	 */
	static final String PROFILE_DIR = UPDATE_MANAGER_DIR + File.separator + "profile";
	static final String PROFILE_CONFIGURATION_DIR = PROFILE_DIR + File.separator + "configuration";
	static final String CONFIG_INI_FILE = PROFILE_CONFIGURATION_DIR + File.separator + "config.ini";
	static final String NEW_CONFIG_INI_FILE = PROFILE_CONFIGURATION_DIR + File.separator + "new_config.ini";
	static final String PROFILE_PLUGINS_DIR = PROFILE_DIR + File.separator + "plugins";

	/**
	 * SENS_STORE_DIR is built from DIR_NAME_SENS, so its last segment is "store".
	 */
	static final String REPOSITORY_DIR = UPDATE_MANAGER_DIR + File.separator + Constants.DIR_NAME_REPOSITORY;
	static final String SENS_STORE_DIR = UPDATE_MANAGER_DIR + File.separator + Constants.DIR_NAME_SENS;
	static final String REPOSITORY_PLUGINS_DIR = REPOSITORY_DIR + File.separator +"plugins";

	/**
	 * PATH_TO_MANIFEST uses fixed forward slashes, not File.separator, so it is
	 * "/META-INF/MANIFEST.MF" on every platform.
	 */
	static final String LAUNCHER_COMPONENT_NAME = "SUMlauncher.jar";
	static final String MANIFEST_NAME = "MANIFEST.MF";
	static final String PATH_TO_MANIFEST = "/META-INF/"+ MANIFEST_NAME;
	static final String MANIFEST_VERSION_KEY = "ProfileArtifactVersion";
	/**
	 * BIN_DIR is its own root fragment, not under UpdateManager. LOCK_FILE is "/bin/.lock" and
	 * LAUNCHER_JAR is "/bin/SUMlauncher.jar" on Unix.
	 */
	public static final String BIN_DIR = File.separator+Constants.DIR_NAME_BIN;
	public static final String CONFIG_PROPERTIES_FILE = BIN_DIR + File.separator + "config.properties";
	public static final String SUM_PROPERTIES_FILE = BIN_DIR + File.separator + "propertiesFile.properties";

	public static final String LAUNCHER_JAR = BIN_DIR + File.separator + LAUNCHER_COMPONENT_NAME;
	public static final String LOCK_FILE = BIN_DIR + File.separator + ".lock";
	public static final String EXIT_CODE_FILE = BIN_DIR + File.separator + "exit_code.txt";
	public static final String RESULT_JSON_FILE = BIN_DIR + File.separator + "result.json";

	/**
	 * Key names for the result record stored in RESULT_JSON_FILE's format: one launcher key plus
	 * read flag, exit code, message, exception and date fields.
	 */
	public static final String RESULT_LAUNCHER_KEY = "Launcher";
	public static final String RESULT_FIELD_ISREAD = "isRead";
	public static final String RESULT_FIELD_EXITCODE = "exitCode";
	public static final String RESULT_FIELD_DETAILEDMESSAGE = "detailedMessage";
	public static final String RESULT_FIELD_EXCEPTION = "exception";
	public static final String RESULT_FIELD_DATE = "date";
	/**
	 * In this pattern, MM is the month, mm the minutes and HH a 24-hour clock, so swapping the
	 * case of M or H changes the meaning.
	 */
	public static final String RESULT_DATE_PATTERN = "dd.MM.yyyy HH:mm:ss";

	static final String DOT_ZIP = ".zip";
	static final String DOT_JAR = ".jar";

	/**
	 * The value is "sum.zip", the same as SUM_STR + DOT_ZIP, but built from its own "sum" literal.
	 */
	static final String ARCHIVE_SUM_CORE = "sum" + DOT_ZIP;
	static final String SUM_HOME_ARG = "-sumHome";
	public final static String OFFLINE_MODE = "Offline mode";
	public final static String ONLINE_MODE = "Online mode";

	/**
	 * TMP_COMPONENTS_DIR ends with a separator, so the zip paths below append a file name without
	 * adding one; TMP_JVM_ZIP is "/tmp/components/jvm.zip" on Unix.
	 */
	static final String TMP_DIR = File.separator+ Constants.DIR_NAME_TMP;
	static final String TMP_COMPONENTS_DIR = TMP_DIR + File.separator + Constants.COMPONENTS_DIR +File.separator;
	static final String BACKUP_DIR = File.separator+"backup";

	public static final String JAVA = "java";
	public static final String JAVA_EXE = "java.exe";
	public static final String JAVAW_EXE = "javaw.exe";
	/**
	 * Mirrors the jvm/jre/bin layout under tmp: TMP_JAVA_CMD is "/tmp/jvm/jre/bin/java" on Unix,
	 * next to JAVA_CMD's "/jvm/jre/bin/java".
	 */
	static final String TMP_JVM_DIR = Constants.TMP_DIR + File.separator + "jvm";
	static final String TMP_JRE_DIR = TMP_JVM_DIR + File.separator + "jre";
	static final String TMP_JAVA_BIN_DIR = TMP_JRE_DIR + File.separator + "bin";
	static final String TMP_JAVA_CMD = TMP_JAVA_BIN_DIR + File.separator + "java";

	/**
	 * JAVA_JRE_DIR and JAVA_JRE_BIN_DIR have the same values as JRE_DIR and JAVA_BIN_DIR but are
	 * built separately.
	 */
	static final String JAVA_JRE_DIR = File.separator+Constants.JVM_STR + File.separator + "jre";
	static final String JAVA_JRE_BIN_DIR = Constants.JAVA_JRE_DIR + File.separator + "bin";

	public final static String UPDATE_LIST_PROPERTIES_FILE = TMP_DIR + File.separator + "updateList.properties";
	static final String TMP_LAUNCHER_JAR = TMP_DIR + File.separator + Constants.LAUNCHER_COMPONENT_NAME;
	static final String TMP_JVM_ZIP = TMP_COMPONENTS_DIR + Constants.JVM_STR + DOT_ZIP;
	static final String TMP_OSGI_ZIP = TMP_COMPONENTS_DIR + Constants.OSGI_STR + DOT_ZIP;
	static final String TMP_SUM_ZIP = TMP_COMPONENTS_DIR + Constants.SUM_STR + DOT_ZIP;
	/**
	 * The backup subfolders repeat the "conf", "store" and "inventory" names as literals, not from
	 * the DIR_NAME_* constants.
	 */
	static final String BACKUP_SUM_CONF = BACKUP_DIR + File.separator + "conf";
	static final String BACKUP_SUM_SENS = BACKUP_DIR + File.separator + "store";
	static final String BACKUP_SUM_INVENTORY = BACKUP_DIR + File.separator + "inventory";
	static final String TMP_LAUNCHER_ZIP = TMP_COMPONENTS_DIR + Constants.LAUNCHER_STR + DOT_ZIP;
	static final String TMP_RESPONSE_JSON = TMP_COMPONENTS_DIR + Constants.RESPONSE_JSON;

	static final String EMPTY_CONTENT_XML = "content.xml";
	static final String EMPTY_CONTENT_SAG_XML = "content_sag.xml";
	static final String EMPTY_ARTIFACT_XML = "artifacts.xml";

	public static final String WINDOW_HEIGHT = "windowHeight";
	public static final String WINDOW_WIDTH = "windowWidth";
	public static final String WINDOW_POSITION_X = "windowPositionX";
	public static final String WINDOW_POSITION_Y = "windowPositionY";

	public static final String UTF_8 = "UTF-8";

	public static final String SUM_SSL_CONF = "SUM_SSL_CONF";
	public static final String CACHE_LOCATION = "CACHE_LOCATION";
	public static final String CACHE_RETAIN = "CACHE_RETAIN";
	public static final String CACHE_RETAIN_SYSTEM = "cache.retain";

	public static final String JAVA_HOME = "JAVA_HOME";

	/**
	 * 5 * 60 * 1000 is evaluated in int arithmetic, giving 300000, and only then widened to long.
	 * Larger factors that pass Integer.MAX_VALUE would overflow before the widening.
	 */
	public static final long DOWNLOADING_DELAY_LOG_ENTRY = 5 * 60 * 1000;

	/**
	 * RULES_CONFIG has a leading slash and a .js extension, while RULES_CONFIG_JSON has neither
	 * slash nor .js.
	 */
	static final String RULES_CONFIG = "/rules.js";
	static final String RULES_CONFIG_JSON = "rules.json";
	static final String STEP_JRE_CONFIG_NAME = "os_jre";

	static final String SUM_TEMP_DIR = "SUM_tempDir";

	/**
	 * Both prefixes end with ": ", so the detail text is appended directly after them.
	 */
	static final String RELOAD_LAUNCHER_MESSAGE = "Reload Launcher [another process will be started]: ";
	static final String EXIT_FROM_GUI_UPDATE_CHECK = "Exit from launcher [after update check]: ";

	static final String LOGIN_FAILED = "Login failed";

	/**
	 * These hold lookup keys prefixed "Launcher.", not message text.
	 */
	static final String MSGS_PROPERTY_SUM_HOME_MISSING	   		= "Launcher.SumHomeMissing";
	static final String MSGS_PROPERTY_PRODUCT_INSTALL_DIR_MISSING   = "Launcher.ProductInstallDirMissing";
	static final String MSGS_PROPERTY_GATHER_LOGS_EXCEPTION 	= "Launcher.GatherLogsExceptionMessage";
	static final String MSGS_PROPERTY_EMPOWER_CREDENTIALS_MISSING 	= "Launcher.EmpowerCredentialsMissing";

	/**
	 * {0} takes the name of the value being checked and {1} the rejected input.
	 */
	public static final String MSG_ENV_INVALID_INT = "Invalid {0} value specified: {1}. Should be a valid integer.";
	public static final String MSG_ENV_INVALID_DOUBLE = "Invalid {0} value specified: {1}. Should be a valid double.";
	public static final String MSG_ENV_INVALID_PATH = "Invalid {0} value specified: {1}. Should be a valid path.";

	/**
	 * The four leading spaces indent each build line; {0}_{1} uses the same underscore
	 * type_version separator that MSG_CACHE_VALID_COMP requires in component names.
	 */
	public static final String MSG_CACHE_LOG_BUILD = "    {0}_{1}: {2}";
	public static final String MSG_CACHE_LOG_LABEL = "[Cache service] ";
	public static final String MSG_CACHE_STORE_FAIL = "Failed to cache component with name {0}. Location: {1}";
	public static final String MSG_CACHE_VALID_COMP = "Invalid component name '{0}'. It does not contain underscore ({1}) as type_version separator.";
	/**
	 * Entries ending in a space with no placeholder, such as this one and
	 * MSG_CACHE_LOAD_MKDIR_FAIL, expect the detail to be concatenated onto the end.
	 */
	public static final String MSG_CACHE_LOAD_LIST_FAIL = "Failed list files in cache directory ";
	public static final String MSG_CACHE_LOAD_COMP_FAIL = "Could not load component {0}. It may be corrupted.";
	public static final String MSG_CACHE_LOAD_MKDIR_FAIL = "Failed to create cache directory ";

	public static final String MGS_CACHE_CLEAN_CANNOT_DELETE = "Could not delete component for clean: ";
	public static final String MSG_CACHE_CLEAN_NO_DELETE = "No component builds to delete";
	public static final String MSG_CACHE_CLEAN_COMP_DELETE = "Will delete component: {0} ({1})";
	public static final String MSG_CACHE_CLEAN_COMP_RETAIN = "Will retain components only for this range: {0}";
	public static final String MSG_CACHE_CLEAN_BUILDS = "Cleaning old builds for: {0}_{1}";
	public static final String MSG_CACHE_LOG_BUILDS = "Cached component builds:";
	public static final String MSG_CACHE_RETAIN_DEFAULT = "Default to {0}=1";
	public static final String MSG_CACHE_RETAIN_NO_ENV = "No {0} environment variable has been specified.";
	public static final String MSG_CACHE_RETAIN_INVALID = "Invalid {0} value specified: {1}. Should be a positive integer greater than 0";

	/**
	 * Downloader messages: {0} is a component name, and where a second placeholder appears, {1}
	 * carries extra detail.
	 */
	public static final String MSG_DOWNLDR_COMPONENT_FOUND = "Found cached component {0}.";
	public static final String MSG_DOWNLDR_CHECKSUM_NOT_MATCH = "Checksum does not match.";
	public static final String MSG_DOWNLDR_WILL_DOWNLOAD = "Will retrive from source.";
	public static final String MSG_DOWNLDR_WILL_RETRIVE_CACHE = "Will retrive from cache.";
	public static final String MSG_DOWNLDR_CACHE_COMPONENT = "Caching retrived component {0}.";
	public static final String MSG_DOWNLDR_COMP_NAME_FAIL = "Failed to retrieve component name from mapper";
	public static final String MSG_DOWNLDR_CHECKSUM_ALG_FAIL = "Cannot load checksumming algorithm.";
	public static final String MSG_DOWNLDR_CACHE_SAVE_FAIL = "Caught exception while saving to cache component: {0} ({1})";
	public static final String MSG_DOWNLDR_CACHE_ERROR = "Caught exception while parsing cache for ";


	/**
	 * The osCode of every constant equals the constant's own name, so getCode() returns the same
	 * string as name(). The descriptive name field is what the lookup below matches against.
	 */
	public enum PlatformCodeEnum {

		OSX("OSX", "Apple Mac OSX"), AIX("AIX", "IBM AIX"), HP11IT("HP11IT", "HP HP-UX Intel Itanium"),
		SOLAMD64("SOLAMD64", "Sun Solaris x86-64"), LNXS390X("LNXS390X", "Linux RHEL and SLES IBM System z"),
		LNXAMD64("LNXAMD64", "Linux RHEL and SLES x86-64"), W64("W64", "Microsoft Windows x86-64"),
		SOL("SOL", "Sun Solaris SPARC");

		private final String osCode;
		private final String name;

		/**
		 * The first argument becomes osCode and the second becomes the descriptive name.
		 */
		PlatformCodeEnum(String os, String name) {
			osCode = os;
			this.name = name;
		}

		public String getCode() {
			return osCode;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			// Gives the descriptive name followed by the code in brackets, for example "Apple Mac
			// OSX(OSX)". That string starts with the name, so getPlatformCode of it returns "OSX".
			return name + "(" + osCode + ")";
		}

		/**
		 * Returns the osCode of the first constant whose descriptive name is a case-sensitive
		 * prefix of the argument, or null for null or no match. "Linux RHEL and SLES x86-64 host"
		 * gives "LNXAMD64", while "W64" gives null because it does not start with "Microsoft
		 * Windows x86-64".
		 */
		public static String getPlatformCode(String name) {
			if (name == null)
				return null;
			// EnumSet iterates in declaration order, so if one descriptive name were a prefix of
			// another, the constant declared earlier would win. None of the current names is a
			// prefix of another.
			EnumSet<PlatformCodeEnum> set = EnumSet.allOf(PlatformCodeEnum.class);
			for (PlatformCodeEnum platformCode : set) {
				// Here platformCode.name reads this enum's private descriptive field, not
				// Enum.name(), so constant names such as "OSX" do not match.
				if (name.startsWith(platformCode.name))
					return platformCode.osCode;
			}
			return null;
		}

	}

}
