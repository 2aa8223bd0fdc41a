/*
 * Runs the SPM product's install or uninstall as an ordered list of steps, after files are copied:
 * initSteps builds the list, and each public step method does one action and reports success as a
 * boolean. On failure most steps record the cause with setFailReason on the step they are given.
 * The step methods share the profile and its loaded configuration, held in inherited fields, so
 * INIT_PROFILE is added first in both modes and the rest dereference profile. Service mode comes
 * from the global variable SPM.INSTALL_AS_SERVICE, which SPMSetupPanel.endPanel sets from the
 * user's choice.
 */
package com.zallador.plm.spm.install;

import com.zallador.install.osgi.profiles.OSGiException;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;
import com.zallador.install.osgi.profiles.UnsupportedPlatformException;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

/**
 * Registers this class as a progress-group panel in the post-file-copy stage. It installs after
 * the OSGi and WIS install panels and uninstalls before them.
 */
@CustomPanel(
         name = "SPMInstallPanel",
         type = PanelTypes.PROGRESSGROUP_PANEL,
         stage = Stages.POSTFILECOPY_STAGE,
         rankBias = "80",
         installAfter = "com.zallador.osgi.install.OSGiInstallPanel,com.zallador.wis.install.WISInstallPanel",
         uninstallBefore = "com.zallador.osgi.install.OSGiInstallPanel,com.zallador.wis.install.WISInstallPanel",
         resourceBundle = "com.zallador.plm.spm.install.SPMInstallMessages"
)
public class SPMInstallPanel extends SPMInstallActions {

    /**
     * Resolves to "SPMInstallPanel" and is what getPanelID returns.
     */
    private static final String ID = SPMInstallPanel.class.getSimpleName();
    protected  static String STATUS_LABEL_ID = "SPM.Status.L";

    // Returns the number of registered steps, or 0 if any step could not be added.
    @Override
    protected int initSteps(boolean install, Object caller) {
        // Each add is folded in with a non-short-circuit &=, so every later add still runs after
        // one fails. For example, a full install registers 7 steps and returns 7.
        boolean canContinue = true;
        // Each call replaces the step list with a fresh one for this caller and mode.
        steps = new ISPMInstallSteps.Steps(caller, install);
        canContinue &= steps.add(ISPMInstallSteps.STEP.INIT_PROFILE);
        if (install) {
            canContinue &= steps.add(ISPMInstallSteps.STEP.CREATE_PROFILE);
            canContinue &= steps.add(ISPMInstallSteps.STEP.STORE_CONFIG);
            canContinue &= steps.add(ISPMInstallSteps.STEP.CONFIGURE_CUSTOM_JAVA_SETTINGS);
            canContinue &= steps.add(ISPMInstallSteps.STEP.INSTALL_SERVICE);
            canContinue &= steps.add(ISPMInstallSteps.STEP.CREATE_SUDO_RC_SCRIPT);
            canContinue &= steps.add(ISPMInstallSteps.STEP.REGISTER_START_STOP);
        } else {
            // The uninstall list has INIT_PROFILE, STOP_PRODUCT, LOAD_CONFIG, optionally
            // GET_INSTALLED_FEATURES, UNINSTALL_SERVICE and DELETE_PROFILE. That is 6 steps, or 5
            // on a full uninstall.
            canContinue &= steps.add(ISPMInstallSteps.STEP.STOP_PRODUCT);
            canContinue &= steps.add(ISPMInstallSteps.STEP.LOAD_CONFIG);
            if(!installerAccess.isFullUninstall()) {
                canContinue &= steps.add(ISPMInstallSteps.STEP.GET_INSTALLED_FEATURES);
            }
            canContinue &= steps.add(ISPMInstallSteps.STEP.UNINSTALL_SERVICE);
            canContinue &= steps.add(ISPMInstallSteps.STEP.DELETE_PROFILE);
        }
        if (canContinue) {
            return steps.size();
        }
        return 0;
    }

