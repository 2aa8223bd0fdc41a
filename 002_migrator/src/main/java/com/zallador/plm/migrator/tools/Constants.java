package com.zallador.plm.migrator.tools;

public final class Constants {

  private Constants() {

  }

  /**
   * Directory and file names below make up the bundles.info path built by BaseCCAppDataProvider.
   */
  public static final String PROFILES_DIR_NAME = "profiles";
  public static final String SIMPLE_CONFIGURATOR = "org.eclipse.equinox.simpleconfigurator";
  public static final String BUNDLES_INFO_FILE = "bundles.info";
  public static final String CONFIGURATION_DIR_NAME = "configuration";
  public static final String SECURITY_DIR_NAME = "security";
  public static final String PASSMAN_DIR_NAME = "passman";
  public static final String COMMON_DIR_NAME = "common";
  public static final String CONF_DIR_NAME = "conf";

  /**
   * Read once at class load from the running JVM, so it follows the host platform.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * Same bundle name that BaseCCAppDataProvider loads directly.
   */
  public static final String SHARED_RESOURCE_BUNDLE_NAME = "com.zallador.plm.migrator.messages";

  /** The name format for the default migrate file that will be used silently. */
  public static final String STR_FORMAT_DEFAULT_DAT = "migrate%ssbs.dat";

  /** The name format for the default migrate file that skips the HTTP and HTTPS ports migration. */
  public static final String STR_FORMAT_SKIP_HTTP_HTTPS_PORTS_DAT = "migrateskipctp%ssbs.dat";

  /** The name of the custom command line parameter for skipping the HTTP and HTTPS ports migration. */
  public static final String CMD_CUSTOM_ARG_SKIP_HTTP_HTTPS_PORTS = "-skipHttpAndHttpsPorts";
}
