/*
 * Builds a provisioning agent by running the p2 director once against bundles found in the install
 * area. createAgent drives the sequence. It resolves the Version class reflectively, collects the
 * matching bundle files into bundlesMap and picks the latest version of each, then writes
 * config.ini and bundles.info into a fresh temporary directory. It then generates a
 * platform-specific launcher script and runs it as a child process. If that exits with code zero,
 * it rewrites paths in the config.ini and bundles.info the director produced under provAgentDir.
 * State set by one step is read by later ones: createBundlesInfo fills bundlesMap and
 * configuratorFileName before createConfigIni and the script builders use them.
 */
package com.zallador.plm.sd.agent;

import com.zallador.plm.sd.common.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Generator creates Provisioning agent in a specified directory. It looks in
 * the PixEL release for bundles in order to find latest versions of specific
 * set of bundles. Then it creates config.ini with file link pointing to the
 * latest bundles and it runs the p2 Director to create an Agent.
 */
public class Generator extends Bootstrapper {
	// Constants
	private static final String ORG_ECLIPSE_EQUINOX_SIMPLECONFIGURATOR = "org.eclipse.equinox.simpleconfigurator";
	/**
	 * Used as the line terminator in config.ini and in the rewritten files, regardless of the
	 * platform separator that createBundlesInfo uses.
	 */
	private static final char LF = 0x0A;

	/**
	 * File name of the chosen simpleconfigurator jar; set only inside createBundlesInfo, so
	 * createConfigIni must run after it or the osgi.bundles entry gets the text "null".
	 */
	private String configuratorFileName;

	// Collection holding all bundles
	// BundleSymbolicName -> version -> files of that version
	private Map<String, Map<String, List<File>>> bundlesMap = new HashMap<>();

	// Reflective access to the Version class
	private Method methodParseVersion;
	/**
	 * Both methods are resolved together in createAgent and are invoked only by compare, which
	 * findLatestVersion calls only while hasVersionCompare is true.
	 */
	private Method methodCompareTo;
	/**
	 * Stays false when the Version class or its methods cannot be loaded; findLatestVersion then
	 * keeps whichever version its set iterator yields first.
	 */
	boolean hasVersionCompare;

	/**
	 * Replaced by the agentLocation argument on every createAgent call; the director installs
	 * there, and the fix-up steps and the returned URI all refer to it.
	 */
	private String provAgentDir = "c:/temp/sagprovagent";

	// Set by runAgentScript when the install script did not complete successfully
	private boolean agentScriptFailed;

