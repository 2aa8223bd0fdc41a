/*
 * Maps named steps to action objects and hands out a prepared action for a given StepContext. The
 * nested Step enum is the only content of IStep. Every constant builds one AbstractAction with new
 * when the enum class is first initialized, and that single instance is kept for the life of the
 * class. Calling init on a constant stores the context on the constant, passes it to the action's
 * own init, and returns that same action object. Because constants are singletons, the stored
 * context and the action are shared by every caller that uses the same constant.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.steps.impl.ActualizeUpdatesAfterJavaUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.ActualizeUpdatesAfterLauncherUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.AppendToImage;
import com.zallador.plm.sum.client.launcher.steps.impl.ApplyConfigModifications;
import com.zallador.plm.sum.client.launcher.steps.impl.CheckForValidPlatform;
import com.zallador.plm.sum.client.launcher.steps.impl.CheckSUMServer;
import com.zallador.plm.sum.client.launcher.steps.impl.ChooseUpdateMethod;
import com.zallador.plm.sum.client.launcher.steps.impl.CompareVersionsFromImage;
import com.zallador.plm.sum.client.launcher.steps.impl.CompareVersionsFromRepo;
import com.zallador.plm.sum.client.launcher.steps.impl.CompareVersionsFromSource;
import com.zallador.plm.sum.client.launcher.steps.impl.CompareVersionsWhenAppendToImage;
import com.zallador.plm.sum.client.launcher.steps.impl.ConnectToServerForImageCreation;
import com.zallador.plm.sum.client.launcher.steps.impl.ConnectToTheSUMServer;
import com.zallador.plm.sum.client.launcher.steps.impl.CopyNeededComponentsFromImage;
import com.zallador.plm.sum.client.launcher.steps.impl.CreateImage;
import com.zallador.plm.sum.client.launcher.steps.impl.CreateP2CommandForInstallation;
import com.zallador.plm.sum.client.launcher.steps.impl.CreateProxyCnf;
import com.zallador.plm.sum.client.launcher.steps.impl.CreateSUMProperties;
import com.zallador.plm.sum.client.launcher.steps.impl.CreateSourceDir;
import com.zallador.plm.sum.client.launcher.steps.impl.CreateTempDirByInstallation;
import com.zallador.plm.sum.client.launcher.steps.impl.CreateTmpDirByImageUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.CreateTmpDirForApplication;
import com.zallador.plm.sum.client.launcher.steps.impl.CreateUpdatePropertiesFile;
import com.zallador.plm.sum.client.launcher.steps.impl.DeleteApplicationTmp;
import com.zallador.plm.sum.client.launcher.steps.impl.DeleteCopyJVM;
import com.zallador.plm.sum.client.launcher.steps.impl.DeleteLockFile;
import com.zallador.plm.sum.client.launcher.steps.impl.DeleteOldTemps;
import com.zallador.plm.sum.client.launcher.steps.impl.DeleteTempJVM;
import com.zallador.plm.sum.client.launcher.steps.impl.DeleteTempsSeparately;
import com.zallador.plm.sum.client.launcher.steps.impl.DeleteTmpAfterImageCreation;
import com.zallador.plm.sum.client.launcher.steps.impl.DeleteTmpAfterUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.DeleteTmpWithAllComponents;
import com.zallador.plm.sum.client.launcher.steps.impl.DeleteUselessScriptsByInstall;
import com.zallador.plm.sum.client.launcher.steps.impl.DownloadElementsForImageCreation;
import com.zallador.plm.sum.client.launcher.steps.impl.DownloadElementsFromRepoForImageCreation;
import com.zallador.plm.sum.client.launcher.steps.impl.DownloadSUMComponentsByUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.DownloadSUMComponentsFromRepo;
import com.zallador.plm.sum.client.launcher.steps.impl.DownloadSUMComponentsFromRepoByUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.DownloadSUMComponentsFromServer;
import com.zallador.plm.sum.client.launcher.steps.impl.EndOfSUMUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.ExitAfterGUIUpdateCheck;
import com.zallador.plm.sum.client.launcher.steps.impl.ExitWithNoUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.FindLocalVersions;
import com.zallador.plm.sum.client.launcher.steps.impl.GetComponentsFromSourceWhenCreateImage;
import com.zallador.plm.sum.client.launcher.steps.impl.GetSumComponentsFromSourceDirByInstall;
import com.zallador.plm.sum.client.launcher.steps.impl.GetSumComponentsFromSourceDirByUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.GetVersionsFromImageByInstall;
import com.zallador.plm.sum.client.launcher.steps.impl.GetVersionsFromImageByUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.GetVersionsFromImageWhenCreateImage;
import com.zallador.plm.sum.client.launcher.steps.impl.GetVersionsFromRepoByInstall;
import com.zallador.plm.sum.client.launcher.steps.impl.GetVersionsFromRepoByUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.GetVersionsFromRepoWhenCreateImage;
import com.zallador.plm.sum.client.launcher.steps.impl.GetVersionsFromSourceByInstall;
import com.zallador.plm.sum.client.launcher.steps.impl.GetVersionsFromSourceByUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.GetVersionsFromSourceDirWhenImageCreate;
import com.zallador.plm.sum.client.launcher.steps.impl.InstallBundles;
import com.zallador.plm.sum.client.launcher.steps.impl.InstallUpdateBundles;
import com.zallador.plm.sum.client.launcher.steps.impl.LoadLauncherCnf;
import com.zallador.plm.sum.client.launcher.steps.impl.ModifyConfigIni;
import com.zallador.plm.sum.client.launcher.steps.impl.ModifyUpdateConfigIni;
import com.zallador.plm.sum.client.launcher.steps.impl.NeedUpdates;
import com.zallador.plm.sum.client.launcher.steps.impl.PrepareForSUMUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.SendVersions;
import com.zallador.plm.sum.client.launcher.steps.impl.SetCommandForStart;
import com.zallador.plm.sum.client.launcher.steps.impl.SetMapperInContext;
import com.zallador.plm.sum.client.launcher.steps.impl.SetPermissionsByInstall;
import com.zallador.plm.sum.client.launcher.steps.impl.SetPermissionsByUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.SetProcess;
import com.zallador.plm.sum.client.launcher.steps.impl.SetProxyConfFromFile;
import com.zallador.plm.sum.client.launcher.steps.impl.SetProxyFromSystemConf;
import com.zallador.plm.sum.client.launcher.steps.impl.StartJavaUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.StartOsgiUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.StartSUMApplication;
import com.zallador.plm.sum.client.launcher.steps.impl.StartSUMUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.StartSecondJVM;
import com.zallador.plm.sum.client.launcher.steps.impl.StartSecondLauncher;
import com.zallador.plm.sum.client.launcher.steps.impl.StartTmpJava;
import com.zallador.plm.sum.client.launcher.steps.impl.StartUpdateOfLauncher;
import com.zallador.plm.sum.client.launcher.steps.impl.SwitchToOtherLauncher;
import com.zallador.plm.sum.client.launcher.steps.impl.UnzipSUMComponents;
import com.zallador.plm.sum.client.launcher.steps.impl.UnzipSUMComponentsFromImage;
import com.zallador.plm.sum.client.launcher.steps.impl.UnzipSUMComponentsFromImageByUpdate;
import com.zallador.plm.sum.client.launcher.steps.impl.UpdateVersions;
import com.zallador.plm.sum.client.launcher.steps.impl.VerifyImagePlatform;
import com.zallador.plm.sum.client.launcher.steps.impl.WriteVersions;

/**
 * IStep declares no methods or constants of its own; it only encloses Step, which as a member of
 * an interface is implicitly public and static and is referenced as IStep.Step.
 */
