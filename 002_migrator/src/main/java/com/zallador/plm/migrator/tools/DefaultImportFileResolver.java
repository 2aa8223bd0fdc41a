package com.zallador.plm.migrator.tools;

import com.wm.app.b2b.server.migrate.cmd.CmdLineToolMigrationDriver;

import java.io.File;
import java.util.Map;
import java.util.Optional;

public class DefaultImportFileResolver {

  private CmdLineToolMigrationDriver migrationDriver;

  public DefaultImportFileResolver(CmdLineToolMigrationDriver migrationDriver) {
    this.migrationDriver = migrationDriver;
  }

  /**
   * Gets the default import file if it is resolvable.
   * 
   * @param srcVersion the source version
   * @return the default import file
   */
  public Optional<String> resolve(String srcVersion) {

    // Without a source version no file name can be derived.
    if (srcVersion == null) {
      return Optional.empty();
    }

    // The default import file name is derived from the source product version; the result is
    // the name of the dat file to be set in system properties.
    String migrateDatFormat = Constants.STR_FORMAT_DEFAULT_DAT;
    boolean skipPortsMigration =
        skipHttpAndHttpsPortsMigration(Constants.CMD_CUSTOM_ARG_SKIP_HTTP_HTTPS_PORTS,
            migrationDriver);
    // The skip-ports file is chosen only when the argument value parses as true; any other value,
    // or its absence, keeps the default name.
    if (skipPortsMigration) {
      migrateDatFormat = Constants.STR_FORMAT_SKIP_HTTP_HTTPS_PORTS_DAT;
    }
    // replaceAll takes a regex, so the dot is escaped; "10.11" becomes "1011".
    String importFileName = String.format(migrateDatFormat, srcVersion.replaceAll("\\.", ""));
    return Optional.of(importFileName);
  }


  /**
   * Sets the system variable for the default import file name when no import file name is specified
   * for silent mode.
   * 
   * @param migrationDriver the migration driver
   * @param srcVersion the current source version
   */
  public static void processImportFile(CmdLineToolMigrationDriver migrationDriver, String srcVersion) {
    String importFileName = System.getProperty("watt.migrate.import.file");
    boolean isSilent = migrationDriver.isSilentMigrate();
    // An import file set by the user always wins; the default is applied only in silent mode.
    if (isSilent && importFileName == null) {
      Optional<String> defaultImport = getDefaultImportFileName(migrationDriver, srcVersion);
      if (!defaultImport.isPresent()) {
        return;
      }

      String defaultImportFileName = defaultImport.get();
      // The name is relative, so existence is checked against the process working directory.
      File importFile = new File(defaultImportFileName);
      // The property is left unset when the derived file is absent, so the migration falls back to
      // its own behaviour.
      if (!importFile.exists()) {
        return;
      }
      System.setProperty("watt.migrate.import.file", defaultImport.get());
    }
  }

  /**
   * Gets the default import file name when not specifying the import file name and only using the
   * silent mode.
   * 
   * @param migrationDriver the migration driver
   * @param srcVersion the source version
   * @return the default import file name which can be empty if the default file cannot be resolved.
   */
  private static Optional<String> getDefaultImportFileName(CmdLineToolMigrationDriver migrationDriver,
      String srcVersion) {

    DefaultImportFileResolver resolver = new DefaultImportFileResolver(migrationDriver);
    return resolver.resolve(srcVersion);
  }

  private static boolean skipHttpAndHttpsPortsMigration(String skipPortsArg,
      CmdLineToolMigrationDriver migrationDriver) {
    String skipPorts = getCustomArg(migrationDriver, skipPortsArg);
    if (skipPorts == null) {
      return false;
    }
    // parseBoolean is case-insensitive and returns false for anything other than "true".
    return Boolean.parseBoolean(skipPorts);
  }

  /**
   * Gets the custom command line parameter associated with the arg-key parameter
   * 
   * @param migrationDriver the migration driver
   * @param arg the key
   * @return the value of the command line arg or null
   */
  private static String getCustomArg(CmdLineToolMigrationDriver migrationDriver, String arg) {
    Map<String, String> cmdLineArgs = getCmdLineArgs(migrationDriver);
    return cmdLineArgs.get(arg);
  }

  /**
   * Gets the command-line parameters map.
   * 
   * @param migrationDriver the migration driver
   * @return the command-line parameters as key-value pairs
   */
  private static Map<String, String> getCmdLineArgs(CmdLineToolMigrationDriver migrationDriver) {
    return migrationDriver.getCmdLineProcessor().getArgsKeyValue();
  }
}
