package com.zallador.plm.sd.introspect;

import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallImageReader;
import com.wm.distman.install.MagicNumbers;

import java.io.File;
import java.util.Collection;

/**
 * The installer's introspection service: what the running installer knows about itself, its
 * platform and its servers. The installer registers it as an OSGi service.
 */
public interface InstallerService {

	/** @return the value of an installer variable, e.g. "distman/install/buildNo", or null */
	String getInstallVar(String name) throws IllegalAccessException;

	/**
	 * Gives callers of this service the installer's access interface.
	 */
	IInstallerAccess getInstallerAccess();

	/** @return the platform code of this installation, e.g. LNXAMD64 */
	String getCurrentOSPlatformString();

	/** @return the codes of all platforms the installer knows */
	String[] getKnownOSPlatformStrings();

	/** @return the release versions the installer servers offer, null when there are none */
	String[] getServerSuiteVersions();

	/** @return the helper that tells executable files by their magic numbers */
	MagicNumbers getMagicNumbersHelper();

	/** @return a reader of the installation image */
	InstallImageReader getImageReader(File image);

	/**
	 * @return the text of an installer script that installs the products and language packs,
	 *         from the image when one is given
	 */
	String generateInstallScript(Collection<String> productIds, Collection<String> languagePackIds, String imagePath);

	/** Tells the installer's listeners that the installed products changed. */
	void sendInventoryChangeEvent();
}
