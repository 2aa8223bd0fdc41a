/*
 * Holds shared string and number constants. These include property keys, file names and URI
 * schemes, and XML tag and attribute names for repository, unit and feature documents. The rest
 * are regular expressions for recognising repository URLs, host names and version strings. Every
 * value is a compile-time constant, so code that uses one has it inlined at compile time.
 */
package com.zallador.plm.sd.common;

/**
 * Common used constants.
 *
 */
public final class Constants {

	public static final int LAST_KNOWN_BUILD_NO = 33;
	
	public static final String DUE_TO_HIST = "e2ei/11/";

	
	/*================================================================= 
	 Feature properties in feature.xml
	=================================================================*/
	public static final String DISPLAY_NAME_PROP = "displayName";
	public static final String DISPLAY_GROUP_PROP = "displayGroup";
	public static final String DISPLAY_DESCRIPT_PROP = "displayDescript";	
	
	public static final String DISPLAY_NAME_VERSION_FORMAT_PROP = "displayNameVersionFormat";
	public static final String DISPLAY_VERSION_AFTER_WORD_PROP = "displayVersionAfterWord";
	
	/*=================================================================
	 File constants
	=================================================================*/
	/**
	 * IU property that associates other, non-primary resources with it when it is downloaded.
	 */
	public static final String RESOURCE_JARS_PROP_NAME = "resourceJars";
	/**
	 * Has a leading slash, so it can be appended directly to a base location string.
	 */
	public static final String REPOSITORY = "/repository";
	public static final String SAG_METADATA = "sagMetadata.xml";
	public static final String SUPPORTED_PLATFORMS = "supportedPlatforms";
	public static final String JAR_VERSIONS_PROPERTIES = "jarVersions.properties";
	/**
	 * A relative slash-separated path, not a bare file name.
	 */
	public static final String DISTMAN_LOCAL_PROP_FILE = "com/wm/distman/install/distmanlocal.properties";
	public static final String BUILD_NO_PROP_KEY = "distman/install/buildNo";
	
	public static final String HTTP_SCHEME = "http";
	public static final String HTTPS_SCHEME = "https";
	
	public static final String PLUGIN_ID = "com.zallador.plm.sd.repository";	

	public static final String JAR_EXT = ".jar";
	public static final String XML_EXT = ".xml";

	public static final String FILE_SCHEME = "file";
	
	
	/*=================================================================
	 Common XML tags and attributes
	=================================================================*/
	public static final String UPDATE_TAG_NAME = "update";
	
	public static final String REPOSITORY_TAG_NAME = "repository";
	public static final String ARTIFACTS_TAG_NAME = "artifacts";
	public static final String ARTIFACT_TAG_NAME = "artifact";
	public static final String CLASSIFIER_ATTR_NAME = "classifier";
	
	public static final String PROPERTY_TAG_NAME = "property";
	public static final String PROPERTIES_TAG_NAME = "properties";
	public static final String PROVIDES_TAG_NAME = "provides";
	public static final String REQUIRES_TAG_NAME = "requires";	
	public static final String UNITS_TAG_NAME = "units";	
	public static final String UNIT_TAG_NAME = "unit";
	
	public static final String ID_ATTR_NAME = "id";
	public static final String PROVIDER_ATTR_NAME = "provider";
	public static final String DESCRIPTION_ATTR_NAME = "description";
	public static final String VERSION_ATTR_NAME = "version";
	public static final String TYPE_ATTR_NAME = "type";
	public static final String VALUE_ATTR_NAME = "value";
	public static final String NAME_ATTR_NAME = "name";
	public static final String SIZE_ATTR_NAME = "size";
	public static final String SINGLETON_ATTR_NAME = "singleton";
	public static final String PROPIU_ATTR_NAME = "propIu";
	
	/**
	 * Ends with a space so that the attribute name can be appended directly.
	 */
	public static final String MISSING_MESS_PREFIX = "Missing required attribute ";
		
	/*=================================================================
	 Feature XML tags and attributes
	=================================================================*/
	public static final String FEATURE_TAG_NAME = "feature";
	public static final String INCLUDES_TAG_NAME = "includes";
	