	/**
	 * Creates the provisioning agent and returns its location.
	 */
	public URI createAgent(String pixelhome, String agentLocation, String log, URLClassLoader jarLoader) {
		// Initialization runs only once per instance; on later calls the earlier parameters and
		// loader remain and jarLoader is not used.
		if (!isInitialized) {
			if (!initParameters(pixelhome, agentLocation, log)) {
				return null;
			} else
				setLoader(jarLoader);
		}
		// Set the instance variables
		provAgentDir = agentLocation;

		// Version is looked up through the inherited loader, and a failure here is not fatal:
		// version comparison is simply switched off.
		try {
			Class<?> versionClass = loader.loadClass("org.osgi.framework.Version");
			methodParseVersion = versionClass.getMethod("parseVersion", String.class);
			methodCompareTo = versionClass.getMethod("compareTo", Object.class);
			hasVersionCompare = true;
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
			logError("Cannot find latest version. Will use the first one.", e);
		}

		// Get SAG root
		logInfo("SAG root: " + System.getProperty("user.dir"));
		// Create the bundles.info and config.ini contents
		String strBundlesInfo = createBundlesInfo();
		// createBundlesInfo must run first because it sets configuratorFileName, which this call
		// writes into the osgi.bundles entry.
		String strConfigIni = createConfigIni();

		// Root of the Agent's work directory
		File tmpDir = null;
		try {
			// Every later file is created beneath this directory: configuration/config.ini,
			// configuration/org.eclipse.equinox.simpleconfigurator/bundles.info and
			// bin/installAgent.bat or .sh. Each mkdir or write failure returns null before the
			// script runs.
			tmpDir = FileUtils.createTempDir("sagprovagent", "");
		} catch (IOException e1) {
			logError("Cannot create temporary agent directory", e1);
			return null;
		}
		if (tmpDir == null)
			return null;
		logInfo("Temp agent directory is: " + tmpDir.getAbsolutePath());
		// configuration dir
		File configDir = new File(tmpDir, "configuration");
		if (!configDir.mkdir()) {
			logError("Cannot create temporary agent configuration directory: " + configDir.getAbsolutePath());
			return null;
		}
		// simpleconfigurator dir
		File simpleConfigDir = new File(configDir, ORG_ECLIPSE_EQUINOX_SIMPLECONFIGURATOR);
		if (!simpleConfigDir.mkdir()) {
			logError("Cannot create temporary agent configuration directory: " + simpleConfigDir.getAbsolutePath());
			return null;
		}

		// Write the config.ini file
		try (PrintStream out = new PrintStream(new File(configDir, "config.ini"), "UTF-8")) {
			out.print(strConfigIni);
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			logError("Cannot create temporary agent config.ini file.", e);
			return null;
		}
		// Write the bundles.info file
		try (PrintStream out = new PrintStream(new File(simpleConfigDir, "bundles.info"), "UTF-8")) {
			out.print(strBundlesInfo);
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			logError("Cannot create temporary agent bundles.info file.", e);
			return null;
		}
		String agentScriptText = null;
		File agentScript = null;
		File binDir = new File(tmpDir, "bin");
		if (!binDir.mkdir()) {
			logError("Cannot create temporary agent configuration directory: " + binDir.getAbsolutePath());
			return null;
		}
		// The OS name decides script syntax, interpreter and path separators; both branches write
		// the script as UTF-8 before running it.
		if (System.getProperty("os.name").startsWith("Windows")) {
			agentScriptText = createBatch(tmpDir);
			agentScript = new File(binDir, "installAgent.bat");
			try (PrintStream out = new PrintStream(agentScript, "UTF-8")) {
				out.print(agentScriptText);
			} catch (FileNotFoundException | UnsupportedEncodingException e) {
				logError("Cannot create temporary agent bundles.info file.", e);
				return null;
			}
			runAgentScript("cmd.exe", "/c", agentScript);
		} else {
			agentScriptText = createShellScript(tmpDir);
			agentScript = new File(binDir, "installAgent.sh");
			try (PrintStream out = new PrintStream(agentScript, "UTF-8")) {
				out.print(agentScriptText);
			} catch (FileNotFoundException | UnsupportedEncodingException e) {
				logError("Cannot create temporary agent bundles.info file.", e);
				return null;
			}
			// bash -c treats the path as a command string to execute, so the file needs its
			// executable bit.
			agentScript.setExecutable(true);
			runAgentScript("/bin/bash", "-c", agentScript);
		}
		// Set by runAgentScript for a non-zero exit code or an I/O or interrupt failure; the
		// director's output is then not used and no fix-up runs.
		if (agentScriptFailed) {
			logError("Agent install script failed: " + agentScript.getAbsolutePath());
			return null;
		}
		// Both fix-ups edit files that the director wrote inside provAgentDir, not the temporary
		// copies; a config.ini failure is only logged and the URI is still returned.
		fixBundlesInfo();
		try {
			fixConfigIni();
		} catch (IOException e) {
			logError("Cannot fix config.ini", e);
		}

		return new File(provAgentDir).toURI();
	}

