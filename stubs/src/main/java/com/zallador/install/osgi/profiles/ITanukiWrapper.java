package com.zallador.install.osgi.profiles;

import java.io.File;

/**
 * Stand-in for the installer's ITanukiWrapper: the service wrapper of OSGi profiles (its
 * configuration configuration/wrapper.conf and the start script bin/&lt;service name&gt;).
 */
public interface ITanukiWrapper {

	/** Writes (use true) or removes the profile's wrapper configuration and start script. */
	void setUseWrapper(IOSGiProfile profile, boolean use);

	/** Sets a line of the profile's wrapper configuration. */
	void setCustomProperty(IOSGiProfile profile, String key, String value);

	boolean registerWindowsService(IOSGiProfile profile) throws UnsupportedPlatformException;

	boolean unregisterWindowsService(IOSGiProfile profile) throws UnsupportedPlatformException;

	/** @return the wrapper executable of the platform, null when missing */
	File getWrapperExecutable();

	/** @return the profile's wrapper configuration, null when missing */
	File getWrapperConf(IOSGiProfile profile);

	/** @return the profile's start script, null when missing */
	File getWrapperScript(IOSGiProfile profile);
}
