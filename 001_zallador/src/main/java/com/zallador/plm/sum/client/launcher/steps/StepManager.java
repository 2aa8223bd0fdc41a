/*
 * Runs the launcher by handing one shared StepContext to a long, fixed sequence of Step constants,
 * calling init(context) and then begin() on each. The sequence is grouped as fresh installation,
 * update, image creation, application start and final cleanup, and all groups are walked on every
 * run. Before any step runs, the component versions recorded in a properties file under the SUM
 * home directory are written to the debug log. Nothing in executeSteps catches exceptions, so the
 * first step that throws ends the whole sequence and the exception reaches the caller.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.IStep.Step;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Implements Constants so that CONFIG_PROPERTIES_FILE can be used here without qualification.
 */
public class StepManager implements Constants {

  /**
   * Set once by the constructor and passed unchanged to every step, so it is the one object all
   * steps in executeSteps share.
   */
  private StepContext context;

  public StepManager(StepContext context) {
    super();
    this.context = context;
  }

  /**
   * Runs all steps in a fixed order; each step decides on its own whether it is executed.
   */
  public void executeSteps() throws Exception {
    SUMLogger.enter(StepManager.class.getSimpleName(), "executeSteps()");
    // Called before the first step, so the logged versions are the ones on disk before this run
    // changes anything.
    logRunningVerisons();
    // fresh installation

    Step.CHECK_FOR_VALID_PLATFORM.init(context).begin();

    Step.LOAD_LAUNCHER_CNF.init(context).begin();

    Step.GET_BOOTSTRAPPER_VERSION.init(context).begin();

    Step.DELETE_TEMPS_SEPARATELY.init(context).begin();

    Step.SET_PROXY_FROM_SYSTEM_CONF.init(context).begin();
    Step.SET_PROXY_CONF_FROM_FILE.init(context).begin();

    Step.CHECK_SUM_SERVER.init(context).begin();

    Step.EXIT_WITH_NO_UPDATE.init(context).begin();

    Step.CONNECT_TO_THE_SUM_SERVER.init(context).begin();
    Step.GET_VERSIONS_FROM_REPO_BY_INSTALL.init(context).begin();

    Step.CREATE_TEMP_DIR_BY_INSTALLATION.init(context).begin();
    Step.DOWNLOAD_SUM_COMPONENTS_FROM_SERVER.init(context).begin();
    Step.DOWNLOAD_SUM_COMPONENTS_FROM_REPO.init(context).begin();

    Step.GET_VERSIONS_FROM_IMAGE_BY_INSTALL.init(context).begin();
    Step.GET_VERSIONS_FROM_SOURCE_BY_INSTALL.init(context).begin();
    Step.VERIFY_IMAGE_PLATFORM.init(context).begin();

    Step.UNZIP_SUM_COMPONENTS_FROM_IMAGE.init(context).begin();
    Step.SET_MAPPER_IN_CONTEXT.init(context).begin();
    Step.GET_SUM_COMPONENTS_FROM_SOURCE_DIR_BY_INSTALL.init(context).begin();

    Step.SET_PERMISSIONS_BY_INSTALL.init(context).begin();
    Step.UNZIP_SUM_COMPONENTS.init(context).begin();
    Step.DELETE_USELESS_SCRIPTS_BY_INSTALL.init(context).begin();
    Step.CREATE_SUM_PROPERTIES.init(context).begin();

    Step.CREATE_PROXY_CNF.init(context).begin();
    Step.WRITE_VERSIONS.init(context).begin();
    Step.DELETE_TMP_WITH_ALL_COMPONENTS.init(context).begin();

    Step.SET_PROCESS.init(context).begin();
    Step.CREATE_P2_COMMAND_FOR_INSTALLATION.init(context).begin();

    Step.INSTALL_BUNDLES.init(context).begin();
    Step.MODIFY_CONFIG_INI.init(context).begin();

    // update scenarios start here
    Step.CHOOSE_UPDATE_METHOD.init(context).begin();

    Step.FIND_LOCAL_VERSIONS.init(context).begin();

    Step.CREATE_TMP_DIR_BY_IMAGE_UPDATE.init(context).begin();
    Step.GET_VERSIONS_FROM_IMAGE_BY_UPDATE.init(context).begin();
    Step.GET_VERSIONS_FROM_SOURCE_BY_UPDATE.init(context).begin();
    Step.GET_VERSIONS_FROM_REPO_BY_UPDATE.init(context).begin();
    
    Step.SEND_VERSIONS.init(context).begin();

    Step.COMPARE_VERSIONS_FROM_IMAGE.init(context).begin();
    Step.COMPARE_VERSIONS_FROM_SOURCE.init(context).begin();
    Step.COMPARE_VERSIONS_FROM_REPO.init(context).begin();
    
    Step.NEED_UPDATES.init(context).begin();

    Step.EXIT_AFTER_GUI_UPDATE_CHECK.init(context).begin();

    Step.DOWNLOAD_SUM_COMPONENTS_BY_UPDATE.init(context).begin();
    Step.DOWNLOAD_SUM_COMPONENTS_FROM_REPO_BY_UPDATE.init(context).begin();
    Step.UNZIP_SUM_COMPONENTS_FROM_IMAGE_BY_UPDATE.init(context).begin();
    Step.COPY_NEEDED_COMPONENTS_FROM_IMAGE.init(context).begin();
    Step.GET_SUM_COMPONENTS_FROM_SOURCE_DIR_BY_UPDATE.init(context).begin();

    Step.SET_PERMISSIONS_BY_UPDATE.init(context).begin();
    Step.CREATE_UPDATE_PROPERTIES_FILE.init(context).begin();


    // The launcher and Java update groups are only reached after the comparison and download steps
    // above them, so they run on whatever those steps left in the context.
    Step.START_UPDATE_OF_LAUNCHER.init(context).begin();
    Step.START_SECOND_LAUNCHER.init(context).begin();

    Step.ACTUALIZE_UPDATES_AFTER_LAUNCHER_UPDATE.init(context).begin();


    Step.START_JAVA_UPDATE.init(context).begin();
    Step.START_SECOND_JVM.init(context).begin();
    Step.DELETE_COPY_JVM.init(context).begin();
    Step.START_TMP_JAVA.init(context).begin();
    Step.DELETE_TEMP_JVM.init(context).begin();

    Step.ACTUALIZE_UPDATES_AFTER_JAVA_UPDATE.init(context).begin();

    Step.APPLY_CONFIG_MODIFICATIONS.init(context).begin();

    Step.START_OSGI_UPDATE.init(context).begin();
    Step.START_SUM_UPDATE.init(context).begin();
    Step.PREPARE_FOR_SUM_UPDATE.init(context).begin();

    Step.INSTALL_UPDATE_BUNDLES.init(context).begin();
    Step.MODIFY_UPDATE_CONFIG_INI.init(context).begin();

    Step.END_OF_SUM_UPDATE.init(context).begin();

    Step.UPDATE_VERSIONS.init(context).begin();
    Step.DELETE_TMP_AFTER_UPDATE.init(context).begin();

    // create image operation starts here
    Step.CONNECT_TO_SERVER_FOR_IMAGE_CREATION.init(context).begin();
    Step.GET_VERSIONS_FROM_IMAGE_WHEN_CREATE_IMAGE.init(context).begin();
    Step.GET_VERSIONS_FROM_REPO_WHEN_CREATE_IMAGE.init(context).begin();
    Step.GET_VERSIONS_FROM_SOURCE_DIR_WHEN_CREATE_IMAGE.init(context).begin();
    Step.COMPARE_VERSIONS_WHEN_APPEND_TO_IMAGE.init(context).begin();

    Step.DOWNLOAD_ELEMENTS_FOR_IMAGE_CREATION.init(context).begin();
    Step.DOWNLOAD_ELEMENTS_FROM_REPO_FOR_IMAGE_CREATION.init(context).begin();
    Step.GET_COMPONENTS_FROM_SOURCE_DIR_WHEN_CREATE_IMAGE.init(context).begin();
    Step.CREATE_IMAGE.init(context).begin();

    Step.APPEND_TO_IMAGE.init(context).begin();
    Step.CREATE_SOURCE_DIR.init(context).begin();
    Step.DELETE_TMP_AFTER_IMAGE_CREATION.init(context).begin();

    // application start
    Step.CREATE_TMP_DIR_FOR_APPLICATION.init(context).begin();
    Step.SET_COMMAND_FOR_START.init(context).begin();
    Step.START_SUM_APPLICATION.init(context).begin();
    Step.SWITCH_TO_OTHER_LAUNCHER.init(context).begin();

    // the last steps
    Step.DELETE_OLD_TEMPS.init(context).begin();
    Step.DELETE_APPLICATION_TMP.init(context).begin();
    // Reached only if no earlier step threw, because an exception from any step leaves
    // executeSteps before this point.
    Step.DELETE_LOCK_FILE.init(context).begin();
    // The matching leave for the enter logged at the top; like the lock-file step, it is skipped
    // when a step throws.
    SUMLogger.leave(StepManager.class.getSimpleName(), "executeSteps()");
    SUMLogger.logInfo("Exit from Launcher");
  }