	/**
	 * Starts the interpreter with the script path as its last argument and polls until it exits,
	 * copying both output streams to logStream as it goes. Each pass drains the bytes available on
	 * stdout and then stderr, then asks for the exit value. Draining both streams keeps the child
	 * from stalling on a full pipe. The outcome is reported only through agentScriptFailed.
	 */
	private void runAgentScript(String application, String applicationParam, File agentScript) {
		InputStream inputStream = null;
		InputStream errorStream = null;
		// Reset first so a failure from an earlier run does not carry over.
		agentScriptFailed = false;
		try {
			// execute the agent script
			Process proc = Runtime.getRuntime()
					.exec(new String[] { application, applicationParam, agentScript.getAbsolutePath() });
			inputStream = proc.getInputStream();
			errorStream = proc.getErrorStream();
			boolean isRunning = true;
			while (isRunning) {
				// available() does not block, so a quiet stream does not hold up the exit check;
				// each byte is logged as one char.
				while (inputStream.available() > 0) {
					char c = (char) inputStream.read();
					logStream.print(c);
				}
				while (errorStream.available() > 0) {
					char c = (char) errorStream.read();
					logStream.print(c);
				}
				try {
					// throws an IllegalThreadStateException if the
					// sub-process has
					// not terminated
					int exitCode = proc.exitValue();
					isRunning = false;
					if (exitCode != 0) {
						agentScriptFailed = true;
						logStream.println("Failed to execute script " + agentScript.getAbsolutePath());
					}
				} catch (IllegalThreadStateException e) {
					Thread.sleep(500);
				}
			}
		} catch (IOException | InterruptedException e) {
			agentScriptFailed = true;
			// Restores the interrupt flag that Thread.sleep cleared, so callers can still see it.
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			logStream.println("Failed to execute script " + agentScript.getAbsolutePath());
			e.printStackTrace();
		} finally {
			// Streams are closed even when polling fails; they are null only if exec itself threw.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (errorStream != null) {
				try {
					errorStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the Equinox config.ini text, starting with a comment line holding the current date.
	 * Colons in values are escaped as \: because the file is read in properties format.
	 * osgi.bundles names only the simpleconfigurator jar, at start level 1 with autostart, and
	 * osgi.framework points to the inherited frameworkJar under plugins.
	 */
	private String createConfigIni() {
		StringBuilder configBuilder = new StringBuilder(316);
		configBuilder.append('#').append(new Date().toString()).append(LF);
		configBuilder.append("osgi.bundles=reference\\:file\\:").append(configuratorFileName).append("@1\\:start")
				.append(LF);
		configBuilder.append("osgi.framework=reference\\:file\\:plugins/").append(frameworkJar.getName()).append(LF);
		configBuilder.append("osgi.install.area=").append(targetSubPath).append(LF);
		configBuilder.append("osgi.instance.area=../workspace").append(LF);
		configBuilder.append("osgi.logfile=logs/platform.log").append(LF);
		configBuilder.append("osgi.nl=en_US").append(LF);
		configBuilder.append("eclipse.consoleLog=true").append(LF);
		configBuilder.append("eclipse.p2.data.area=@config.dir/../p2").append(LF);
		configBuilder.append("equinox.use.ds=true").append(LF);
		configBuilder.append("osgi.bundles.defaultStartLevel=4").append(LF);
		configBuilder.append("osgi.console.encoding=UTF-8").append(LF);
		return configBuilder.toString();
	}

	/**
	 * Produces one Windows command line that launches Equinox from the install area. It runs the
	 * director application to install three IUs from the install-area repository into provAgentDir
	 * under profile "agent". The launcher version is the first key the launcherVersions map
	 * yields, so this relies on createBundlesInfo having collected at least one launcher bundle.
	 */
	private String createBatch(File tmpDir) {
		String installArea = targetSubPath;

		Map<String, List<File>> launcherVersions = bundlesMap.get("org.eclipse.equinox.launcher");
		Iterator<String> iterator = launcherVersions.keySet().iterator();
		// For a version such as 1.6.400 the class path becomes
		// installArea/plugins/org.eclipse.equinox.launcher_1.6.400.jar.
		String version = iterator.next();

		StringBuilder builder = new StringBuilder(405);
		builder.append("java").append(' ');
		builder.append("-cp").append(' ')
				.append(installArea + "/plugins/org.eclipse.equinox.launcher_" + version + ".jar").append(' ');
		builder.append("org.eclipse.equinox.launcher.Main").append(' ');
		builder.append("-configuration").append(' ').append(tmpDir.getAbsolutePath()).append("\\configuration")
				.append(' ');
		builder.append("-install").append(' ').append(installArea).append(' ');
		builder.append("-application").append(' ').append("com.zallador.eclipse.equinox.p2.director").append(' ');
		builder.append("-installIU").append(' ')
				.append("com.zallador.osgi.platform.agent.sdk.feature.group")
				.append(' ');
		builder.append("-installIU").append(' ').append("com.zallador.platform.p2.actions").append(' ');
		builder.append("-installIU").append(' ').append("org.eclipse.core.runtime").append(' ');
		// file:/ plus a drive path such as C:/sag gives the URI file:/C:/sag.
		builder.append("-repository").append(' ').append("file:/").append(installArea).append(' ');
		builder.append("-addCacheExt").append(' ').append("file:/").append(installArea).append(' ');
		builder.append("-destination").append(' ').append(provAgentDir).append(' ');
		builder.append("-profile").append(' ').append("agent").append(' ');
		builder.append("-roaming").append(System.lineSeparator());
		return builder.toString();
	}

	/**
	 * Unix counterpart of createBatch. It differs in using forward slashes, the
	 * org.eclipse.equinox.p2.director application id, a repository URI of file: plus installArea,
	 * and the org.eclipse.equinox.p2.cache.extensions profile property in place of -addCacheExt;
	 * the text also ends without a line separator.
	 */
	private String createShellScript(File tmpDir) {
		String installArea = targetSubPath;

		Map<String, List<File>> launcherVersions = bundlesMap.get("org.eclipse.equinox.launcher");
		Iterator<String> iterator = launcherVersions.keySet().iterator();
		String version = iterator.next();

		StringBuilder builder = new StringBuilder(402);
		builder.append("java").append(' ');
		builder.append("-cp").append(' ')
				.append(installArea + "/plugins/org.eclipse.equinox.launcher_" + version + ".jar").append(' ');
		builder.append("org.eclipse.equinox.launcher.Main").append(' ');
		builder.append("-configuration").append(' ').append(tmpDir.getAbsolutePath()).append("/configuration")
				.append(' ');
		builder.append("-install").append(' ').append(installArea).append(' ');
		builder.append("-application").append(' ').append("org.eclipse.equinox.p2.director").append(' ');
		builder.append("-installIU").append(' ')
				.append("com.zallador.osgi.platform.agent.sdk.feature.group")
				.append(' ');
		builder.append("-installIU").append(' ').append("com.zallador.platform.p2.actions").append(' ');
		builder.append("-installIU").append(' ').append("org.eclipse.core.runtime").append(' ');
		// With an absolute installArea such as /opt/sag this gives file:/opt/sag.
		builder.append("-repository").append(' ').append("file:").append(installArea).append(' ');
		builder.append("-profileProperties").append(' ').append("org.eclipse.equinox.p2.cache.extensions=file:").append(installArea).append(' ');
		builder.append("-destination").append(' ').append(provAgentDir).append(' ');
		builder.append("-profile").append(' ').append("agent").append(' ');
		builder.append("-roaming");
		return builder.toString();
	}

	/**
	 * Rewrites bundle paths in the agent's bundles.info that contain ".." so
	 * that they point into the plugins folder.
	 */
	private void fixBundlesInfo() {
		// org.eclipse.equinox.simpleconfigurator
		File bundlesInfoFile = new File(provAgentDir + "/configuration/" + ORG_ECLIPSE_EQUINOX_SIMPLECONFIGURATOR + "/bundles.info");
		File bundlesInfoFileNew = new File(provAgentDir + "/configuration/" + ORG_ECLIPSE_EQUINOX_SIMPLECONFIGURATOR + "/bundles.info.new");
		// Copies each line into bundles.info.new, then swaps it in for the original. A line
		// containing ".." keeps the text before the first ".." and everything from the last
		// "plugins" on. Example: "a,1.0,../../x/plugins/a_1.0.jar,4,true" becomes
		// "a,1.0,plugins/a_1.0.jar,4,true".
		try (FileReader fr = new FileReader(bundlesInfoFile);
				BufferedReader in = new BufferedReader(fr);
				FileWriter fw = new FileWriter(bundlesInfoFileNew);
				BufferedWriter out = new BufferedWriter(fw)) {
			String line = null;
			while ((line = in.readLine()) != null) {
				String newLine = line;
				if (line.indexOf("..") != -1) {
					newLine = line.substring(0, line.indexOf(".."))
							+ line.substring(line.lastIndexOf("plugins"));
				}
				out.write(newLine);
				out.write(LF);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The rename happens only after the original is deleted; if deletion fails, the .new file
		// is left beside it and the original stays in use.
		if (bundlesInfoFile.delete()) {
			bundlesInfoFileNew.renameTo(bundlesInfoFile);
		} else {
			logWarn("Bundles.info file is not deleted!");
		}
	}

	/**
	 * Same copy-and-replace scheme as fixBundlesInfo, but only the osgi.framework line is changed,
	 * and only when it contains ".."; its value is recomputed as an absolute, escaped file URI.
	 * Unlike fixBundlesInfo, read and write errors propagate to createAgent.
	 */
	private void fixConfigIni() throws IOException {
		File configIniFile = new File(provAgentDir + "/configuration/config.ini");
		File configIniFileNew = new File(provAgentDir + "/configuration/config.ini.new");

		try (FileReader fr = new FileReader(configIniFile);
				BufferedReader in = new BufferedReader(fr);
				FileWriter fw = new FileWriter(configIniFileNew);
				BufferedWriter out = new BufferedWriter(fw)) {
			String line = null;
			while ((line = in.readLine()) != null) {
				String newLine = line;
				if (line.indexOf("..") != -1 && line.startsWith("osgi.framework=")) {
					newLine = "osgi.framework=" + calcOsgiFramework(line);
				}
				out.write(newLine);
				out.write(LF);
			}
		}
		if (configIniFile.delete()) {
			configIniFileNew.renameTo(configIniFile);
		} else {
			logWarn("config.ini file is not deleted!");
		}
	}

	/**
	 * Takes everything from the last '/' of the line, so the leading slash is part of framework
	 * and File collapses the resulting double slash. The canonical path is turned into a file URI
	 * and each ':' becomes "\:". Example: with targetSubPath C:/sag, a line ending
	 * ../plugins/org.eclipse.osgi_3.1.jar yields file\:/C\:/sag/plugins/org.eclipse.osgi_3.1.jar.
	 */
	private String calcOsgiFramework(String current) throws IOException {
		String framework = current.substring(current.lastIndexOf('/'));
		String newFileUri = null;
		StringBuilder result = new StringBuilder();
		newFileUri = new File(targetSubPath + "/plugins/" + framework).getCanonicalFile().toURI().toString();
		// Escape the colons as required in config.ini
		StringTokenizer tokenizer = new StringTokenizer(newFileUri, ":");
		result.append(tokenizer.nextToken());
		while (tokenizer.hasMoreTokens())
			result.append("\\:").append(tokenizer.nextToken());
		return result.toString();
	}

	/**
	 * Writes bundles.info in simpleconfigurator format: a "#version=1" header, one line per wanted
	 * bundle as name,version,plugins/file,start level,true, then the fixed agent entry. Only names
	 * in the hard-coded list are considered. For each, it takes the latest collected version and
	 * the first file of that version; a name with no collected file is logged and left out.
	 */
	private String createBundlesInfo() {
		StringBuilder configBuilder = new StringBuilder(200);
		// Platform line separator
		String linesep = System.getProperty("line.separator");
		// Prepared as a comma separated list
		String[] agentBundles = ("org.eclipse.equinox.p2.director.app," + 
		"com.zallador.org.eclipse.equinox.p2.director.app," + 
		"com.zallador.platform.p2.actions," + 
		"com.zallador.platform.p2.featurechecker," + 
		"javax.xml," + 
		"org.eclipse.core.jobs," + 
		"org.eclipse.core.net," + 
		"org.eclipse.ecf," + 
		"org.eclipse.ecf.filetransfer," + 
		"org.eclipse.ecf.identity," + 
		"org.eclipse.ecf.provider.filetransfer," + 
		"org.eclipse.equinox.app," + 
		"org.eclipse.equinox.common," + 
		"org.eclipse.equinox.concurrent," + 
		"org.apache.felix.scr," + 
		"org.eclipse.equinox.frameworkadmin," + 
		"org.eclipse.equinox.frameworkadmin.equinox," + 
		"org.eclipse.equinox.launcher," + 
		"org.eclipse.equinox.p2.artifact.repository," + 
		"org.eclipse.equinox.p2.core," + 
		"org.eclipse.equinox.p2.director," + 
		"org.eclipse.equinox.p2.engine," + 
		"org.eclipse.equinox.p2.garbagecollector," + 
		"org.eclipse.equinox.p2.jarprocessor," + 
		"org.eclipse.equinox.p2.metadata," + 
		"org.eclipse.equinox.p2.metadata.repository," + 
		"org.eclipse.equinox.p2.publisher," + 
		"org.eclipse.equinox.p2.publisher.eclipse," + 
		"org.eclipse.equinox.p2.repository," + 
		"org.eclipse.equinox.p2.repository.tools," + 
		"org.eclipse.equinox.p2.touchpoint.eclipse," + 
		"org.eclipse.equinox.p2.touchpoint.natives," + 
		"org.eclipse.equinox.p2.transport.ecf," + 
		"org.eclipse.equinox.preferences," + 
		"org.eclipse.equinox.registry," + 
		"org.eclipse.equinox.security," + 
		"org.eclipse.equinox.simpleconfigurator," + 
		"org.eclipse.equinox.simpleconfigurator.manipulator," + 
		"org.eclipse.equinox.util," + 
		"org.eclipse.osgi," + 
		"org.osgi.service.component,org.osgi.util.promise,org.osgi.util.function,org.osgi.service.prefs,org.osgi.service.event," + 
		"org.eclipse.osgi.util," + 
		"org.sat4j.core," + 
		"org.sat4j.pb," + 
		"org.eclipse.equinox.console," +
		"org.apache.felix.gogo.command," +
		"org.apache.felix.gogo.runtime," +
		"org.apache.felix.gogo.shell," +
		"com.zallador.platform.p2.actions," +
		"org.tukaani.xz," +
		"org.eclipse.core.runtime,org.eclipse.core.contenttype,bcpg,bcprov,bcutil," +
		"org.eclipse.osgi.compatibility.state").split(",");
		// The set drops repeated names such as com.zallador.platform.p2.actions, which the list
		// carries twice, so each bundle gets one line; the HashSet's iteration order decides line
		// order.
		HashSet<String> agentBundleSet = new HashSet<>(Arrays.asList(agentBundles));
		// Must run before the loop because it fills bundlesMap, which the script builders also
		// read later.
		collectBundles(agentBundleSet);
		configBuilder.append("#version=1").append(linesep);
		// Do it for all BundleSymbolicNames from agentBundleSet
		for (String bsn : agentBundleSet) {
			Map<String, List<File>> versionsMap = bundlesMap.get(bsn);
			if (versionsMap == null) {
				logError("Cannot find bundle with symbolic name: " + bsn);
				continue;
			}
			String latestVersion = findLatestVersion(bsn, versionsMap.keySet());
			if (latestVersion == null) {
				logError("Missing version for bundle " + bsn);
				continue;
			}
			List<File> fileList = versionsMap.get(latestVersion);
			// Several files can share a symbolic name and version; all of them are named in the
			// warning, and the list's first entry wins.
			if (fileList.size() > 1) {
				// Multiple bundles found
				StringBuilder msgBuilder = new StringBuilder(30);
				msgBuilder.append("Found more than one bundle with the same Bundle-SymbolicName=").append(bsn)
						.append(" and Bundle-Version=" + latestVersion + " files: ");
				for (File file : fileList)
					msgBuilder.append(file.getName()).append(',');
				// Remove last comma
				msgBuilder.setLength(msgBuilder.length() - 1);
				msgBuilder.append(". Will use the first one.");
				logWarn(msgBuilder.toString());
			}
			// Get the file
			File bundleFile = fileList.get(0);
			if (ORG_ECLIPSE_EQUINOX_SIMPLECONFIGURATOR.equals(bsn))
				// Get the file name
				configuratorFileName = bundleFile.getName();

			// bundles.info
			configBuilder.append(bsn).append(',').append(latestVersion).append(',');
			// Make it a relative path
			String bundleFileName = bundleFile.getName();
			configBuilder.append("plugins").append('/').append(bundleFileName).append(',');
			// Start level: -1 for framework, 1 for configurator, 4 otherwise
			if (bundleFileName.startsWith("org.eclipse.osgi_")) {
				configBuilder.append("-1").append(',');
			} else if (bundleFileName.startsWith(ORG_ECLIPSE_EQUINOX_SIMPLECONFIGURATOR + "_")) {
				configBuilder.append('1').append(',');
			} else {
				configBuilder.append('4').append(',');
			}
			configBuilder.append("true").append(linesep);
		}
		
		appendMyBundle(configBuilder);
		
		return configBuilder.toString();
	}
	
	/**
	 * Append my bundleinfo
	 *
	 */
	void appendMyBundle(StringBuilder configBuilder) {
		String bundleFileName = "agent.jar";
		String agentVersion="9.10.0";

		// Unlike the other entries, the path is not under plugins but a fixed relative path to
		// install/agent/agent.jar; version and file name are fixed values and the start level is
		// 4.
		configBuilder.append("com.zallador.plm.sd.platform.agent").append(',').append(agentVersion).append(',').append("../../../../install/agent/"+bundleFileName+"").append(',').append('4').append(',').append("true").append(System.getProperty("line.separator"));
	}

	/**
	 * Indexes each file in the inherited bundlesDir whose symbolic name is in bsnSearchSet, by
	 * name and then by version. getBsnAndVersion supplies a combined string that is split at the
	 * first underscore, so "org.eclipse.osgi_3.18.0" gives name org.eclipse.osgi and version
	 * 3.18.0; files for which it returns null are skipped. Inner maps and lists are created on
	 * first use, so every file for a name and version is kept.
	 */
	private void collectBundles(Set<String> bsnSearchSet) {
		File[] allBundles = bundlesDir.listFiles();
		for (int i = 0; i < allBundles.length; i++) {
			File bundleFile = allBundles[i];
			String bsn = null;
			String strVersion = null;
			if (!bundleFile.exists()) {
				logError("File does not exist: " + bundleFile.getAbsolutePath());
				continue;
			}
			String bsnVersion = getBsnAndVersion(bundleFile);
			if (bsnVersion == null)
				continue;
			
			int iIndexOf = bsnVersion.indexOf('_');
			bsn = bsnVersion.substring(0, iIndexOf);
			strVersion = bsnVersion.substring(iIndexOf + 1);

			if (!bsnSearchSet.contains(bsn)) {
				// Not listed, skip
				logInfo("Skipping bundle: " + bundleFile.getName());
				continue;
			}
			logInfo("Adding bundle: file=" + bundleFile.getName() + ", BSN=" + bsn + ", Ver="
					+ strVersion);
			Map<String, List<File>> versionsMap = bundlesMap.get(bsn);
			if (versionsMap == null) {
				versionsMap = new HashMap<>();
				bundlesMap.put(bsn, versionsMap);
			}
			List<File> fileList = versionsMap.get(strVersion);
			if (fileList == null) {
				fileList = new ArrayList<>();
				versionsMap.put(strVersion, fileList);
			}
			fileList.add(bundleFile);
		}

	}

	/**
	 * Starts from the first element of the set and, when Version is available, replaces it with
	 * any later element that compares greater. With {1.0.0, 1.10.0, 1.2.0} the result is 1.10.0 in
	 * any order, since Version compares numerically. An empty set returns null, which the caller
	 * reports as a missing version. If a comparison throws, that element is skipped and the scan
	 * goes on.
	 */
	private String findLatestVersion(String bsn, Set<String> set) {
		StringBuilder builder = new StringBuilder(40);
		builder.append("Available versions for bundle ").append(bsn).append(": ");
		Iterator<String> iterator = set.iterator();
		String latest = null;
		// Assign the first value
		if (iterator.hasNext()) {
			latest = iterator.next();
		}
		if (hasVersionCompare) {
			// Compare the versions
			while (iterator.hasNext()) {
				String strVersion = iterator.next();
				builder.append(strVersion).append(',');
				try {
					// If latest < strVersion
					if (compare(latest, strVersion) < 0) {
						latest = strVersion;
					}
				} catch (IllegalAccessException | InvocationTargetException e) {
					logError("Cannot compare versions. Will use the first one.", e);
				}
			}
		}
		// Remove last comma
		builder.setLength(builder.length() - 1);
		builder.append(". The latest version is: ").append(latest);
		logInfo(builder.toString());
		return latest;
	}

	/**
	 * Parses both strings with the static Version.parseVersion, invoked with a null receiver, and
	 * returns compareTo's result; a null v1 counts as lower so any version replaces it. A
	 * malformed version string surfaces as InvocationTargetException, which findLatestVersion
	 * logs.
	 */
	private int compare(String v1, String v2) throws IllegalAccessException, InvocationTargetException {
		// Latest should be assigned
		if (v1 == null)
			return -1;
		return (Integer) methodCompareTo.invoke(methodParseVersion.invoke(null, v1),
				methodParseVersion.invoke(null, v2));
	}

}
