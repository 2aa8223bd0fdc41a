/*
 * Routes the command-line arguments to diagnostic subcommands for collecting logs or checking the
 * network, to the graphical installer, to the command-line installer, or to a step-driven run
 * built from LauncherArgs. Options are detected by their presence anywhere in the argument list,
 * not by position, and option values are read from the element right after their flag. The
 * diagnostic check comes first and always returns, so a diagnostic call never reaches the UI or
 * the step manager.
 */
package com.zallador.plm.sum.client.launcher;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.CollectLogUtil;
import com.zallador.plm.sum.client.launcher.installer.MainImage;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.cli.CLIMainLand;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.StepManager;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.NetworkDiagnoser;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Main entry point to launch SUM client.
 */
public final class Launcher implements Constants {

    private Launcher() {
    }

    /**
     * Main entry point to launch SUM.
     *
     * @param args The launch argument.
     */
    public static void main(String[] args) throws Exception {
        List<String> argsList = Arrays.asList(args);

    	if(argsList.contains("diagnostic")) {
            // With -updateOnly a diagnostic call does nothing; logs is checked before network, and
            // if neither is present nothing happens either.
            if(argsList.contains("-updateOnly")) {
                return;
            }
    		if(argsList.contains("logs")) {
    			gatherLogs(argsList);
    		} else if(argsList.contains("network")) {
    			diagnoseNetwork(argsList);
    		}
    		return;
    	}

    	// The UI starts only when none of these three options appears, and it gets the arguments
    	// unchanged.
    	if(!argsList.contains("-mode") && !argsList.contains("-withoutUI") && !argsList.contains("-readScript")) {
            // Launch the UI
            MainImage.main(args);
        } else {
            List<String> newArgs = new ArrayList<>();
            for (int i = 0; i < args.length; i++) {
                // Ignore the "-withoutUI" option
                if(!"-withoutUI".equals(args[i])) {
                    newArgs.add(args[i]);
                }
            }

            // An empty value clears the JDK's default list of disabled schemes, which lets Basic
            // authentication be used when tunnelling HTTPS through a proxy.
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

            // CLI mode
            if (startCLIMode(argsList)) {
                CLIMainLand.main(newArgs.toArray(new String[newArgs.size()]));
                return;
            }

            // Reached only when the run is not plain CLI mode; an unsupported silent action prints
            // the message and the list of valid actions, then stops.
            if(Utils.isInvalidCMDSilentAction(argsList)) {
                System.out.println(Utils.getResource("Launcher.SilentActions.NotSupportedCMD"));
                System.out.println(String.join(System.lineSeparator(), CMD_VALID_SILENT_ACTIONS));
                return;
            }
            LauncherArgs launcherArgs = new LauncherArgs(true, newArgs.toArray(new String[newArgs.size()]));
            String osString = StepContext.getOS();
            // Let's setup the SUMLogger as soon as we get started with the LauncherArgs and Operating System
            SUMLogger.setup(launcherArgs, osString);

            // Creating step context and start step manager
            StepContext context = new StepContext(launcherArgs);
            StepManager stepManager = new StepManager(context);
            stepManager.executeSteps();
        }
    }

    /**
     * True only when -mode is given without any of the listed options; e.g. "-mode x -action y" is
     * false and goes on to the silent-action check.
     */
    private static boolean startCLIMode(List<String> argsList) {
        return argsList.contains("-mode") &&
               !argsList.contains("-readScript") &&
               !argsList.contains("-withoutUI") &&
               !argsList.contains("-createImageOnly") &&
               !argsList.contains("-selfUpdate") &&
               !argsList.contains("-createSourceDir") &&
               !argsList.contains("-clearCache") &&
               !argsList.contains("-action");
    }

    private static void gatherLogs(List<String> argsList) {
        // indexOf gives -1 for an absent flag, so 0 means missing; a flag in last place points
        // past the end, e.g. [diagnostic, logs, -sumHome] gives 3, beyond index 2.
        int sumHomePathIndex = argsList.indexOf("-sumHome") + 1;
        if (sumHomePathIndex == 0 || sumHomePathIndex > (argsList.size() - 1)) {
            System.out.println(Utils.getResource("Launcher.SumHomeMissing"));
            return;
        }
        Path sumHomePath = Paths.get(argsList.get(sumHomePathIndex));
        Optional<String> optionalInstallDirFromPreference = getProductInstallDirFromPreferenceFile(sumHomePath);
        // The install directory is taken from the preference file under the home path, and
        // replaced by the -installDir value when that flag is given.
        Optional<Path> installDirPath = optionalInstallDirFromPreference.isPresent() ? Optional.of(Paths.get(optionalInstallDirFromPreference.get())) : Optional.empty();
        if (argsList.contains("-installDir")) {
            int installDirPathIndex = argsList.indexOf("-installDir") + 1;
            if (installDirPathIndex > (argsList.size() - 1)) {
                System.out.println(Utils.getResource("Launcher.ProductInstallDirMissing"));
                return;
            }
            installDirPath = Optional.of(Paths.get(argsList.get(installDirPathIndex)));    		
        }

        // I/O failures print a message and the stack frames instead of propagating.
        try {
            CollectLogUtil.collect(sumHomePath, installDirPath, sumHomePath);
        } catch (IOException e) {
            System.out.println(Utils.getResource("Launcher.GatherLogsExceptionMessage"));
            System.out.print(Arrays.toString(e.getStackTrace()));
        }
    }

    private static Optional<String> getProductInstallDirFromPreferenceFile(Path sumHomePath) {
        // getOrDefault with null yields null for a missing key, which ofNullable turns into an
        // empty Optional; a non-String value would throw ClassCastException.
        return Optional.ofNullable((String) Utils.getPropertiesFromPreferenceFile(sumHomePath).getOrDefault("installDir", null));
    }

    private static void diagnoseNetwork(List<String> argsList) throws IOException {
        if (!parameterExists("-sumHome", argsList)) {
            System.out.println(Utils.getResource("Launcher.SumHomeMissing"));
            return;
        }

        // Both credential flags must be followed by a value; the whole argument list is then
        // handed to NetworkDiagnoser.
        if(parameterExists("-empowerUser", argsList) && parameterExists("-empowerPass", argsList)) {
        	new NetworkDiagnoser(argsList).diagnoseNetwork();
        } else {
        	System.out.println(Utils.getResource("Launcher.EmpowerCredentialsMissing"));
		}
    }

    /**
     * True when the first occurrence of the flag is not the last element; it does not check that
     * the next element is a value rather than another flag, e.g. [-sumHome, -empowerUser] counts
     * -sumHome as present.
     */
    private static boolean parameterExists(String param, List<String> argsList) {
        int paramIndex = argsList.indexOf(param);
        return paramIndex != -1 && paramIndex + 1 != argsList.size();
    }
}
