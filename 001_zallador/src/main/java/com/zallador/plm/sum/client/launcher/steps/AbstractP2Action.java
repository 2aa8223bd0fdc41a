/*
 * Builds the command line that starts the Equinox launcher with the p2 director application, and
 * stores it in the step context as the p2 command. The command installs a fixed feature group from
 * the local repository under the SUM home. run locates the launcher jar, resolves the Java
 * executable and derives the configuration, profile and OSGi directories from the SUM home. It
 * then turns the repository directory into a URL and assembles the argument list. The find methods
 * return null on success or a Status on failure, and run stops at the first failure. They also set
 * equinoxLauncher and repoURL, which assembleCommand reads, so both must succeed before the
 * command is assembled.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;

import java.io.File;
import java.net.MalformedURLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractP2Action extends AbstractAction implements Constants {

	// path of the equinox launcher jar
	protected String equinoxLauncher;

	// URL of the local update-site repository
	protected String repoURL;

	/**
	 * On failure equinoxLauncher is not assigned, so it keeps any earlier value, and the exception
	 * from getJar becomes an ERROR_FINDING_EQUINOX_LAUNCHER status.
	 */
	public IStatus findEquinoxLauncher(String pluginsDir) {
		String jarName = "org.eclipse.equinox.launcher_";
		try {
			equinoxLauncher = getJar(pluginsDir, jarName);
		} catch (IndexOutOfBoundsException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_FINDING_EQUINOX_LAUNCHER, e.getMessage(), e);
		}
		return null;
	}
	
	public IStatus findRepoURL(String sumHome) {
		try {
			// sumHome and REPOSITORY_DIR are joined by plain string concatenation, so any path
			// separator has to come from one of them. toURI then produces a file: URL string.
			repoURL = (new File(sumHome + REPOSITORY_DIR)).toURI().toURL().toString();
		} catch (MalformedURLException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_URL, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns the arguments in ProcessBuilder order. javaCMD comes first, then JVM options and the
	 * classpath, then the launcher main class, and after it the launcher and p2 director
	 * arguments.
	 */
	public List<String> assembleCommand(String javaCMD, String processTime, String osgiDir, String configurationDir, String profileDir) {
		List<String> result = new ArrayList<>();
		result.add(javaCMD);

		// The value is the fully qualified subclass name directly followed by the timestamp, with
		// no separator, inside literal quote characters, so each run gets a distinct marker.
		result.add("-DsumProc=\"" + this.getClass().getName() + processTime + "\"");
		SUMLogger.logDebug("-DsumProc=\"" + this.getClass().getName() + processTime + "\"");
		result.add("-Dosgi.startLevel=10");
		result.add("-classpath");
		result.add(equinoxLauncher);
		result.add("org.eclipse.equinox.launcher.Main");
		result.add("-install");
		result.add(osgiDir);
		result.add("-consoleLog");
		result.add("-configuration");
		result.add(configurationDir);
		result.add("-application");
		result.add("org.eclipse.equinox.p2.director");
		result.add("-repository");
		result.add(repoURL);
		result.add("-profile");
		result.add("self");
		result.add("-destination");
		result.add(profileDir);
		result.add("-roaming");
		result.add("-clean");
		result.add("-installIU");
		result.add("com.zallador.fixinstall.feature.feature.group");
		result.add("-vmArgs");
		// required to get the installer shutdown after p2 operation
		result.add("-Dosgi.noShutdown=false");
		return result;
	}
	
	/**
	 * Matches by name prefix only, so any entry whose name starts with jarName counts, whatever
	 * its extension. Exactly one match is required. For example, two launcher versions side by
	 * side give a length of 2 and throw IndexOutOfBoundsException.
	 */
	public String getJar(String dir, final String jarName) {
		File fileDir = new File(dir);
		SUMLogger.logDebug("Looking in " + dir + " directory for " + jarName);
		File[] jars = fileDir.listFiles(f -> f.getName().startsWith(jarName));
		SUMLogger.logDebug("Result list with jars: " + Arrays.toString(jars));
		if (jars.length != 1) {
			throw new IndexOutOfBoundsException();
		}
		return jars[0].getPath();
	}

	/**
	 * On success the context holds the complete p2 command and the returned status is OK. No
	 * process is started here.
	 */
	@Override
	public IStatus run() {
		SUMLogger.logDebug("Launcher is running AbstractP2Action.");

		String sumHome = StepContext.getSumHome();
		String pluginsDir = sumHome + OSGI_PLUGINS_DIR;
		IStatus s = findEquinoxLauncher(pluginsDir);
		if (s != null) {
			return createStatus(s);
		}
		SUMLogger.logDebug("Equinox launcher jar: " + equinoxLauncher);

		String javaCMD;
		javaCMD = FileUtilsLauncher.findSUMJavaPath();
		SUMLogger.logDebug("Java will be started from: " + javaCMD);

		String configurationDir = sumHome + OSGI_CONFIGURATION_DIR;
		SUMLogger.logDebug("Configuration dir: " + configurationDir);

		String profileDir = sumHome + PROFILE_DIR;
		SUMLogger.logDebug("Profile dir: " + profileDir);

		String osgiDir = sumHome + OSGI_DIR;
		SUMLogger.logDebug("OSGi dir: " + osgiDir);

		// repoURL must be set before assembleCommand, which adds it.
		s = findRepoURL(sumHome);
		if (s != null) {
			return createStatus(s);
		}

		// generate the current date and time
		LocalDateTime currentDT = LocalDateTime.now();
		// ISO_DATE_TIME on a LocalDateTime gives a date-time without an offset. processTime is
		// used only inside the sumProc property.
		DateTimeFormatter dtf = DateTimeFormatter.ISO_DATE_TIME;
		String processTime = dtf.format(currentDT);

		List<String> cmd = assembleCommand(javaCMD, processTime, osgiDir, configurationDir, profileDir);
		// The context keeps the command as a String[], and AbstractProcessAction.getCommand reads
		// it back from there.
		String[] cmdArgs = cmd.toArray(new String[cmd.size()]);

		context.setP2Command(cmdArgs);
		SUMLogger.logDebug("Array with p2 arguments: " + Arrays.toString(cmdArgs));
		return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
	}
}
