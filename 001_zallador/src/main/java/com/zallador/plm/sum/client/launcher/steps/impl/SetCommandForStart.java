/*
 * Builds the Java command line that starts the installed update manager on an existing
 * installation and stores it in the step context as a string array. run gathers paths under the
 * SUM home and locates the OSGi jar in the plugins directory. It then appends JVM options, system
 * properties, the bootstrap main class and finally the application arguments, so in run the JVM
 * options come before the class name and the program arguments after it. decideIfSSLParamIsNeeded
 * extends the list for https repositories, and toBeExecuted limits the step to plain starts with
 * no pending update.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractP2Action;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;
import com.zallador.plm.sum.client.launcher.utils.StringUtility;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SetCommandForStart extends AbstractP2Action implements Constants {

    /**
     * In case the reporitory is on https than add this parameter to start command
     */
    protected ArrayList<String> decideIfSSLParamIsNeeded(String repo, List<String> cmd) {

        // Working on a copy leaves the caller's list unchanged; for a repo string beginning with
        // https the result is the original entries plus "-useSSL", "true", otherwise an unchanged
        // copy.
        ArrayList<String> newList = new ArrayList<>(cmd);

        if (StringUtility.startsWith(repo, "https")) {
            newList.add("-useSSL");
            newList.add("true");
        }

        return newList;

    }

    @Override
    public IStatus run() {

        SUMLogger.logDebug("Launcher is running SetCommandForStart.");

        String sumHome = StepContext.getSumHome();

        String javaCMD = FileUtilsLauncher.findSUMJavaPath();
        SUMLogger.logDebug("Java will be started from: " + javaCMD);

        String sumPluginsDir = sumHome + REPOSITORY_PLUGINS_DIR;
        SUMLogger.logDebug("Plugins dir for start is: " + sumPluginsDir);

        String osgiJar;
        try {
            // getJar is asked for the org.eclipse.osgi_ prefix in the plugins directory; an
            // IndexOutOfBoundsException from it becomes an ERROR_FINDING_EQUINOX_LAUNCHER status,
            // and no command is stored.
            osgiJar = getJar(sumPluginsDir, "org.eclipse.osgi_");
            SUMLogger.logDebug("The OSGi jar is: " + osgiJar);
        } catch (IndexOutOfBoundsException e) {
            return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_FINDING_EQUINOX_LAUNCHER,
                    e.getMessage(), e));
        }

        String bootstrapClassesDir = sumHome + CLASSES_DIR;
        SUMLogger.logDebug("Bootstrap classes dir is: " + bootstrapClassesDir);

        String configurationDir = sumHome + PROFILE_CONFIGURATION_DIR;
        SUMLogger.logDebug("Configuration dir is: " + configurationDir);

        LocalDateTime currentDT = LocalDateTime.now();
        DateTimeFormatter dtf = DateTimeFormatter.ISO_DATE_TIME;
        // The ISO local date-time is appended directly after the class name in the sumProc
        // property below, so starts made at different moments carry different values.
        String processTime = dtf.format(currentDT);

        List<String> cmd = new ArrayList<String>();

        cmd.add(javaCMD);

        // The environment is only logged here; the JVM options themselves come from addEnvArgs.
        Map<String, String> envMap = System.getenv();
        SUMLogger.logDebug("CUSTOMER ENVIRONMENT: " + envMap);

        // JAVA_OPTIONS is added before JAVA_OPTIONS_SUM_V11, so the second set follows the first
        // on the command line.
        cmd.addAll(addEnvArgs("JAVA_OPTIONS"));
        cmd.addAll(addEnvArgs("JAVA_OPTIONS_SUM_V11"));

        // The -attachSUMDebugger value is inserted as one JVM argument, before the main class.
        if (context.getLauncherArgs().getConfigArgs().containsKey("-attachSUMDebugger")) {
            cmd.add(context.getLauncherArgs().getConfigArgs().get("-attachSUMDebugger"));
        }
        // The quote characters become part of the argument string, and there is no separator
        // between the class name and the timestamp.
        cmd.add("-DsumProc=\"" + getClass().getName() + processTime + "\"");

        SUMLogger.logDebug("-DsumProc=\"" + getClass().getName() + processTime + "\"");

        cmd.add("-classpath");
        // The separator comes from the running JVM, for example ':' on Unix or ';' on Windows,
        // joining the OSGi jar and the bootstrap classes directory into one classpath.
        cmd.add(osgiJar + System.getProperty("path.separator") + bootstrapClassesDir);
        cmd.add("-DSUM.HOME=" + sumHome + UPDATE_MANAGER_DIR);
        cmd.add("-Dosgi.install.area=" + sumHome + PROFILE_DIR);
        cmd.add("-Dosgi.instance.area=" + sumHome + PROFILE_DIR);
        cmd.add("-Djava.io.tmpdir=" + sumHome + UPDATE_MANAGER_DIR_TMP);
        cmd.add("-Dlog4j2.defaultStatusLevel=FATAL");
        cmd.add("-Dorg.eclipse.ecf.provider.filetransfer.excludeContributors=org.eclipse.ecf.provider.filetransfer.httpclient");

        // Only the cmd and headless modes disable AWT; any other mode, including null, also falls
        // through to the GUI application below.
        if ("cmd".equals(context.getMode()) || "headless".equals(context.getMode())) {
            cmd.add("-Djava.awt.headless=true");
        }

        // Everything added after this class name is passed to its main method rather than to the
        // JVM.
        cmd.add("com.zallador.fixinstall.bootstrap.BootstrapClass");

        // -debugPlatform is turned into -debug followed by its path here and filtered out of the
        // generic SUM arguments below, so it is not passed twice.
        String path = context.getLauncherArgs().getSumArgs().get("-debugPlatform");

        if (path != null) {
            cmd.add("-debug");
            cmd.add(path);
        }

        cmd.add("-configuration");
        cmd.add(configurationDir);
        cmd.add("-application");

        SUMLogger.logDebug("mode: " + context.getMode());

        if ("cmd".equals(context.getMode())) {
            cmd.add("com.zallador.fixinstall.cmdlineinstaller.application");
        } else if ("headless".equals(context.getMode())) {
            cmd.add("com.zallador.fixinstall.headless.application");
        } else {
            cmd.add("com.zallador.fixinstall.guiinstaller.application");
        }

        // Each remaining SUM argument is flattened into key then value in the map's iteration
        // order; for example {-a=x, -b=y} becomes -a, x, -b, y.
        List<String> args = context.getLauncherArgs().getSumArgs().entrySet().stream()
                .filter(e -> !("-debugPlatform".equals(e.getKey())))
                .flatMap(e -> Stream.of(e.getKey(), e.getValue()))
                .collect(Collectors.toList());

        cmd.addAll(args);
        cmd.addAll(context.getLauncherArgs().getHelpArgs());

        if (context.getLauncherArgs().getImageArgs().containsKey("-createImage")) {
            cmd.add("-createImage");
            cmd.add(context.getLauncherArgs().getImageArgs().get("-createImage"));
            cmd.add("-imagePlatform");
            // The image platform falls back to the context's OS string when -imagePlatform was not
            // given.
            cmd.add(context.getLauncherArgs().getImageArgs().getOrDefault("-imagePlatform",
                    context.getOSString()));
        }

        if (context.getLauncherArgs().getImageArgs().containsKey("-installFromImage")) {
            cmd.add("-installFromImage");
            cmd.add(context.getLauncherArgs().getImageArgs().get("-installFromImage"));
        }

        if (context.getLauncherArgs().getConfigArgs().containsKey("-installFromRepo")) {
            // cmd is replaced by the returned copy, so the entries added afterwards land in the
            // new list.
            cmd = decideIfSSLParamIsNeeded(context.getLauncherArgs().getConfigArgs().get("-installFromRepo"), cmd);
        }

        // add eventual properties
        File sumPropertiesFile = new File(sumHome + SUM_PROPERTIES_FILE);

        // The properties file is passed, by absolute path, only when it exists.
        if (sumPropertiesFile.exists()) {
            cmd.add("-propertiesFile");
            cmd.add(sumPropertiesFile.getAbsolutePath());
        }

        SUMLogger.logDebug("Common SUM arguments: " + context.getLauncherArgs().getSumArgs().toString());

        String[] cmdArgs = cmd.toArray(new String[cmd.size()]);

        SUMLogger.logDebug("Array with SUM start command arguments: " + Arrays.toString(cmdArgs));

        // The stored array is this step's result; run then reports OK.
        context.setP2Command(cmdArgs);

        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    @Override
    public boolean toBeExecuted() {
        // do not start SUM if only an image or a source dir is created or only an update runs
        boolean startSUM = !context.isCreateImageOnly() && !context.isCreateSourceDir() && !context.isUpdateOnly();

        boolean needUpdate = context.isUpdateOfLauncherNeeded() || context.isUpdateOfSUMNeeded()
                || context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded();

        // The start command is built only for an existing installation whose process argument is
        // not install_bundles, when no image-only, source-directory or update-only run was
        // requested and none of the launcher, SUM, JVM or OSGi updates is pending.
        return "existing_installation".equals(context.getTypeOfProcess())
                && (!"install_bundles".equals(context.getProcessArg()))
                && startSUM && !needUpdate;
    }

}
