package com.zallador.install.osgi.profiles;

import com.wm.distman.install.IInstallerAccess;
import com.zallador.install.tools.ToolException;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Stand-in for the installer's OSGi profiles service (IOSGiProfilesFactory) in the OSGi runtime: hands out
 * the profile tools of the installation the running installer names (profiles under &lt;install dir&gt;/profiles).
 */
@Component(service = IOSGiProfilesFactory.class)
public class OSGiProfilesFactoryService implements IOSGiProfilesFactory {

	@Reference
	private IInstallerAccess installerAccess;

	@Override
	public IOSGiUtils getOSGiUtils() throws ToolException {
		return OSGiProfilesFactory.getOSGiUtils(installerAccess);
	}
}
