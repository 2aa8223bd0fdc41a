package com.zallador.install.osgi.profiles;

import com.wm.distman.install.IInstallerAccess;
import com.zallador.install.tools.ToolException;

import java.io.File;

/**
 * Stand-in for the installer's OSGiProfilesFactory: hands installer plug-ins the OSGi profile
 * tools of the installation being installed.
 */
public final class OSGiProfilesFactory {

	private OSGiProfilesFactory() {
	}

	/** @return the profile of the given name under &lt;install dir&gt;/profiles (not created yet) */
	public static IOSGiProfile newProfileInstance(IInstallerAccess access, String name) throws ToolException {
		return new OSGiProfile(new File(getOSGiUtils(access).getProfilesDir(), name), name);
	}

	public static IOSGiUtils getOSGiUtils(IInstallerAccess access) throws ToolException {
		if (access.getInstallDir() == null) {
			throw new ToolException("The installation directory is not known.");
		}
		return new OSGiUtils(new File(access.getInstallDir()));
	}

	public static ITanukiWrapper getTanukiWrapperTools(IInstallerAccess access) throws ToolException {
		return new TanukiWrapper(getOSGiUtils(access).getPlatformDir());
	}
}
