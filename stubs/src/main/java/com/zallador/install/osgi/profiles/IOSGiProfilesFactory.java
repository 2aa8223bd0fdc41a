package com.zallador.install.osgi.profiles;

import com.zallador.install.tools.ToolException;

/**
 * Stand-in for the installer's IOSGiProfilesFactory: the OSGi service that hands out the OSGi
 * profile tools of an installation.
 */
public interface IOSGiProfilesFactory {

	IOSGiUtils getOSGiUtils() throws ToolException;
}
