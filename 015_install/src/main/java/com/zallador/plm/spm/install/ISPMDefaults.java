package com.zallador.plm.spm.install;

/**
 * SPM specific defaults.
 * 
 * 
 */
public interface ISPMDefaults {

	// product features
	/**
	 * Feature list search direction parameter value: search in the SERVICE
	 * list.
	 * 
	 */
	static public final int SERVICE = 0;

	// name of the SPM product
	static public final String PRODUCT_NAME = "SPM";

	// name of the SPM Nerv product
	static public final String PRODUCT_NAME_NERV = "SPMNerv";

	// default instance's name
	static public final String DEFAULT_INSTANCE_NAME = PRODUCT_NAME;
	
	// default data directory
	static public final String SPM_DATA_DIR = "data";

	/**
	 * JVM property which forces the jetty server not to log.
	 */
	static public final String SPM_JETTY_LOG_PROP = "org.eclipse.jetty.util.log.class";
	/**
	 * Value for the property which forces the jetty server not to log.
	 */
	static public final String SPM_JETTY_LOG_VAL = "org.slf4j.helpers.NOPLogger";
	
	/**
	 * JVM property which removes etc/logging.properties from the default jetty etc file list
	 */
	static public final String SPM_JETTY_ETC_FILES_PROP = "jetty.etc.files";
	/**
	 * Value for the property which removes etc/logging.properties from the default jetty etc file list
	 */
	static public final String SPM_JETTY_ETC_FILES_VAL = "etc/jetty.xml;etc/jetty-sin.xml";
	
	/**
	 * Name of the property file containing users details for simple JAAS.
	 */
	static public final String USER_PROPERTIES_FILE = "jaas_users.properties";

	/**
	 * Placeholder to be replaced by the full path to
	 * {@link ISPMDefaults#USER_PROPERTIES_FILE USER_PROPERTIES_FILE}.
	 */
	static public final String USER_PROPERTIES_FILE_PH = "DUMMY_USER_PROPERTY_URL";

	/**
	 * Default target directory name for SPM product dir. name.
	 */
	static public final String SPM_DEFAULT_PRODUCT_DIR_NAME = "SPM_deploy";

	/**
	 * Name of the directory for files deployed with "OVERWRITE" mode.
	 */
	static public final String SPM_DEPLOY_DO_OVERWRITE_DIR_NAME = "do_overwrite";

	/**
	 * Name of the directory for files deployed with "NOT OVERWRITE" mode.
	 */
	static public final String SPM_DEPLOY_DONT_OVERWRITE_DIR_NAME = "dont_overwrite";

	/**
	 * The relative path from the SPM inst. dir., containing the SPM's files.
	 */
	static public final String SPM_DEFAULT_PRODUCT_TARGET_DIR_NAME = "";

	/**
	 * SPM main product feature name.
	 */
	static public final String SPM_FEATURE_SPM_MAIN = "com.zallador.plm.spm.main.feature.feature.group";

	/**
	 * List of SPM's mandatory features.
	 */
	static public final String spmFeatures[] = { SPM_FEATURE_SPM_MAIN };

	/**
	 * copied files log - used for uninstall.
	 */
	static public final String COPIED_FILES_LOG = "copiedFiles.log";
	
	/**
	 * Full product name for service installation.
	 */
	static public final String FULL_PRODUCT_NAME = "Platform Manager";

	/**
	 * Version value for service installation.
	 */
	static public final String VER_VAL = "107";
	/**
	 * Pretty version value for service installation.
	 */
	static public final String PRETTY_VER_VAL = "10.7";
	
	/**
	 * Service name for service installation.
	 */
	static public final String SERVICE_NAME_VAL = "sagspm";
	
	/**
	 * Service display name for service installation.
	 */
	static public final String SERVICE_DISP_NAME_VAL = "Software AG Platform Manager";
	
	/**
	 * Service descritpion value for service installation.
	 */
	static public final String SERVICE_DESCR_VAL = "Software AG Platform Manager 10.7";

	/**
	 * Name of the script registering the start/stop daemons.
	 */
	static public final String REGISTER_DAEMONS_SCRIPT = "daemon.sh";
	
