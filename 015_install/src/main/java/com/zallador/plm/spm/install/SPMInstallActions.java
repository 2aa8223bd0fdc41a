/*
 * Drives the install and uninstall of one product profile as a series of progress-panel steps.
 * beginPanel shows a status line and calls init, which gets the tool, OSGi and wrapper helpers and
 * asks the subclass's initSteps for the step count. executePanel then runs the step stored under
 * each remaining work-unit count and turns a failed step into a bundle-based installer error.
 * Install steps build the profile properties, pick free ports, install the main feature and
 * register the instance. Uninstall steps record the installed features so they can be removed
 * before the profile is deleted or unregistered.
 */
package com.zallador.plm.spm.install;

import com.zallador.distman.utils.InstallerUtils;
import com.zallador.distman.utils.SimplifiedInstallerProgressGroupPanel;
import com.zallador.install.osgi.profiles.IOSGiPortsEnv;
import com.zallador.install.osgi.profiles.IOSGiProfile;
import com.zallador.install.osgi.profiles.IOSGiProperties;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.osgi.profiles.ITanukiWrapper;
import com.zallador.install.osgi.profiles.OSGiException;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;
import com.zallador.install.tools.IEnvironmentHelper;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.IVarsSubstitute;
import com.zallador.install.tools.IWinTool;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.ISAGEnvironment;
import com.wm.distman.install.ISAGEnvironmentManager;
import com.wm.distman.install.ISudoActionsManager;
import com.wm.distman.install.InstallerError;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

