package com.wm.distman.install;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Stand-in for the installer framework's IInstallerAccess: what the running installer tells its
 * plug-ins and services (its implementation is the installer's).
 */
public interface IInstallerAccess {

	/** @return the installation directory */
	String getInstallDir();

	/** @return a standard location of the installation, e.g. "logsDir" */
	File getStandardLocation(String name);

	boolean isConsoleInstall();

	void setConsoleInstall(boolean consoleInstall) throws IllegalAccessException;

	boolean isFullUninstall();

	/** @return the value of an installer variable, e.g. "distman/install/buildNo", or null */
	String getInstallVar(String name) throws IllegalAccessException;

	/** @return a property of the installer's configuration, e.g. "hostname", or null */
	String getConfigurationProperty(String name);

	Locale getLocale();

	ResourceBundle getClientResourceBundle();

	/** @return the encryption level the installer uses for server connections */
	String getEncryptionLevel();

	/** Registers a file to delete when the installer ends. */
	void registerDeleteFile(File file);

	/** @return true when the installer installs from an image */
	boolean isImageReaderInstall();

	/** @return the reader of the image the installer installs from */
	InstallImageReader getInstallImageReader();

	ClassLoader getInstallerClassLoader();

	/** @return the settings the installer keeps for the installation */
	InstallerPersist getInstallerPersist();

	/**
	 * Registers the command that starts (start true) or stops the product, run in the directory
	 * (null for the installation directory); mods holds options such as "ExecuteOnDependency".
	 */
	void registerProductScript(String productId, String[] command, File dir, boolean start, java.util.Properties mods);

	/** Registers an error or warning the installer shows at the end. */
	void registerError(InstallerError error);

	/** @return the status label in the footer of the installer window */
	DMLabel getFooterLabel();

	ISAGEnvironmentManager getSAGEnvironmentManager();

	ISudoActionsManager getSudoActionsManager();

	/** @return a helper that creates start menu items in the installation's start menu folder */
	com.wm.distman.helpers.IStartMenuPropertiesHelper createStartMenuPropertiesHelper();

	/** @return the product properties the installer knows (installed products and those it reads) */
	InstallerProductProps getInstallerProductProps();

	/** Replaces the product properties the installer knows. */
	void setInstallerProductProps(InstallerProductProps props) throws IllegalAccessException;
}