    @Override
    public String getPanelID() {
        return ID;
    }

    @Override
    protected String getProductProp() {
        return "SPM";
    }

    @Override
    protected String getStatusLineID() {
        return STATUS_LABEL_ID;
    }

    /**
     * Builds the "SPM" profile through the factory and stores it in the shared profile field that
     * every later step reads. If a ToolException occurs, profile is left as it was and the step
     * fails.
     */
    public boolean initProfile(ISPMInstallSteps.STEP step) {
        printInfo("Initializing profile data...");
        try {
            profile = OSGiProfilesFactory.newProfileInstance(installerAccess, "SPM");
        } catch (ToolException e) {
            step.setFailReason(e);
            return false;
        }
        printInfo("Pofile instance initialized '" + profile.getName() + "' successfully.");
        return true;
    }

    public boolean createProfile(ISPMInstallSteps.STEP step) {
        // The display name is looked up under the key getProductProp() + ".displayName", which
        // here is "SPM.displayName".
        printInfo("Creating instance of profile " + profile.getName() + " for product " + msg(getProductProp() + ".displayName") + "...");
        try {
            createProfile();
        } catch (ToolException e) {
            step.setFailReason(e);
            return false;
        }
        printInfo("Instance created sucessfully.");
        return true;
    }

    public boolean deleteProfile(ISPMInstallSteps.STEP step) {
        printInfo("Deleting profile " +  profile.getName() + "...");
        try {
            deleteProfile();
        } catch (ToolException e) {
            step.setFailReason(e);
            return false;
        }
        printInfo("Profile deleted sucessfully.");
        return true;
    }

    public boolean loadConfig(ISPMInstallSteps.STEP step) {
        printInfo("Loading configuration of profile " +  profile.getName() + "...");
        try {
            // A null configuration fails the step after an error is printed, but no fail reason is
            // set. On success the old service name and display name are kept in inherited fields
            // for later steps.
            profileProperties = profile.loadConfiguration();
            if (profileProperties == null) {
                printError("Failed loading configuration for profile " +  profile.getName() + ".");
                return false;
            }
            oldServiceName = profileProperties.getServiceName();
            oldServiceDisplayName = profileProperties.getServiceDisplayName();
        } catch (OSGiException e) {
            step.setFailReason(e);
            return false;
        }
        printInfo("Configuration loaded sucessfully.");
        return true;
    }

    public boolean storeConfig(ISPMInstallSteps.STEP step) {
        printInfo("Storing configuration of profile " +  profile.getName() + "...");
        try {
            profile.storeConfiguration();
        } catch (OSGiException e) {
            step.setFailReason(e);
            return false;
        }
        printInfo("Configuration stored sucessfully.");
        return true;
    }


    public boolean configure(ISPMInstallSteps.STEP step) {
        printInfo("Configuring profile " +  profile.getName() + "...");
        // Always reports success and passes the step's install flag to configureProfile.
        configureProfile(step.isInstall());
        printInfo("Configuration done.");
        return true;
    }

    public boolean configureCustomJavaSettings(ISPMInstallSteps.STEP step) {
        printInfo("Configuring custom Java memory settings of profile " + profile.getName() + "...");
        configureCustomJavaSettings();
        printInfo("Configuration of custom Java memory settings is done.");
        return true;
    }

    public boolean copyAdditionalFiles(ISPMInstallSteps.STEP step) {
        // Copies the SPM data first and then substitutes the JAAS config. A ToolException from
        // either stops the step, and if the copy fails the substitution is not attempted.
        printInfo("Coping additional files...");
        try {
            printInfo("Copy files from SPM_deploy");
            copySPMAdditionalData();

            printInfo(">> substituteJaasConfig()");
            substituteJaasConfig();
        } catch (ToolException e) {
            step.setFailReason(e);
            return false;
        }

        printInfo("Additional files copied successfully....");

        return true;
    }