public abstract class SPMInstallActions extends SimplifiedInstallerProgressGroupPanel
		implements
			ISPMDefaults,
			ISPMInstallSteps {

	/**
	 * Panel ID used as the prefix of every debug-log line written by the print methods.
	 */
	private static final String ID = SPMInstallActions.class.getSimpleName();
	/**
	 * Filled by init with the first product found for getProductProp(); stays null when no product
	 * matches.
	 */
	protected String productID = null;
	protected IOSGiProfile profile;

	protected IOSGiUtils osgiUtils;
	protected IOSGiProperties profileProperties;
	protected ITanukiWrapper serviceWrapper;

	protected ITools tools;
	protected IWinTool winTool;
	protected IEnvironmentHelper envHelper;
	protected IVarsSubstitute varsSubst;

	protected IOSGiPortsEnv portsEnv;
	protected String oldServiceName = null;
	protected String oldServiceDisplayName = null;
	
	protected File platformInstallDir;
	
	protected boolean isInstallingService = false;

	/**
	 * Maps a remaining work-unit count to the step that executePanel runs for it.
	 */
	protected ISPMInstallSteps.Steps steps;

	/**
	 * Set by getInstalledFeatures and read only by the uninstall branch of configureFeatures, so
	 * it must be recorded before a partial uninstall removes features.
	 */
	private String[] installedFeatures;
	
	protected abstract String getProductProp();

	protected abstract String getStatusLineID();
	
	/**
	 * Creates default Tomcat HTTP properties
	 * 
	 * @param httpPort
	 * @param httpsPort
	 * @return default HTTP properties
	 */
	private Properties getHTTPProperties(String httpPort, String httpsPort) {
		// Requires profileProperties, which setDefaultProfileProps assigns; the defaults are then
		// narrowed to a small thread pool.
		Properties result = profileProperties.getDefaultTomcatHTTPProperties(
				httpPort, httpsPort);
		result.setProperty("maxThreads", "10");
		result.setProperty("minSpareThreads", "0");
		result.setProperty("maxSpareThreads", "1");
		return result;
	}

	/**
	 * Creates default Tomcat HTTPS properties
	 * 
	 * @param httpsPort
	 * @return default HTTPS properties
	 */
	private Properties getHTTPSProperties(String httpsPort) {
		Properties result = profileProperties
				.getDefaultTomcatHTTPSProperties(httpsPort);

		// The keystore is resolved under the profile's config directory as
		// security/demo-keystore.jks and stored as an absolute path.
		File targetKeystorFile = new File(profile.getConfigDir(), "security"
				+ File.separator + "demo-keystore.jks");
		result.setProperty("keystoreFile", targetKeystorFile.getAbsolutePath());
		// The password moves from the plain keystorePass key to the @secure.-prefixed key, and the
		// plain key is removed so only one entry remains.
		result.setProperty("@secure.keystorePass", "manage");
		result.remove("keystorePass");
		result.setProperty("maxThreads", "10");
		result.setProperty("minSpareThreads", "0");
		result.setProperty("maxSpareThreads", "1");
		result.setProperty("keyAlias", "spmnode");

		return result;
	}

	/**
	 * Configures product's display name
	 * 
	 */
	private void configureProductDisplayName() {
		String productDisplayName = "Acme Platform Manager 10.7";

		if (DistManUtils.isAnyWindows()) {
			// Fallback ID if the Windows tool fails; the failure is registered as an error but the
			// display name is still set, for example with the suffix " (1)".
			int installerID = 1;
			try {
				installerID = winTool.getInstallerID();
			} catch (ToolException e) {
				registerError("Failed to get Installer ID. Used default "
						+ installerID + ".\nReason: " + e.getMessage());
			}
			productDisplayName += " (" + installerID + ")";
		}

		profileProperties.setProductDisplayName(productDisplayName);
	}

	/**
	 * Sets service name, service display name and service description properties
	 * 
	 */
	private void setServiceInfo() {
		printDebug("setServiceInfo: ENTER");

		profileProperties.setDefaultServiceName("sagspm");

		StringBuilder serviceDisplayName = new StringBuilder();
		serviceDisplayName.append("Acme Platform Manager 10.7");
		profileProperties.setDefaultServiceDisplayName(serviceDisplayName.toString());

		profileProperties.setServiceDescription("Acme Platform Manager 10.7");
		// Called after the name and display name are set, so the service ID is derived once all
		// service info is in place.
		profileProperties.calculateServiceID("10.7", "107");

		printDebug("setServiceInfo: EXIT");
	}

	/**
	 * Configures (install/uninstall) features of profile's main feature
	 * 
	 * @param isInstall
	 * @throws ToolException 
	 */
	private void configureFeatures(boolean isInstall) throws ToolException {
		// The list copy is turned straight back into an array; the feature names themselves come
		// from spmFeatures.
		List<String> featuresList = new ArrayList<String>(Arrays.asList(spmFeatures));
		String[] features = featuresList.toArray(new String[featuresList.size()]);
		
		File[] dependentRepositories = osgiUtils.collectDependentRepositories(getProductProp(), true, false);
		
		// Artifact and metadata repositories are built the same way: every dependent repository of
		// the product plus the platform artifacts repository, last.
		List<File> artRepos = new ArrayList<File>(Arrays.asList(dependentRepositories));
		artRepos.add(osgiUtils.getPlatformArtifactsRepository());
		File[] artRepositories = artRepos.toArray(new File[artRepos.size()]);
		
		List<File> metaRepos = new ArrayList<File>(Arrays.asList(dependentRepositories));
		metaRepos.add(osgiUtils.getPlatformArtifactsRepository());
		File[] metaRepositories = metaRepos.toArray(new File[metaRepos.size()]);
		
		if (isInstall) {
			// Profile properties and ports must be prepared before the main feature is installed
			// with the MINIMAL profile type.
			setDefaultProfileProps();
			profile.installMainFeature(IOSGiProfile.ProfileType.MINIMAL, features, artRepositories, metaRepositories);
			
		} else { // uninstalling
			// On a full uninstall nothing is removed here, because deleteProfile deletes the whole
			// profile directory instead.
			if (!installerAccess.isFullUninstall()) {
				profile.uninstallMainFeature(IOSGiProfile.ProfileType.MINIMAL, installedFeatures, artRepositories, metaRepositories);
			}
		}
	}

	/**
	 * Subclasses build the step map and return how many work units it holds; the panel argument is
	 * this instance.
	 */
	abstract int initSteps(boolean install, Object panel);

	/**
	 * Initializes SPM profile
	 * 
	 * @param install true if install - false if uninstall
	 * @return steps in case of no errors or 0 (zero) if there are errors
	 */
	protected int init(boolean install) {
		printDebug("init: ENTER");

		// Only the first matching product is kept; with no match productID stays null and init
		// still goes on.
		String[] products = InstallerUtils.findProducts(installerAccess, getProductProp(), true, false);
		if(products!=null && products.length > 0) {
			productID = products[0];
		}
		
		try {
			printDebug("Getting ITools interface...");
			tools = InstallerToolsFactory.getTools(installerAccess);
			printDebug("Getting IEnvironmentHelper interface...");
			envHelper = InstallerToolsFactory.getEnvironmentHelper(installerAccess);
			// The Windows tool is fetched only on Windows, so winTool stays null on other systems
			// and is only used behind the same check.
			if (DistManUtils.isAnyWindows()) {
				printDebug("Getting IWinTool interface...");
				winTool = InstallerToolsFactory.getWinTool(installerAccess);
			}
			printDebug("Getting IOSGiUtils interface...");
			osgiUtils = OSGiProfilesFactory.getOSGiUtils(installerAccess);
			printDebug("Getting ITanukiWrapperTools interface...");
			serviceWrapper = OSGiProfilesFactory.getTanukiWrapperTools(installerAccess);
			printDebug("Getting OSGi platform directory...");
			platformInstallDir = osgiUtils.getPlatformDir();
			
			printDebug("Getting object for getting ports from the environment...");
			portsEnv = osgiUtils.getPortsEnv();
			printDebug("Getting IVarsSubstitute interface...");
			varsSubst = InstallerToolsFactory.getVarsSubstitute(installerAccess);
		} catch (ToolException e) {
			// Any helper lookup failure aborts init: the error is registered and 0 is returned, so
			// the panel has no steps to run.
			registerError((install ? "Profile installation" : "Profile uninstallation") + " cannot proceed.");
			DebugLog.printStackTrace(e);
			printDebug("init: EXIT");
			return 0;
		}

		int steps = initSteps(install, this);
		printDebug("init: EXIT");
		return steps;
	}

	/**
	 * Sets default profile properties 
	 * @throws OSGiException 
	 * 
	 */
	protected void setDefaultProfileProps() throws OSGiException {
		printDebug("setDefaultProfileProps: ENTER");

		// profileProperties is assigned here; methods that read it (service info, display name,
		// HTTP properties) depend on this running first.
		profileProperties = profile.getProperties();
		profileProperties.setProductName(getProductProp());
		profileProperties.setInstallService(true);

		setServiceInfo();
		configureProductDisplayName();

		//-- configuring console's port
		portsEnv.addPort(IOSGiPortsEnv.Ports.CONSOLE, Integer.parseInt((String)(getGlobalVar("SPM.HTTPS_PORT"))) + 2);
		// Ports found in the environment for this profile name replace the defaults and are marked
		// as changed, so the probing below leaves them as they are.
		portsEnv = osgiUtils.checkPortsFromEnv(portsEnv, profile.getName());
		for (IOSGiPortsEnv.Ports portKey : IOSGiPortsEnv.Ports.values()) {
			int oldPortValue = portsEnv.getPort(portKey);
			// Only ports that have a value of at least 1 and were not set from the environment are
			// probed.
			if (oldPortValue >= 1 && !portsEnv.isChanged(portKey)) {
				int result = 0;
				// Each busy port is raised by 110 until validatePort returns 0 (free) or a
				// negative value; for example, busy 8092 becomes 8202 and is checked again.
				while ((result = InstallerUtils.validatePort(portsEnv.getPort(portKey))) > 0) {
					int port = portsEnv.getPort(portKey);
					printDebug("Port [" + port + "] is used. Trying with port " + (port + 110));
					portsEnv.setPort(portKey, port + 110);
				}

				// A non-zero result after the loop restores the port's starting value and
				// registers an error; for example 65500 busy moves to 65610, which is out of
				// range, so 65500 is put back.
				if (result != 0) {
					registerError("Port " + portKey.name() + (result < 0 ? " is out of range." : " is used. Default port value will be used."));
					portsEnv.setPort(portKey, oldPortValue);	
				}
			}
		}
		
		profileProperties.setConsolePort(Integer.toString(portsEnv.getPort(IOSGiPortsEnv.Ports.CONSOLE)));
		
		printDebug("setDefaultProfileProps: EXIT");
	}

	/**
	 * Creates OSGi profile and installs its main feature
	 * 
	 * @throws ToolException
	 */
	protected void createProfile() throws ToolException {
		// Features are installed before the instance is registered, so a failed install throws
		// ToolException and leaves no registration behind.
		configureFeatures(true);

		osgiUtils.registerInstance(getProductProp(),
				profile.getName(), profile.getName());
	}

	/**
	 * Deletes OSGi profile
	 * 
	 * @throws ToolException
	 */
	protected void deleteProfile() throws ToolException {
		// A full uninstall removes the profile directory outright; otherwise the recorded features
		// are uninstalled first and then the profile is deleted. Both paths unregister the
		// instance.
		if (installerAccess.isFullUninstall()) {
			tools.delete(profile.getProfileDir());
		} else {
			configureFeatures(false);

			profile.delete();
		}
		
		osgiUtils.unRegisterInstance(getProductProp(), profile.getName());
	}

	/**
	 * Performs product specific configurations.
	 * @param isInstall
	 */
	protected void configureProfile(boolean isInstall) {
		//-- to be overridden
	}    

	/**
	 * Configures custom java setings
	 */
	protected void configureCustomJavaSettings() {
		// Wrapper restart settings and the legacy merge-sort switch are applied on every platform;
		// only the memory settings below depend on the OS.
		serviceWrapper.setCustomProperty(profile,
				"wrapper.successful_invocation_time", "10");
		serviceWrapper.setCustomProperty(profile,
				"wrapper.restart.reload_configuration", "TRUE");
		serviceWrapper.setCustomProperty(profile,
				"wrapper.java.additional.10",
				"-Djava.util.Arrays.useLegacyMergeSort=true");

		//-- on AIX and zLinux keep default memory settings
		if (!DistManUtils.isAIX() && !DistManUtils.isLinuxS390X()) {
			serviceWrapper.setCustomProperty(profile,
					"wrapper.java.initmemory", "32");
			osgiUtils.setCustomSetEnv(profile, "JAVA_MIN_MEM",
					"32M");
			osgiUtils.setCustomSetEnv(profile, "JAVA_MAX_PERM_SIZE",
					"98M");
		} else {
			printInfo("On zLinux and AIX keep default Java memory settings");
		}
	}

	/**
	 * Copies additional data when profile is created.
	 * @throws ToolException
	 */
	protected void copySPMAdditionalData() throws ToolException {

	}

	protected void deleteBMFiles(boolean isSource) throws ToolException {
	}

	/**
	 * Substitutes (and updates) jaas config file.
	 * @throws ToolException 
	 */
	protected void substituteJaasConfig() throws ToolException {	
	}

	/**
	 * Gets list of installed features
	 * 
	 * @throws ToolException 
	 */
	protected void getInstalledFeatures() throws ToolException {
		printDebug("getInstalledFeatures: ENTER");

		// The keys of the returned properties are taken as the feature names; their order follows
		// the Properties key set.
		Properties installedFeaturesProp = profile.listInstalledFeatures(true);
		installedFeatures = installedFeaturesProp.keySet().toArray(new String[installedFeaturesProp.size()]);
		printDebug("Installed features: " + Arrays.toString(installedFeatures));

		printDebug("getInstalledFeatures: EXIT");
	}	

	/**
	 * Creates rc/d script for unix
	 * @throws OSGiException 
	 * 
	 */
	protected void createSudoRcScript() throws OSGiException {

		printDebug("createSudoRcScript: ENTER");
		
		// The busy cursor is cleared both on the normal exit and before rethrowing, so a failed
		// registration does not leave it on.
		setBusyCursor(true);

		String scriptName = profile.getProperties().getServiceName();
		// Drops the first three characters of the service name; with the default "sagspm" this
		// gives "spm". A name shorter than three characters throws
		// StringIndexOutOfBoundsException.
		String baseName = scriptName.substring(3); 
		String binPath = profile.getBinDir().getAbsolutePath();
		File commonBinDir = new File(installerAccess.getInstallDir(), "common"
				+ File.separator + "bin");
		String regDaemonScript = new File(commonBinDir, "daemon.sh")
				.getAbsolutePath();

		String daemonFile = binPath + File.separator + scriptName;
		ISAGEnvironmentManager sagEnvManager = installerAccess
				.getSAGEnvironmentManager();
		ISAGEnvironment sagEnv = sagEnvManager.getEnvironment(installerAccess
				.getInstallDir());
		int installerID = sagEnv.getID();

		String userName = System.getProperty("user.name");
		
		// The sudo scripts and actions are added only when a remote product ID is found; otherwise
		// the method just clears the cursor and returns.
		String[] products = InstallerUtils.findRemoteProducts(installerAccess, getProductProp(), true, false);
		if(products!=null && products.length > 0) {
			String productId = products[0];

			printDebug("Installing " + getProductProp() + " with canonical name " + productId);
			String startAction = "\"" + daemonFile + " restart\"";
			String stopAction = "\"" + daemonFile + " stop\"";

			ISudoActionsManager sudoManager = installerAccess.getSudoActionsManager();
			try {
				// The install script registers the daemon file under the current user, the base
				// name and the installer ID; the second script, registered with false, removes it
				// again with -r.
				sudoManager.addScript(productId, true, new String[] { "/bin/sh",
						regDaemonScript + " -f " + daemonFile + " -u " + userName + 
						" -n " +  baseName + " -i " + installerID });

				sudoManager.addScript(productId, false, new String[] { "/bin/sh",
						regDaemonScript + " -r  -f " + daemonFile });		

				// Start runs "restart" and stop runs "stop" on the daemon file, each through su as
				// the current user.
				sudoManager.addActionsPair(productId, true, 
						new String[] { "su", userName, "-c", startAction },
						new String[] { "su", userName, "-c", stopAction });
			} catch (IllegalArgumentException e) {
				// An IllegalArgumentException from the sudo manager is wrapped in OSGiException so
				// callers only handle the declared type.
				setBusyCursor(false);
				throw new OSGiException(e);
			}
		}

		setBusyCursor(false);

		printDebug("createSudoRcScript: EXIT");
	}
	
	protected void registerStartStop(boolean isServiceMode) throws ToolException {
		Properties mods = new Properties();
		// Every script registered below is marked to run on dependency.
		mods.setProperty("ExecuteOnDependency", "true");
		
		// Outside service mode nothing is registered.
		if (isServiceMode) { // service mode		
			String[] products = InstallerUtils.findRemoteProducts(installerAccess, getProductProp(), true, false);
			if(products!=null && products.length > 0) {

				String[] startCmd = null;
				String[] stopCmd = null;
				
				if (DistManUtils.isAnyWindows()) { // registering start/stop on Windows
					// On Windows the wrapper executable is run with -t to start and -p to stop,
					// each with the profile's wrapper configuration file.
					File wrapperExecutable = serviceWrapper.getWrapperExecutable();
					if (wrapperExecutable == null) {
						throw new ToolException("Tanuki Wrapper executable is missing.");
					}

					File wrapperConf = serviceWrapper.getWrapperConf(profile);
					if (wrapperConf == null) {
						throw new ToolException("Profile's Tanuki Wrapper configuration file is missing.");
					}

					startCmd = new String[] {
							wrapperExecutable.getAbsolutePath(), "-t", wrapperConf.getAbsolutePath() };

					stopCmd = new String[] {
							wrapperExecutable.getAbsolutePath(), "-p", wrapperConf.getAbsolutePath() };					
				} else { // registering start/stop on Unix
					// On Unix the profile's wrapper script is run through /bin/sh with start or
					// stop.
					File wrapperScript = serviceWrapper.getWrapperScript(profile);
					if (wrapperScript == null) {
						throw new ToolException("Tanuki Wrapper script file is missing.");
					}
					
					startCmd = new String[] {
							"/bin/sh", wrapperScript.getAbsolutePath(), "start" };

					stopCmd = new String[] {
							"/bin/sh", wrapperScript.getAbsolutePath(), "stop" };
				}

				// Both commands are attached to the first remote product ID, with true for the
				// start script and false for the stop script.
				installerAccess.registerProductScript(products[0], startCmd, null, true, mods);
				installerAccess.registerProductScript(products[0], stopCmd, null, false, mods);
			} else {
				throw new ToolException("Cannot find product's canonical ID.");
			}
		}
	}

	/**
	 * Write InputStream as file
	 * 
	 * @param inStream
	 * @param outFile
	 * @return 0 in case of success
	 */
	protected int writeFileStreamAsFile(InputStream inStream, String outFile) {
		printDebug("writeFileStreamAsFile: ENTER....");
		try {
			// An IOException is only logged, so 0 is returned whether or not the copy succeeds.
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
			tools.copyInputStream(inStream, out);
		} catch (IOException e) {
			printDebug("IOException while trying to save InputStream: "
					+ e.getMessage());
		}
		printDebug("writeFileStreamAsFile: EXIT....");
		return 0;
	}
	
	@Override
	public String getPanelID() {
		return ID;
	}

	@Override
	public void printError(String message) {
		DebugLog.debug(12, getPanelID() + "> " + message);
	}

	@Override
	public void printWarning(String message) {
		DebugLog.debug(13, getPanelID() + "> " + message);
	}

	@Override
	public void printInfo(String message) {
		DebugLog.debug(15, getPanelID() + "> " + message);
	}

	@Override
	public void printDebug(String message) {
		DebugLog.debug(16, getPanelID() + "> " + message);
	}

	@Override
	public void registerError(String message) {
		// Errors are recorded against the product property with severity code 0; registerWarning
		// differs only by passing 1.
		installerAccess.registerError(new InstallerError(getProductProp(),
				0, message));
	}

	public void registerWarning(String message) {
		installerAccess.registerError(new InstallerError(getProductProp(),
				1, message));
	}

	@Override
	public void registerErrorWithBundle(String bundleKey, String[] bundleArgs) {
		// The message is the key, a space, and the text looked up under productProp.key, with
		// arguments filled in only when some are given.
		if (bundleArgs == null) {
			installerAccess.registerError(new InstallerError(getProductProp(),
					0, bundleKey + " "
							+ msg(getProductProp() + "." + bundleKey)));
		} else {
			installerAccess.registerError(new InstallerError(getProductProp(),
					0, bundleKey + " "
							+ msg(getProductProp() + "." + bundleKey, bundleArgs)));
		}
	}

	public int beginPanel(boolean install) {
		String productName = msg(getProductProp() + ".displayName");
		if (install) {
			addTextBlock(getStatusLineID(), getProductProp() + ".Install.Status.text", 
					new String[] { productName });
		} else {
			addTextBlock(getStatusLineID(), getProductProp() + ".Uninstall.Status.text", 
					new String[] { productName });
		}

		// The step count returned by init becomes the panel's work units, and 0 means setup
		// failed.
		return init(install);
	}

	public void executePanel(boolean install, int workUnitsLeft) {
		// The step is looked up by the remaining work-unit count, so the keys in the steps map
		// must match the counts the progress group passes in.
		STEP step = steps.get(workUnitsLeft);
		final String displayName = msg(getProductProp() + ".displayName");
		final String msgID = getProductProp() + "." + step.getLabelId() + ".text";
		// In console mode the status line is updated directly; otherwise the footer label is
		// updated through invokeLater so Swing is only touched on the event thread.
		if (installerAccess.isConsoleInstall()) {
			setText(getStatusLineID(), msgID, new String[] { displayName });
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { 
					DMLabel footerLabel = installerAccess.getFooterLabel();
					footerLabel.setText(msg(msgID, displayName)); 
				}
			});
		}

		//-- invoking the step
		if (!step.invoke()) { // step failed
			String reason = "";
			// The reason joins the failure message with its cause's message, for example "copy
			// failed. Cause: disk full", and is empty when the step gives no reason.
			if (step.hasFailReason()) {
				Throwable e = step.getFailReason();
				reason = e.getMessage()
						+ (e.getCause() != null ? ". Cause: " + e.getCause().getMessage() : "");
				DebugLog.printStackTrace(e);
			}
			// The error key is the step's label ID plus ".error", filled with the profile name,
			// the display name and the reason; the step's failure is reported but not rethrown.
			registerErrorWithBundle(step.getLabelId() + ".error",
					new String[] { profile.getName(), displayName, reason });
		}
	}
}
