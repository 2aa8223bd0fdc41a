/*
 * Command-line launcher that prepares a provisioning agent from a product installation before any
 * OSGi framework runs. main parses -target, -agent and -log. bootstrap then calls initParameters
 * to route logging, check the target and its plugins folder, and pick the highest-versioned OSGi
 * framework jar there. Next it builds a URLClassLoader over the agent jar and that framework jar,
 * loads the Generator class from it by reflection, and calls Generator's createAgent with the
 * paths and the loader. The URI that method returns is printed to standard output; any failure on
 * the way is logged and ends the process with exit code 1.
 */
package com.zallador.plm.sd.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Calendar;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class Bootstrapper {
	private static final String PACKAGE = "com.zallador.plm.sd.agent";
	private static final String GENERATOR = "Generator";
	
	protected static final String BUNDLES_LIST = 
			"org.eclipse.equinox.p2.director.app,com.zallador.org.eclipse.equinox.p2.director.app,com.zallador.platform.p2.actions,com.zallador.platform.p2.featurechecker,javax.xml,org.eclipse.core.jobs,org.eclipse.core.net,org.eclipse.ecf,org.eclipse.ecf.filetransfer,org.eclipse.ecf.identity,org.eclipse.ecf.provider.filetransfer,org.eclipse.equinox.app,org.eclipse.equinox.common,org.eclipse.equinox.concurrent,org.eclipse.equinox.ds,org.eclipse.equinox.frameworkadmin,org.eclipse.equinox.frameworkadmin.equinox,org.eclipse.equinox.launcher,org.eclipse.equinox.p2.artifact.repository,org.eclipse.equinox.p2.core,org.eclipse.equinox.p2.director,org.eclipse.equinox.p2.engine,org.eclipse.equinox.p2.garbagecollector,org.eclipse.equinox.p2.jarprocessor,org.eclipse.equinox.p2.metadata,org.eclipse.equinox.p2.metadata.repository,org.eclipse.equinox.p2.publisher,org.eclipse.equinox.p2.publisher.eclipse,org.eclipse.equinox.p2.repository,org.eclipse.equinox.p2.repository.tools,org.eclipse.equinox.p2.touchpoint.eclipse,org.eclipse.equinox.p2.touchpoint.natives,org.eclipse.equinox.p2.transport.ecf,org.eclipse.equinox.preferences,org.eclipse.equinox.registry,org.eclipse.equinox.security,org.eclipse.equinox.simpleconfigurator,org.eclipse.equinox.simpleconfigurator.manipulator,org.eclipse.equinox.util,org.eclipse.osgi,org.eclipse.osgi.services,org.eclipse.osgi.util,org.sat4j.core,org.sat4j.pb,org.eclipse.equinox.console,org.apache.felix.gogo.command,org.apache.felix.gogo.runtime,org.apache.felix.gogo.shell,com.zallador.platform.p2.actions,org.tukaani.xz,org.eclipse.osgi.compatibility.state";
	
	protected static final String DEFAULT_BUNDLES_SUBDIR = "plugins";
	protected static final String FRAMEWORK = "org.eclipse.osgi";
	protected static final String AGENT_SUBDIR = "install/agent";
	protected static final String AGENT_JAR = "agent.jar";
	
	protected boolean isInitialized;
	/**
	 * Class loader over the agent jar and the framework jar, created in bootstrap and passed on to
	 * createAgent. setLoader can replace it, but each bootstrap call assigns a new one.
	 */
	protected URLClassLoader loader;
	
	protected String targetSubPath;
	protected File bundlesDir;
	protected File frameworkJar;
	protected URL frameworkUrl;
	protected File agentDir;
	protected URL sharedConfigUrl;
	
	/**
	 * Every log method writes here. initParameters switches it to the -log file when that file can
	 * be opened; otherwise it stays System.out.
	 */
	protected PrintStream logStream = System.out;
	
	/**
	 * Must run before the rest of bootstrap. It fills bundlesDir, frameworkJar, frameworkUrl and
	 * agentDir, and returns false after logging the reason when the target, its plugins folder or
	 * a readable framework jar is missing. agentLocation is not examined here.
	 */
	protected boolean initParameters(String targetSubPath, String agentLocation, String logFileName){
		
		File logFile = null;		
		if (logFileName != null) {
			logFile = new File(logFileName);
		}
		try {
			// A log file that cannot be created or opened only produces an error message, and
			// logging continues on the stream already in use.
			if (logFile != null && !logFile.exists()) {
				if (!logFile.createNewFile()) {
					logError("Cannot create log file: " + logFile.getAbsolutePath()
							+ ". Default to System.out");
				}
			}
			if (logFile != null) {
				// PrintStream(File, charset) truncates an existing file, so each run starts a
				// fresh log.
				logStream = new PrintStream(logFile, "UTF-8");
			}
		} catch (Exception e) {
			logError("Cannot create log file: " + logFileName
					+ ". Default to System.out", e);
		}
		
		logInfo("Target subpath: " + targetSubPath); //$NON-NLS-1$
		File fileTargetArea = new File(targetSubPath);
		if (!fileTargetArea.exists()) {
			logError("Target install area does not exist: " + fileTargetArea.getAbsolutePath()); //$NON-NLS-1$
			return false;
		}
		this.targetSubPath = targetSubPath;
		
		logInfo("Target location: " + fileTargetArea.getAbsolutePath()); //$NON-NLS-1$
		
		// Bundles are expected directly under the target's plugins folder; for -target /opt/prod
		// that is /opt/prod/plugins.
		bundlesDir = new File(new File(targetSubPath), DEFAULT_BUNDLES_SUBDIR);
		if (!bundlesDir.exists()) {
			logError("Target bundles directory does not exist: " + bundlesDir.getAbsolutePath()); //$NON-NLS-1$
			return false;
		}
		logInfo("Bundle pool location: " + bundlesDir.getAbsolutePath()); //$NON-NLS-1$
		
		//2. Locate the framework jar in the bundles subdir 
		frameworkJar = findOsgiFrameworkJar(bundlesDir);
		// frameworkJar is null when no jar named org.eclipse.osgi_*.jar has a readable manifest
		// with name and version, and that case ends initialization.
		if(frameworkJar != null && frameworkJar.exists()){
			logInfo("Framework jar: " + frameworkJar.getAbsolutePath());
			//Convert Framework File to URL (required by URLClassLoader)
			try {
				frameworkUrl= frameworkJar.toURI().toURL();
				logInfo("Framework URL: " + frameworkUrl.toString()); //$NON-NLS-1$
			} catch (MalformedURLException e) {
				logError("Cannot create URL for the framework jar.", e); //$NON-NLS-1$
				return false;
			}
		}else{
			logError("Cannot find an OSGi Framework at " + bundlesDir.getAbsolutePath());
			return false;
		}
		
		// AGENT_SUBDIR is a relative path, so this directory resolves against the working
		// directory the JVM was started in, not against the target.
		agentDir = new File(AGENT_SUBDIR);
		
		isInitialized = true;
		return true;
	}
	
	/**
	 * Returns the URI produced by the agent jar's Generator, or null after logging when any step
	 * fails; main turns null into exit code 1. Each step depends on the one before it, so the
	 * first failure stops the sequence.
	 */
	private URI bootstrap(String targetSubPath, String agentLocation, String logFileName) {
		//1. Validate and store parameters
		boolean success = initParameters(targetSubPath, agentLocation, logFileName);
		if(!success){
			return null;
		}
				
		//1. Create Classloader for the provisioning-level code
		File agentJar = new File(agentDir, AGENT_JAR);
		if(!agentJar.exists()){
			logError("Cannot find agent jar: " + agentJar.getAbsolutePath());
			return null;
		}
		URL agentJarUrl = null;
		try {
			agentJarUrl = agentJar.toURI().toURL();
		} catch (MalformedURLException e) {
			logError("Cannot create agent jar URL for file " + agentJar.getAbsolutePath(), e);
			return null;
		}
		
		// Both jars form one search path whose parent is this class's own loader, so Generator can
		// see the chosen framework classes as well as those on the launcher's class path.
		URL[] urls = {agentJarUrl, frameworkUrl};
		
		loader = URLClassLoader.newInstance(urls, Bootstrapper.class.getClassLoader());

		//2. Create a provisioning agent
		//2.1 Find the Generator class in the agent jar
		String generatorClassName = PACKAGE + "." + GENERATOR;
		Class<?> generatorClass = null;
		try {
			generatorClass = loader.loadClass(generatorClassName);
		} catch (ClassNotFoundException e) {
			logError("Cannot load class " + generatorClassName, e);
			return null;
		}
		//2.2 Instantiate the agent
		Constructor<?> constructor = null;
		try {
			constructor = generatorClass.getConstructor();
		} catch (SecurityException | NoSuchMethodException e) {
			logError("Cannot get constructor of class " + generatorClassName, e);
			return null;
		}
		Object generator = null;
		try {
			generator = constructor.newInstance();
		} catch (IllegalArgumentException | InstantiationException
				| IllegalAccessException | InvocationTargetException e) {
			logError("Cannot create an instance of class " + generatorClassName, e);
			return null;
		}
		
		//3. Call createAgent(String, String, String, URLClassLoader) on the generator instance
		Method createAgentMethod = null;
		try {
			createAgentMethod = generatorClass.getMethod("createAgent", String.class, String.class, String.class, URLClassLoader.class);
		} catch (SecurityException | NoSuchMethodException e) {
			logError("Cannot find method createAgent() in class " + generatorClassName, e);
			return null;
		}
		URI agentURI = null;
		try {
			// Arguments are passed on as given on the command line, so agentLocation and
			// logFileName may be null. An exception thrown inside createAgent arrives wrapped in
			// InvocationTargetException and is logged with that wrapper.
			agentURI = (URI) createAgentMethod.invoke(generator, targetSubPath, agentLocation,  logFileName, loader);
		} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
			logError("Cannot execute method createAgent() for class "
					+ generatorClassName, e);
			return null;
		}
		
		//4. Return the URI
		return agentURI;
	}
	
	/**
	 * Accepts only regular files whose name starts with org.eclipse.osgi_ and ends in .jar, such
	 * as org.eclipse.osgi_3.10.0.jar; a directory with such a name is rejected.
	 */
	private static class MyFilenameFilter implements FilenameFilter{

		public MyFilenameFilter() {
			super();
		}
		
		public boolean accept(File dir, String name) {
			File file = new File(dir,  name);
			if(file.isDirectory()){
				return false;
			}
			
			//Is this a framework jar?
			if(name.startsWith(FRAMEWORK + "_") && name.endsWith(".jar")){
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Find the framework jar with the highest version at [install]/plugins
	 * 
	 * @param bundlesDir
	 * @return the framework jar, or null if none was found
	 */
	private File findOsgiFrameworkJar(File bundlesDir){
		// listFiles returns null when bundlesDir cannot be listed, and that is handled the same
		// way as finding no jars.
		File[] frameworkJars = bundlesDir.listFiles(new MyFilenameFilter());
		
		if(frameworkJars == null || frameworkJars.length == 0){
			return null;
		}
		
		File frameworkJar = null;
		//It could be more then one framework. Choose with highest version
		String frameworkVersion = null;
		
		for(int i=0; i<frameworkJars.length; i++){
			File file = frameworkJars[i];
			//Must have an OSGi manifest with Bundle-SymbolicName and Bundle-Version
			String bsnVersion = getBsnAndVersion(file);
			// A jar whose manifest lacks a name or a version is skipped with a warning instead of
			// failing the whole search.
			if(bsnVersion == null){
				logWarn("Broken framework jar found: " + file.getAbsolutePath());
				continue;
			}
			// The version is taken after the first underscore of the manifest identity, not from
			// the file name. Since org.eclipse.osgi contains no underscore,
			// "org.eclipse.osgi_3.10.0.v1" yields "3.10.0.v1".
			String strVersion = bsnVersion.substring(bsnVersion.indexOf('_')+1);
			//compare strVersion with the saved version. Save higher
			int comp = compareVersions(frameworkVersion, strVersion);
			if(comp<0){
				//strVersion > frameworkVersion
				frameworkVersion = strVersion;
				frameworkJar = file;
			}
		}
		return frameworkJar;
	}
	
	/**
	 * Read bsn and version from Bundle-SymbolicName and Bundle-Version attributes
	 * of an jar manifest. Supported are only .jar files
	 * 
	 * @param bundleFile
	 * @return bundle identity in the format: bsn_version, like org.eclipse.osgi_1.2.3.v20140131_0828
	 */
	protected String getBsnAndVersion(File bundleFile){
		
		//Is bundle available?
		if(bundleFile.isDirectory()){
			return null;
		}
		//If it's a jar, try to read the manifest
		FileInputStream fis = null;
		JarInputStream jar = null;
		try {
			// Returns null after a warning when the jar has no manifest or lacks either attribute.
			// An IOException is printed to standard error, not to logStream, and also gives null.
			fis = new FileInputStream(bundleFile);
			jar = new JarInputStream(fis);
			Manifest mf = jar.getManifest();
			if (mf == null) {
				logWarn("Missing or incorrect manifest in bundle file " + bundleFile.getName()); //$NON-NLS-1$
				return null;
			}
			
			//Check Bundle-SymbolicName attribute and cut the ";singleton=true" if present.
			Attributes attrs = mf.getMainAttributes();
			
			String bsn = attrs.getValue("Bundle-SymbolicName");
			if (bsn == null) {
				logWarn("Missing attribute Bundle-SymbolicName in bundle file " + bundleFile.getName()); //$NON-NLS-1$
				return null;
			}
			// Only the text before the first ';' is kept, so "org.eclipse.osgi;singleton:=true"
			// becomes "org.eclipse.osgi". A ';' at position 0 is left in place.
			int singletonIndex = bsn.indexOf(';');
			if (singletonIndex > 0) {
				bsn = bsn.substring(0, singletonIndex);
			}
			
			String strVersion = attrs.getValue("Bundle-Version");
			if (strVersion == null) {
				logWarn("Missing attribute Bundle-Version in bundle file " + bundleFile.getName()); //$NON-NLS-1$
				return null;
			}
		
			return bsn + '_' + strVersion;
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Both streams are closed in the finally block, so the file is released on every
			// return path, including the early null returns.
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(jar != null){
				try {
					jar.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Compare OSGi package versions
	 * 
	 * @param ver1
	 * @param ver2
	 * @return -1 if ver1 is lower than ver2, 0 if versions are equals, +1 otherwise
	 */
	protected int compareVersions(String ver1, String ver2) {
		logInfo("Compare framework versions: " + ver1 + " vs " + ver2);
		// A null version ranks below any non-null one, and two nulls are equal;
		// findOsgiFrameworkJar relies on this for its initial null.
		if(ver1 == null){
			if(ver2 == null){
				return 0;
			}
			return -1;
		}else if(ver2 == null){
			return 1;
		}
		
		if (ver1.equals(ver2)) {
			return 0;
		} else {
			String tail1 = ver1;
			String tail2 = ver2;
			
			//major, minor and micro groups
			for (int groupIndex = 1; groupIndex < 4; ++groupIndex) {
				int g1=0;
				try{
					g1 = Integer.parseInt(matchGroup(tail1));
					int index = tail1.indexOf(46);
					// A segment with no following dot, such as "3.10" lacking a qualifier, leaves
					// an empty tail, so any further segment on that side counts as missing.
					if(index < 0){
						tail1 = "";
					} else {
						tail1 = tail1.substring(index + 1);
					}
				}catch(NumberFormatException e){
					// A missing or non-numeric group in ver1, checked before ver2's group, makes
					// ver1 the lower version. For "3" vs "3.1" the result is -1, because the
					// second group of "3" is empty and parseInt rejects it.
					return -1;
				}
				
				int g2=0;
				try{
					g2 = Integer.parseInt(matchGroup(tail2));
					int index = tail2.indexOf(46);
					if(index < 0){
						tail2 = "";
					} else {
						tail2 = tail2.substring(index + 1);
					}
				}catch(NumberFormatException e){
					// Likewise, a missing or non-numeric group in ver2 makes ver2 lower: "3.1.0"
					// vs "3.1" gives 1, because the third group of "3.1" is empty.
					return 1;
				}
				
				if (g1 < g2) {
					return -1;
				}
				if (g1 > g2) {
					return 1;
				}
			}

			// Once all three groups match, the remaining qualifiers are compared as text with
			// String.compareTo, which can return any negative or positive number rather than just
			// -1 or 1. For example "3.10.0.v2" vs "3.10.0.v1" gives a positive result; the caller
			// tests only the sign.
			return tail1.compareTo(tail2);
		}
	}
	
	/**
	 * Returns the text before the first dot, or the whole string when it has none. For an empty
	 * string it returns "", which the callers' parseInt rejects.
	 */
	private String matchGroup(String version){
		int index = version.indexOf(46);
        if (index < 0) {
            index = version.length();
        }
        return version.substring(0, index);
	}
	
	protected void logError(String message){
		logError(message, null);
	}
	
	/**
	 * The stack trace goes to the same stream as the message, so with -log it ends up in the log
	 * file.
	 */
	protected void logError(String message, Throwable t){
		logStream.println("[ERROR] " + message);
		if(t != null){
			t.printStackTrace(logStream);
		}
	}

	protected void logInfo(String message){
		logStream.println("[INFO] " + message);
	}
	
	protected void logWarn(String message){
		logStream.println("[Warning] " + message);
	}
	
	/**
	 * Always written to System.out, because main calls it before any Bootstrapper, and so any log
	 * file, exists.
	 */
	protected static void printUsage() {
		System.out
				.println("Usage: java -jar file:" + AGENT_SUBDIR
						+ "/" + AGENT_JAR
						+ " -target <target-repository>"
						+ " -agent <directory-to-create-agent>"
						+" -log <log-file>");
	}
	
	/**
	 * Exits with 1 on bad arguments or a failed bootstrap, and prints the agent URI on success. At
	 * least two arguments are required and -target is mandatory, while -agent and -log are
	 * optional.
	 */
	public static void main(String[] args){
		//Validating arguments
		int minArgs = 2;
		int maxArgs = 6;
		
		if (args == null || args.length < minArgs) {
			printUsage();
			System.exit(1);
		}
		
		String targetSubPath = null;
		String logFileName = null;
		String agentLocation = null;
		
		int argIndex = 0;
		// Flags match case-insensitively, and only the first six entries, three flag-value pairs,
		// are examined; with eight arguments the fourth pair is ignored without a message. A
		// repeated flag keeps its last value, and any unknown token prints usage and exits.
		while(argIndex < args.length && argIndex < maxArgs){
			if("-target".equalsIgnoreCase(args[argIndex])){
				argIndex++;
				// A flag in the last position has no value; this is treated as a missing value and
				// ends with usage.
				targetSubPath = argIndex < args.length ? args[argIndex] : null;
				if (targetSubPath == null) {
					printUsage();
					System.exit(1);
				}
				argIndex++;
				continue;
			}//if
			if("-agent".equalsIgnoreCase(args[argIndex])){
				argIndex++;
				agentLocation = argIndex < args.length ? args[argIndex] : null;
				argIndex++;
				if (agentLocation == null) {
					printUsage();
					System.exit(1);
				}
				continue;
			}//if
			if("-log".equalsIgnoreCase(args[argIndex])){
				argIndex++;
				logFileName = argIndex < args.length ? args[argIndex] : null;
				argIndex++;
				if (logFileName == null) {
					printUsage();
					System.exit(1);
				}
				continue;
			}
			//Unknown parameter
			printUsage();
			System.exit(1);
		}//while
		// -target can still be absent when only the other flags were given, as in "-agent a -log
		// b".
		if (targetSubPath == null) {
			printUsage();
			System.exit(1);
		}
		
		//Execute the bootstrapper
		Bootstrapper bootstrapper = new Bootstrapper();
		bootstrapper.logInfo("Agent bootstrapper started at " + Calendar.getInstance().getTime().toString()); //$NON-NLS-1$
		
		// bootstrap may switch the log stream to the log file, so the start message above goes to
		// System.out while later messages, including the end message, go to the file.
		URI fileAgentConfigDir = bootstrapper.bootstrap(targetSubPath, agentLocation,  logFileName);
		
		bootstrapper.logInfo("Agent bootstrapper ends at " + Calendar.getInstance().getTime().toString()); //$NON-NLS-1$
		if (fileAgentConfigDir == null) {
			System.exit(1);
		}
		//The provisioning agent is created successfully. The agent installation location
		//is returned as an URI, so print it to STDOUT
		System.out.println(fileAgentConfigDir.toString());
	}
	/**
	 * Replaces the class loader field. bootstrap assigns its own loader, so a value set here lasts
	 * only until the next bootstrap call.
	 */
	public void setLoader(URLClassLoader loader) {
		this.loader = loader;
	}
}
