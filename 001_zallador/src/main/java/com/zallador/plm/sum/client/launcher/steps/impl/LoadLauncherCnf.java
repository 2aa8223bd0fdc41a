/*
 * Reads the connectionMode flag from launcher.cnf under the SUM home and, when that flag is not
 * true, sets skipUpdate in the shared context. Later steps check skipUpdate, so this step must run
 * before them to take effect. It always reports OK, whether the file is missing, loads or fails to
 * load, and it runs only for server-driven runs that are not intermediate update actions.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

/**
 * LoadLauncherCnf is used to load property connectionMode from the launcher.cnf file. 
 */
public class LoadLauncherCnf extends AbstractAction implements  Constants{
    
    /**
     * Loads connectionMode property from the launcher.cnf file.
     */
    @Override
    public IStatus run() {
        String launcherCnf = StepContext.getSumHome() + LAUNCHER_CNF;
        SUMLogger.logDebug("Loading launcher.cnf from: " + launcherCnf);
        Properties prop = new Properties();

        // A missing file returns OK at once and leaves skipUpdate as it is, so a first
        // installation is not blocked.
        if (Files.notExists(Paths.get(launcherCnf))) {
            SUMLogger.logDebug("File " + launcherCnf + " does not exist. It's expected if it's initial installation");
            return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
        }

        try (InputStream input = new FileInputStream(launcherCnf)) {
            prop.load(input);
            // getOrDefault returns an Object, and the cast assumes the stored value is a String,
            // as Properties.load produces. parseBoolean treats only "true" (in any case) as true,
            // so an absent key, "yes" or "1" all yield false.
            boolean connectionMode = Boolean.parseBoolean((String) prop.getOrDefault("connectionMode", "false"));
            SUMLogger.logDebug("Get property connectionMode=" + connectionMode);
            // This only ever sets skipUpdate to true and never clears it. For example,
            // connectionMode=false turns it on, while connectionMode=true leaves it unchanged.
            if (!context.skipUpdate() && !connectionMode) {
                SUMLogger.logDebug("Set -skipUpdate=true. This will block almost all STEPS.");
                context.setSkipUpdate(true);
            }
        }
        catch (IOException e) {
            // A read failure is only logged and the step still reports OK. If load throws,
            // skipUpdate keeps its previous value.
            SUMLogger.logError("Problem while loading " + launcherCnf, e);
        }
        return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
    }

    /**
     * Checks if the step should be activated now
     */
    @Override
    public boolean toBeExecuted() {
        List<String> controlArgs = context.getLauncherArgs().getControlArgs();
        String arg;
        // With no control arguments, the run is treated as "start".
        if (controlArgs.isEmpty()) {
            arg = "start";
        } else {
            arg = controlArgs.get(0);
        }

        boolean notFromServer =    context.isInstallFromSourceDir()
                                || context.isInstallImage()
                                || context.isInstallFromRepo();
        boolean middleUpdateAction = "switchJVM".equals(arg) || "other_launcher".equals(arg);
        // The step is skipped for local installs (source directory, image or repo), for
        // "switchJVM" or "other_launcher", and when skipUpdate is already set.
        return !notFromServer && !middleUpdateAction && !context.skipUpdate();
    }
}