    public boolean getInstalledFeatures(ISPMInstallSteps.STEP step) {
        printInfo("Getting installed features for profile " +  profile.getName() + "...");
        try {
            // The feature lookup only runs when uninstalling; on install this step only logs and
            // succeeds.
            if (!step.isInstall()) {
                getInstalledFeatures();
            }
        } catch (ToolException e) {
            DebugLog.printStackTrace(e);
            step.setFailReason(e);
            return false;
        }

        printInfo("Configuration of bundles is done.");
        return true;
    }

    public boolean installService(ISPMInstallSteps.STEP step) {
        // Boolean.parseBoolean gives false for null or for any text other than "true" in any case,
        // so an unset variable means application mode. The variable must hold a String or null for
        // the cast to work.
        boolean isServiceMode = Boolean.parseBoolean((String)getGlobalVar("SPM.INSTALL_AS_SERVICE"));
        // Wrapper use is turned on for the profile even when service mode is off.
        serviceWrapper.setUseWrapper(profile, true);
        if (isServiceMode) {
            printInfo("Installing service...");
        if (DistManUtils.isAnyWindows()) {
                try {
                    // If registration returns false, the message is both logged as an error and
                    // wrapped in an OSGiException as the fail reason.
                    if (!serviceWrapper.registerWindowsService(profile)) {
                        registerError("Failed to create service for profile: " + profile.getName());
                        step.setFailReason(new OSGiException("Failed to create service for profile: " + profile.getName()));
                        return false;
                    }
                } catch (UnsupportedPlatformException e) {
                    printInfo ("Skip install step. Cannot install service on UNIX.");
                }
                printInfo("Service installation is successful.");
            } else {
            printInfo ("Skip install step. Cannot install service on UNIX.");
            }
        }
        return true;
    }

    public boolean uninstallService(ISPMInstallSteps.STEP step) {
        printInfo("Uninstalling service...");
        if (DistManUtils.isAnyWindows()) {
            try {
                // A false result fails the step without setting a fail reason.
                if (!serviceWrapper.unregisterWindowsService(profile)) {
                    return false;
                }
            } catch (UnsupportedPlatformException e) {
                printInfo ("Skip uninstall step. Cannot install service on UNIX.");
            }
            printInfo("Service uninstallation is successful.");
        } else {
            printInfo ("Skip install step. Cannot install service on UNIX.");
        }
        return true;
    }

    public boolean stopProduct(ISPMInstallSteps.STEP step) {
        printInfo("Stopping profile " +  profile.getName() + " for product " + msg(getProductProp() + ".displayName") + "...");
        // The step's outcome is the result of profile.stop().
        if(!profile.stop()) {
            return false;
        }
        printInfo("Product stopped successfully.");
        return true;
    }

    public boolean createSudoRcScript(ISPMInstallSteps.STEP step) {
        boolean isServiceMode = Boolean.parseBoolean((String)getGlobalVar("SPM.INSTALL_AS_SERVICE"));
        // The RC script is created only on non-Windows systems in service mode; in every other
        // case the step is skipped and still succeeds.
        if(!DistManUtils.isAnyWindows() && isServiceMode) {
            printInfo("Creating RC script for the profile...");
            try {
                createSudoRcScript();
            } catch (OSGiException e) {
                step.setFailReason(e);
                return false;
            }
            printInfo("Creating of the RC script is successful.");
        } else {
            printInfo("Skip install step. RC script is only for UNIX and only in service mode.");
        }
        return true;
    }

    public boolean registerStartStop(ISPMInstallSteps.STEP step) {
        printInfo("Register start/stop scripts...");

        boolean isServiceMode = Boolean.parseBoolean((String)getGlobalVar("SPM.INSTALL_AS_SERVICE"));

        try {
            // Passes the parsed service-mode flag to the inherited registerStartStop.
            registerStartStop(isServiceMode);
        } catch (ToolException e) {
            step.setFailReason(e);
            return false;
        }

        printInfo("Scripts for start/stop registered successfully.");
        return true;
    }

}
