/*
 * Compares the available versions from the context's mapper with the local ones and sets the
 * shared need-update flags for JVM, OSGi, SUM and launcher. Later steps read those flags to decide
 * whether they run. If any flag was set, the file checksums are reset. In cmd mode without
 * -selfUpdate, the JVM and launcher flags are then cleared again. A missing mapper ends the step
 * early with the status from generateStatusOfMapperAbsence.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.util.Map;

public class NeedUpdates extends AbstractAction implements Constants {

    @Override
    public IStatus run() {
        // This records whether at least one of the four checks found an update, so the checksums
        // are reset once rather than four times.
        boolean isClearFileChecksumMap = false;
        // Without a mapper, no flag is touched and the step returns the mapper-absence status
        // instead of OK.
        if(context.getMapper() == null) {
            return createStatus(generateStatusOfMapperAbsence());
        }
        // Each block only ever sets its flag to true. A flag already set before this step is not
        // cleared here.
        if (context.getMapper().javaSelfUpdate()) {
            context.setNeedUpdateOfJVM(true);
            isClearFileChecksumMap = true;
            SUMLogger.logDebug("Update of java is needed - " + context.getMapper().getJavaVersion() + " is coming");
        }
        else {
            SUMLogger.logDebug("Update of java is NOT needed - the last version is already installed: " + context.getLocalJVMVersion());
        }

        if (context.getMapper().osgiSelfUpdate()) {
            context.setNeedUpdateOfOsgi(true);
            isClearFileChecksumMap = true;
            SUMLogger.logDebug("Update of osgi is needed - " + context.getMapper().getOsgiVersion() + " is coming");
        }
        else {
            SUMLogger.logDebug("Update of osgi is NOT needed - the last version is already installed: " + context.getLocalOsgiVersion());
        }

        if (context.getMapper().sumSelfUpdate()) {
            context.setNeedUpdateOfSUM(true);
            isClearFileChecksumMap = true;
            SUMLogger.logDebug("Update of SUM is needed - " + context.getMapper().getSumVersion() + " is coming");
        }
        else {
            SUMLogger.logDebug("Update of SUM is NOT needed - the last version is already installed: " + context.getLocalSUMVersion());
        }

        if (context.getMapper().launcherSelfUpdate()) {
            context.setNeedUpdateOfLauncher(true);
            isClearFileChecksumMap = true;
            SUMLogger.logDebug("Update of launcher is needed - " + context.getMapper().getLauncherVersion() + " is coming");
        }
        else {
            SUMLogger.logDebug("Update of launcher is NOT needed - the last version is already installed: " + context.getLocalLauncherVersion());
        }

        // The stored checksums are replaced with the result of Utils.getFileChecksums(null)
        // whenever any component needs updating.
        if (isClearFileChecksumMap) {
            // reset the file checksums
            context.setFileChecksums(Utils.getFileChecksums(null));
        }

        // This must run after all four flags are set, because it reads them and may clear two of
        // them. The checksum reset above has already happened by then, even if the JVM or launcher
        // flag ends up cleared.
        checkShouldUpdateOfJavaAndLauncherBeSkipped();

        return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
    }

    private void checkShouldUpdateOfJavaAndLauncherBeSkipped() {
        // In cmd mode without -selfUpdate, updates of Java and launcher are skipped and the user is told how to run them
        Map<String, String> sumArgs = context.getLauncherArgs().getSumArgs();
        // getMode() must not be null here, since equals is called on it.
        if(!sumArgs.containsKey("-selfUpdate") && context.getMode().equals("cmd")) {
            boolean isUpdateImpossible = context.isUpdateOfJVMNeeded() || context.isUpdateOfLauncherNeeded();

            // Inform user about the impossibility only if update of SUM or Osgi will be performed
            if (isUpdateImpossible && (context.isUpdateOfSUMNeeded() || context.isUpdateOfOsgiNeeded())) {
                if (context.isUpdateOfLauncherNeeded()) {
                    SUMLogger.logInfo("Skipping update of Launcher: " + context.getMapper().getLauncherVersion());
                }
                if (context.isUpdateOfJVMNeeded()) {
                    SUMLogger.logInfo("Skipping update of Java: " + context.getMapper().getJavaVersion());
                }
                SUMLogger.logInfo("To update skipped components:");
                SUMLogger.logInfo("Start Update manager in CMD mode with -selfUpdate true -installFromImage <image path>");
                SUMLogger.logInfo("The update will take few minutes. Please do not close the window!");
            }

            // These two flags are cleared whenever the cmd/no-selfUpdate condition holds, whether
            // or not anything was reported.
            context.setNeedUpdateOfLauncher(false);
            context.setNeedUpdateOfJVM(false);
        }
    }

    @Override
    public boolean toBeExecuted() {
        // && binds tighter than ||, so this is (server update and not up) or skipUpdate. Unlike
        // the bundle steps, skipUpdate alone is enough to skip.
        boolean skip =   "server_update".equals(context.getUpdateMethod())
                      && !context.isUp()
                      || context.skipUpdate();

        // A repo update is skipped when isUpdateFromRepoAvailable is false.
        boolean skipIfRepoUnavailable = "repo_update".equals(context.getUpdateMethod())
                                     && !context.isUpdateFromRepoAvailable();
        // Only "start" runs of an existing installation reach the version comparison.
        return    "existing_installation".equals(context.getTypeOfProcess())
               && "start".equals(context.getProcessArg())
               && !skip
               && !skipIfRepoUnavailable;
    }
}