  public static void logRunningVerisons() {
    // The file path is built by plain string concatenation, so the SUM home value must end with a
    // separator or CONFIG_PROPERTIES_FILE must start with one; for example "/opt/sum/" joined to
    // "config.properties" gives "/opt/sum/config.properties".
    String confPath = StepContext.getSumHome();
    Properties currentVersions = new Properties();
    String filePath = confPath + CONFIG_PROPERTIES_FILE;
    SUMLogger.logDebug("================= CURRENT COMPONENT VERSIONS - START ======================");
    // try-with-resources closes the stream on every exit path, including when load fails partway
    // through.
    try (InputStream input = new FileInputStream(filePath)) {
      currentVersions.load(input);
      // Properties is backed by a Hashtable, so the order of keySet, and with it the order of the
      // logged lines, is unspecified.
      for (Object component : currentVersions.keySet()) {
        // The cast is safe because Properties.load stores only String keys; the upper-casing is
        // used only in the message, and the lookup uses the original key, so a key "launcher" is
        // logged as <LAUNCHER> with its own value.
        SUMLogger.logDebug("Current Component <" + component.toString().toUpperCase() + "> has version <" + currentVersions.getProperty((String) component) + ">");
      }
    } catch (IOException e) {
      // Every IOException is logged with this message, whether the file is missing, unreadable or
      // malformed, and the method returns normally instead of rethrowing.
      SUMLogger.logDebug(String.format("There is no existing config.properties file %s", filePath));
    } finally {
      // Placed in finally so the END marker and the blank separator line are written whether the
      // file was read or not.
      SUMLogger.logDebug("================= CURRENT COMPONENT VERSIONS - END ==================");
      SUMLogger.logDebug("");
    }
  }
}
