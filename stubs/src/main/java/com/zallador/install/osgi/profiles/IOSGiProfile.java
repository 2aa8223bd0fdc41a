package com.zallador.install.osgi.profiles;

import com.zallador.install.tools.ToolException;

import java.io.File;
import java.util.Properties;

/**
 * Stand-in for the installer's IOSGiProfile: an OSGi profile of an installation, i.e. a folder
 * under &lt;install dir&gt;/profiles with its configuration, start scripts and installed features.
 */
public interface IOSGiProfile {

	enum ProfileType {
		MINIMAL
	}

	String getName();

	File getProfileDir();

	File getConfigDir();

	File getBinDir();

	/** @return the profile's configuration as held in memory */
	IOSGiProperties getProperties();

	/** @return the configuration read again from disk, null when the profile has none stored */
	IOSGiProperties loadConfiguration() throws OSGiException;

	/** Writes the configuration held in memory to disk. */
	void storeConfiguration() throws OSGiException;

	/** Stops the profile's running process, if any; @return false when it could not be stopped */
	boolean stop();

	/** Creates the profile and installs the main features from the repositories. */
	void installMainFeature(ProfileType type, String[] features, File[] artifactRepositories,
			File[] metadataRepositories) throws ToolException;

	void uninstallMainFeature(ProfileType type, String[] features, File[] artifactRepositories,
			File[] metadataRepositories) throws ToolException;

	/** @return the installed features, feature ID to profile type */
	Properties listInstalledFeatures(boolean rootsOnly) throws ToolException;

	/** Deletes the profile folder. */
	void delete() throws ToolException;
}
