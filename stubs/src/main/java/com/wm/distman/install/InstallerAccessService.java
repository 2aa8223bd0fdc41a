package com.wm.distman.install;

import java.io.File;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * Stand-in for the running installer, which hands IInstallerAccess to the services of the OSGi
 * runtime: it answers from the runtime's settings (framework or system properties), all named
 * "com.wm.distman.install." followed by
 * <ul>
 * <li>"installDir": the installation directory (the working directory when unset),</li>
 * <li>"config.&lt;name&gt;": a property of the installer's configuration, e.g. "config.hostname",</li>
 * <li>"var.&lt;name&gt;": an installer variable,</li>
 * <li>"location.&lt;name&gt;": a standard location,</li>
 * <li>"encryptionLevel", "fullUninstall" and "image" (the image file the installer installs from).</li>
 * </ul>
 * The installer keeps its settings in install/installer.persist of the installation directory. The runtime
 * has no installer window: the members that serve the window are not supported.
 */
@Component(service = IInstallerAccess.class)
public class InstallerAccessService implements IInstallerAccess {

	private static final String PREFIX = "com.wm.distman.install.";
	private static final String NO_WINDOW = "The OSGi runtime has no installer window";

	private BundleContext context;
	private boolean consoleInstall;
	private InstallerProductProps productProps;

	@Activate
	void activate(BundleContext bundleContext) {
		this.context = bundleContext;
	}

	private String setting(String name) {
		return context.getProperty(PREFIX + name);
	}

	@Override
	public String getInstallDir() {
		String dir = setting("installDir");
		if (dir == null) {
			dir = context.getProperty("com.zallador.install.root");
		}
		return dir != null ? dir : System.getProperty("user.dir");
	}

	@Override
	public File getStandardLocation(String name) {
		String location = setting("location." + name);
		return location != null ? new File(location) : null;
	}

	@Override
	public boolean isConsoleInstall() {
		return consoleInstall;
	}

	@Override
	public void setConsoleInstall(boolean consoleInstall) {
		this.consoleInstall = consoleInstall;
	}

	@Override
	public boolean isFullUninstall() {
		return Boolean.parseBoolean(setting("fullUninstall"));
	}

	@Override
	public String getInstallVar(String name) {
		return setting("var." + name);
	}

	@Override
	public String getConfigurationProperty(String name) {
		return setting("config." + name);
	}

	@Override
	public Locale getLocale() {
		return Locale.getDefault();
	}

	@Override
	public ResourceBundle getClientResourceBundle() {
		return null;
	}

	@Override
	public String getEncryptionLevel() {
		return setting("encryptionLevel");
	}

	@Override
	public void registerDeleteFile(File file) {
		file.deleteOnExit();
	}

	@Override
	public boolean isImageReaderInstall() {
		return setting("image") != null;
	}

	@Override
	public InstallImageReader getInstallImageReader() {
		return isImageReaderInstall() ? new InstallImageReader(new File(setting("image"))) : null;
	}

	@Override
	public ClassLoader getInstallerClassLoader() {
		return getClass().getClassLoader();
	}

	@Override
	public InstallerPersist getInstallerPersist() {
		return new InstallerPersist(new File(getInstallDir(), "install/installer.persist"));
	}

	@Override
	public void registerProductScript(String productId, String[] command, File dir, boolean start, Properties mods) {
		throw new UnsupportedOperationException(NO_WINDOW);
	}

	@Override
	public void registerError(InstallerError error) {
		throw new UnsupportedOperationException(NO_WINDOW);
	}

	@Override
	public DMLabel getFooterLabel() {
		throw new UnsupportedOperationException(NO_WINDOW);
	}

	@Override
	public ISAGEnvironmentManager getSAGEnvironmentManager() {
		throw new UnsupportedOperationException(NO_WINDOW);
	}

	@Override
	public ISudoActionsManager getSudoActionsManager() {
		throw new UnsupportedOperationException(NO_WINDOW);
	}

	@Override
	public com.wm.distman.helpers.IStartMenuPropertiesHelper createStartMenuPropertiesHelper() {
		return new com.wm.distman.helpers.StartMenuPropertiesHelper();
	}

	@Override
	public synchronized InstallerProductProps getInstallerProductProps() {
		if (productProps == null) {
			productProps = new InstallerProductProps();
			productProps.initInstallerProductProps();
			productProps.populateLocalInstallerProductProps(getInstallDir());
		}
		return productProps;
	}

	@Override
	public synchronized void setInstallerProductProps(InstallerProductProps props) {
		this.productProps = props;
	}
}
