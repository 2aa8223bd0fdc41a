package com.zallador.plm.migrator.cmd;

import com.zallador.plm.migrator.tools.Constants;
import com.wm.app.b2b.server.migrate.DefaultMigratorAppDataProvider;
import com.wm.app.b2b.server.migrate.MigrationUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * This class is intended for overriding/extending the default behavior of
 * DefaultMigratorAppDataProvider class for determining the source version and the destination
 * directory.
 */
public abstract class BaseCCAppDataProvider extends DefaultMigratorAppDataProvider {
  private static final String CMD_EXTRACT_SOURCE_VERSION_EXCEPTION = "SPMMICE0000";

  private ResourceBundle bundle =
      ResourceBundle.getBundle("com.zallador.plm.migrator.messages", Locale.getDefault());

  /**
   * Gets the source version. When the default provider cannot determine it, the version is read
   * from the profile's bundles.info file.
   *
   * @return the source version, or {@code null} if it cannot be determined
   */
  @Override
  public String getVersion(String srcDir) {

    // The default provider is asked first; bundles.info is read only when it yields no version.
    String version = super.getVersion(srcDir);
    if (version == null) {
      // Path is
      // srcDir/profiles/<profile>/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info.
      File bundlesInfo = Paths.get(srcDir, Constants.PROFILES_DIR_NAME, getProfileName(),
          Constants.CONFIGURATION_DIR_NAME, Constants.SIMPLE_CONFIGURATOR,
          Constants.BUNDLES_INFO_FILE).toFile();

      // A missing file is recorded as a message rather than an error and leads to a null version.
      if (!bundlesInfo.exists()) {
        MigrationUtil.recordMessage(bundle, BaseCCAppDataProvider.CMD_EXTRACT_SOURCE_VERSION_EXCEPTION);
        return null;
      }

      version = extractSourceVersion(bundlesInfo);
    }
    return version;
  }


  /**
   * Gets the canonical path to the destination directory. If "null" is specified in the
   * super.getDestDir(), the method will return without normalizing.
   *
   * @return the canonical path to the destination directory
   */
  @Override
  public String getDestDir() {
    String destDir = super.getDestDir();
    if (null == destDir) {
      return destDir;
    }
    try {
      File f = new File(destDir);
      // Canonicalising resolves relative segments and "..", so the caller gets one absolute form
      // of the directory.
      return f.getCanonicalPath();
    } catch (IOException e) {
      // If canonicalisation fails, the unnormalised path is returned instead of failing the
      // migration.
      return destDir;
    }
  }

  /**
   * Extracts the source product version.
   *
   * @param file the source bundles.info file out of which to extract the version from
   * @return the version of the core bundle without its last segment, or {@code null}
   */
  public String extractSourceVersion(File file) {
    String coreBundlePrefix = getCoreBundlePrefix();

    try (InputStreamReader in =
        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      try (BufferedReader reader = new BufferedReader(in)) {
        // Only the first line starting with the core bundle prefix is used; later matches are
        // ignored.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          if (line.length() == 0) {
            continue;
          }
          if (!line.startsWith(coreBundlePrefix)) {
            continue;
          }

          // A bundles.info line is comma separated with the version in the second field; a
          // matching line lacking a comma makes nextToken throw NoSuchElementException.
          StringTokenizer st = new StringTokenizer(line, ",");
          st.nextToken();
          String coreVersion = st.nextToken();
          // The last dot segment is dropped, e.g. "10.5.0.0000-0123" becomes "10.5.0"; a version
          // without a dot makes substring throw.
          return coreVersion.substring(0, coreVersion.lastIndexOf('.'));
        }

      }

    } catch (IOException e) {
      // Read failures are recorded and fall through to a null result.
      MigrationUtil.recordError(BaseCCAppDataProvider.CMD_EXTRACT_SOURCE_VERSION_EXCEPTION,
          e.getLocalizedMessage(), e);
    }
    return null;
  }


  protected abstract String getCoreBundlePrefix();

  protected abstract String getProfileName();

}