	/**
	 * Property to enable JAAS security in Spm.
	 */
	static public final String PLATFORM_PROP_JAAS_ENABLED = "com.zallador.platform.jaas.enabled";
	
	/**
	 * Property to skip the CC in the restart scenario.
	 */
	static public final String CATALINA_LAUNCHER_GEMINI_SKIP = "com.zallador.platform.catalina.launcher.gemini.skip";
	
	/**
	 * Property - default configuration file for uMonitor initialization of
	 * password manager.
	 */
	static public final String PASSMAN_CONFIG_FILE = "scPassMan.config.xml";
	
	/**
	 * Property - default configuration directory for uMonitor initialization of
	 * password manager.
	 */
	static public final String PASSMAN_DIR = "passman";
	
	/**
	 * String form used wherever a property has to be set to true.
	 */
	static public final String CONST_VALUE_TRUE = "true";

	/**
	 * Property name and value pair for the OSGi console character encoding.
	 */
	static public final String PLATFORM_CONSOLE_ENCODING_VAR = "osgi.console.encoding";
	static public final String PLATFORM_CONSOLE_ENCODING_VALUE = "UTF-8";
	
	/**
	 * JAAS login module entry, written with its control flag and the terminating semicolon that
	 * the config entry needs.
	 */
	static public final String JAAS_SECURITY_SAML_ASSERT_VALUE = "com.zallador.security.idp.saml.lm.SAML1AssertIssuerLoginModule optional;";
			
	/*
	 * Panels custom variables 
	 */
	static final public String HTTP_PORT_ID = "SPMHttpPort";
	/**
	 * Custom variable IDs that the configuration panels use for their own settings; the global
	 * SPM.* keys below are for other products.
	 */
	static final public String HTTPS_PORT_ID = "SPMHttpsPort";
	static final public String PORTS_NOTIFICATION_ID = "SPMConfigPanelPortsNotification";
	/**
	 * Panel variable that holds whether SPM is installed as an application or as a service.
	 */
	static final public String INSTALL_AS_APP_OR_SERVICE = "SPMAppOrService";
	/**
	 * Panel variable that holds whether the install uses CC.
	 */
	static final public String USING_CC = "SPMUsingCC";
	
	// Global panels' variables - to be used by other products
	/**
	 * Key for custom variable, containing value of the global HTTP port.
	 */
	public final static String SPM_GLOBAL_HTTP_PORT_KEY = "SPM.HTTP_PORT";
	/**
	 * Key for custom variable, containing value of the global HTTPS port.
	 */
	public final static String SPM_GLOBAL_HTTPS_PORT_KEY = "SPM.HTTPS_PORT";
	/**
	 * Key for custom variable, containing whether SPM is to be installed as a
	 * service or not.
	 */
	public final static String SPM_GLOBAL_INSTALL_AS_SERVICE_KEY = "SPM.INSTALL_AS_SERVICE";
	
	
	/**
	 * SPM resource log config XML file name containing log4j2 appenders etc. configuration.
	 * This file is used as a template for the actual SPM log config file representing the full logging setup. 
	 */
	static public final String SPM_RESOURCE_LOG_COFNIG_XML = 
			"spm_log_config.xml";

	/**
	 * The name of the SPM log config XML file of one particular profile instance.
	 * This is a level up compared {@link ISPMDefaults#SPM_RESOURCE_LOG_COFNIG_XML}.
	 */
	static public final String SPM_LOG_COFNIG_XML_FILE = 
			"log_config.xml";
	/**
	 * Logging directory under the profile's configure dir., where new log config file should
	 * place after deployment.
	 */
	static public final String PROFILE_CONFIG_LOGGING_DIR = 
			"logging";

	/**
	 * File name of the SPM specific 'demo-keystore.jks' file, which contains a
	 * private key and a certificate, needed for SAML2 operations. Hard-coded
	 * file from product files or copied by jetty resources, does not include the path. 
	 */
	static public final String SPM_PROFILE_SECURITY_DEMO_KEYSTORE_JKS_FILE_NAME = 
			"demo-keystore.jks";
}