public interface IStep {
  /**
   * The fields below live on singleton constants, so two callers that use one constant with
   * different contexts overwrite each other's stored context and reinitialize the very same action
   * object rather than getting separate ones.
   */
  enum Step {
    /**
     * Constants are created in declaration order when Step is first initialized, so all 86 action
     * constructors from here to the end of the list run at that moment, not when a step is later
     * used. If any constructor throws an unchecked exception, Step fails to initialize with an
     * ExceptionInInitializerError and no constant can be used. Declaration order also fixes
     * ordinal() and the order returned by values().
     */
    CHECK_FOR_VALID_PLATFORM(new CheckForValidPlatform()),
    LOAD_LAUNCHER_CNF(new LoadLauncherCnf()),
    GET_BOOTSTRAPPER_VERSION(new GetBootstrapperVersion()),
    DELETE_TEMPS_SEPARATELY(new DeleteTempsSeparately()),
    SET_PROXY_FROM_SYSTEM_CONF(new SetProxyFromSystemConf()),
    SET_PROXY_CONF_FROM_FILE(new SetProxyConfFromFile()),
    CHECK_SUM_SERVER(new CheckSUMServer()),
    EXIT_WITH_NO_UPDATE(new ExitWithNoUpdate()),
    CONNECT_TO_THE_SUM_SERVER(new ConnectToTheSUMServer()),
    GET_VERSIONS_FROM_REPO_BY_INSTALL(new GetVersionsFromRepoByInstall()),
    CREATE_TEMP_DIR_BY_INSTALLATION(new CreateTempDirByInstallation()),
    DOWNLOAD_SUM_COMPONENTS_FROM_SERVER(new DownloadSUMComponentsFromServer()),
    DOWNLOAD_SUM_COMPONENTS_FROM_REPO(new DownloadSUMComponentsFromRepo()),
    GET_VERSIONS_FROM_IMAGE_BY_INSTALL(new GetVersionsFromImageByInstall()),
    GET_VERSIONS_FROM_SOURCE_BY_INSTALL(new GetVersionsFromSourceByInstall()),
    VERIFY_IMAGE_PLATFORM(new VerifyImagePlatform()),
    UNZIP_SUM_COMPONENTS_FROM_IMAGE(new UnzipSUMComponentsFromImage()),
    UNZIP_SUM_COMPONENTS(new UnzipSUMComponents()),
    GET_SUM_COMPONENTS_FROM_SOURCE_DIR_BY_INSTALL(new GetSumComponentsFromSourceDirByInstall()),
    SET_PERMISSIONS_BY_INSTALL(new SetPermissionsByInstall()),
    DELETE_USELESS_SCRIPTS_BY_INSTALL(new DeleteUselessScriptsByInstall()),
    CREATE_SUM_PROPERTIES(new CreateSUMProperties()),
    CREATE_PROXY_CNF(new CreateProxyCnf()),
    WRITE_VERSIONS(new WriteVersions()),
    DELETE_TMP_WITH_ALL_COMPONENTS(new DeleteTmpWithAllComponents()),
    SET_PROCESS(new SetProcess()),
    CREATE_P2_COMMAND_FOR_INSTALLATION(new CreateP2CommandForInstallation()),
    INSTALL_BUNDLES(new InstallBundles()),
    MODIFY_CONFIG_INI(new ModifyConfigIni()),
    CHOOSE_UPDATE_METHOD(new ChooseUpdateMethod()),
    FIND_LOCAL_VERSIONS(new FindLocalVersions()),
    CREATE_TMP_DIR_BY_IMAGE_UPDATE(new CreateTmpDirByImageUpdate()),
    GET_VERSIONS_FROM_IMAGE_BY_UPDATE(new GetVersionsFromImageByUpdate()),
    GET_VERSIONS_FROM_SOURCE_BY_UPDATE(new GetVersionsFromSourceByUpdate()),
    GET_VERSIONS_FROM_REPO_BY_UPDATE(new GetVersionsFromRepoByUpdate()),
    SEND_VERSIONS(new SendVersions()),
    COMPARE_VERSIONS_FROM_IMAGE(new CompareVersionsFromImage()),
    COMPARE_VERSIONS_FROM_SOURCE(new CompareVersionsFromSource()),
    COMPARE_VERSIONS_FROM_REPO(new CompareVersionsFromRepo()),
    NEED_UPDATES(new NeedUpdates()),
    EXIT_AFTER_GUI_UPDATE_CHECK(new ExitAfterGUIUpdateCheck()),
    DOWNLOAD_SUM_COMPONENTS_BY_UPDATE(new DownloadSUMComponentsByUpdate()),
    DOWNLOAD_SUM_COMPONENTS_FROM_REPO_BY_UPDATE(new DownloadSUMComponentsFromRepoByUpdate()),
    UNZIP_SUM_COMPONENTS_FROM_IMAGE_BY_UPDATE(new UnzipSUMComponentsFromImageByUpdate()),
    COPY_NEEDED_COMPONENTS_FROM_IMAGE(new CopyNeededComponentsFromImage()),
    GET_SUM_COMPONENTS_FROM_SOURCE_DIR_BY_UPDATE(new GetSumComponentsFromSourceDirByUpdate()),
    SET_PERMISSIONS_BY_UPDATE(new SetPermissionsByUpdate()),
    CREATE_UPDATE_PROPERTIES_FILE(new CreateUpdatePropertiesFile()),
    START_JAVA_UPDATE(new StartJavaUpdate()),
    START_SECOND_JVM(new StartSecondJVM()),
    DELETE_COPY_JVM(new DeleteCopyJVM()),
    START_TMP_JAVA(new StartTmpJava()),
    DELETE_TEMP_JVM(new DeleteTempJVM()),
    ACTUALIZE_UPDATES_AFTER_JAVA_UPDATE(new ActualizeUpdatesAfterJavaUpdate()),
    APPLY_CONFIG_MODIFICATIONS(new ApplyConfigModifications()),
    START_OSGI_UPDATE(new StartOsgiUpdate()),
    START_SUM_UPDATE(new StartSUMUpdate()),
    PREPARE_FOR_SUM_UPDATE(new PrepareForSUMUpdate()),
    INSTALL_UPDATE_BUNDLES(new InstallUpdateBundles()),
    MODIFY_UPDATE_CONFIG_INI(new ModifyUpdateConfigIni()),
    END_OF_SUM_UPDATE(new EndOfSUMUpdate()),
    START_UPDATE_OF_LAUNCHER(new StartUpdateOfLauncher()),
    START_SECOND_LAUNCHER(new StartSecondLauncher()),
    ACTUALIZE_UPDATES_AFTER_LAUNCHER_UPDATE(new ActualizeUpdatesAfterLauncherUpdate()),
    UPDATE_VERSIONS(new UpdateVersions()),
    DELETE_TMP_AFTER_UPDATE(new DeleteTmpAfterUpdate()),
    CONNECT_TO_SERVER_FOR_IMAGE_CREATION(new ConnectToServerForImageCreation()),
    GET_VERSIONS_FROM_IMAGE_WHEN_CREATE_IMAGE(new GetVersionsFromImageWhenCreateImage()),
    GET_VERSIONS_FROM_REPO_WHEN_CREATE_IMAGE(new GetVersionsFromRepoWhenCreateImage()),
    GET_VERSIONS_FROM_SOURCE_DIR_WHEN_CREATE_IMAGE(new GetVersionsFromSourceDirWhenImageCreate()),
    COMPARE_VERSIONS_WHEN_APPEND_TO_IMAGE(new CompareVersionsWhenAppendToImage()),
    DOWNLOAD_ELEMENTS_FOR_IMAGE_CREATION(new DownloadElementsForImageCreation()),
    DOWNLOAD_ELEMENTS_FROM_REPO_FOR_IMAGE_CREATION(new DownloadElementsFromRepoForImageCreation()),
    GET_COMPONENTS_FROM_SOURCE_DIR_WHEN_CREATE_IMAGE(new GetComponentsFromSourceWhenCreateImage()),
    CREATE_IMAGE(new CreateImage()),
    APPEND_TO_IMAGE(new AppendToImage()),
    CREATE_SOURCE_DIR(new CreateSourceDir()),
    DELETE_TMP_AFTER_IMAGE_CREATION(new DeleteTmpAfterImageCreation()),
    CREATE_TMP_DIR_FOR_APPLICATION(new CreateTmpDirForApplication()),
    SET_COMMAND_FOR_START(new SetCommandForStart()),
    START_SUM_APPLICATION(new StartSUMApplication()),
    SWITCH_TO_OTHER_LAUNCHER(new SwitchToOtherLauncher()),
    DELETE_OLD_TEMPS(new DeleteOldTemps()),
    DELETE_APPLICATION_TMP(new DeleteApplicationTmp()),
    DELETE_LOCK_FILE(new DeleteLockFile()),
    /**
     * The semicolon ends the constant list. Inserting a constant in the middle shifts the ordinal
     * of every later constant, which matters to any code that relies on ordinal() or on the order
     * of values().
     */
    SET_MAPPER_IN_CONTEXT(new SetMapperInContext());