	public static final String FEATURE_XML = "feature.xml";
	
	// Value of the attribute from SAG XMLs for storing the P2 timestamp
	public static final String P2_TS_ATTR_VALUE = "p2.timestamp";
	
	public static final String EXCEPTION_MSG_KEY = "WISException";
	public static final String HTTP_PORT_CONF_KEY = "org.eclipse.equinox.http.tomcat.http.port";
	
	/**
	 * Group 1 captures the scheme, the host and the first path segment, which starts with
	 * "dataserve". The match must then continue with the same literal segment as DUE_TO_HIST.
	 */
	public static final String SDC_SANDBOX_REG_EXP = "(http[s]?\\:\\/\\/[\\w\\.\\-_\\~]+\\/dataserve[\\~\\w_\\-]+)\\/e2ei/11/";
	/**
	 * Group 1 is the host, and group 2 is the text after "dataserve" in the first path segment.
	 * That segment must be followed by "/repository".
	 */
	public static final String SDC_REPO_REG_EXP = "http[s]?\\:\\/\\/([\\w\\.\\-_\\~]+)\\/dataserve([\\~\\w_\\-]+)\\/repository";
	/**
	 * Group 1 is the host; ':' is not in the character class, so a port ends the capture.
	 */
	public static final String URI_HOSTNAME_REGEXP = "http[s]?\\:\\/\\/([\\w\\.\\-_]+)";
	/**
	 * Group 1 takes the scheme, the authority (ports are allowed because ':' is in the class) and
	 * the first path segment. The rest of the path is matched but not captured.
	 */
	public static final String CCE_REPO_REG_EXP = "(http[s]?://[\\w\\-\\.:]*/[\\w-\\.~:\\|]+)[\\w-\\.~:/\\|]*";
	public static final String VER_REG_EXP = "([\\d]+)\\.([\\d]+)\\.([\\d]+)[\\.]*([\\d]*)[\\.\\-]*([\\w\\d]*)";
	/**
	 * The same pattern wrapped in an outer group, so group 1 is the whole version and the parts
	 * move to groups 2 to 6.
	 */
	public static final String VERSION_EXTRACT_REG_EXP = "(([\\d]+)\\.([\\d]+)\\.([\\d]+)[\\.]*([\\d]*)[\\.\\-]*([\\w\\d]*))";
	/**
	 * Group 1 is the authority including any port; the character class also admits a literal '|'.
	 */
	public static final String SERVER_MATCH = "http[s]?://([\\w|\\.:|-]+)";
	/**
	 * The lookbehind and lookahead keep both delimiters out of the match, so for
	 * ".../cgi-bin/abc.cgi" the match is abc. The greedy .* runs to the last ".cgi".
	 */
	public static final String SANDBOX_CGI_MATCH = "(?<=cgi-bin/).*(?=\\.cgi)";
	
	/*=================================================================
	 Properties Downloader XML tags and attributes
	=================================================================*/
	public static final String PROP_DOWNLOADER_ERROR_TAG = "prop_download_error"; 
	public static final String PROP_DOWNLOADER_PRODUCTS_TAG = "products";
	public static final String PROP_DOWNLOADER_RELEASE_TAG = "repo_release";
	public static final String RELEASE = "release";
	/**
	 * Includes the '=' so a value can follow it directly.
	 */
	public static final String PROP_KEY_LOCALE = "locale=";
	public static final String ATTR_ECLIPSE_FEATURE = "org.eclipse.update.feature";

	/*=================================================================
	 Patch IU propertes
	=================================================================*/
	public static final String BMV_TAG = "_BMV";
	public static final String BUILD_NAME_TAG = "buildName";
	
	// The distman.jar name
	public static final String DISTMAN_JAR_NAME_AND_EXTENSION = "DistMan.jar";

	// Default product encryption.
	public static final String DEFAULT_PRODUCT_ENCRYPTION = "Domestic";

	private Constants() {
		// Private constructor to enforce static class usage
	}
}