    /**
     * Holds the one action instance for this constant, assigned only in the constructor as shown.
     * It is not final and has package access, so code in this package can read it without going
     * through init, in which case it sees the action in whatever state the last init left it.
     */
    AbstractAction action;
    /**
     * Last context passed to init on this constant. It is null until init is first called and is
     * replaced on every later call, so it reflects only the most recent caller, not a per-run
     * value.
     */
    StepContext context;

    /**
     * Receives the action created in the constant's own argument list. Enum constructors are
     * private in any case, so only the constant list above can create Step values, and each value
     * gets exactly the object written next to its name.
     */
    private Step(AbstractAction step) {
      action = step;
    }

    /**
     * Prepares and returns this constant's action for a run. The context is stored first and then
     * passed to the action's init. The returned reference is the object already held in action, so
     * two calls on one constant return the identical instance, each time reinitialized with the
     * newer context. Any exception from the action's init reaches the caller unchanged, which is
     * why the method declares Exception.
     */
    public AbstractAction init(StepContext context) throws Exception {
      // Assigned before the action is initialized, so if action.init throws, this constant still
      // holds the new context even though the action's init did not complete.
      this.context = context;
      // The action receives the same context object that was just stored. Afterwards the constant
      // and its action refer to one StepContext, and changes made through either are visible
      // through the other.
      action.init(context);
      // Returns the field rather than constructing a new object. For example, every init call on
      // CREATE_IMAGE hands back the one CreateImage built at class initialization, initialized
      // again with the context from that call.
      return action;
    }
  }

}
