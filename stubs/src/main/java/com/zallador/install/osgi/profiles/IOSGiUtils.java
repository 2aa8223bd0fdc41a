package com.zallador.install.osgi.profiles;

import com.zallador.install.osgi.instance.registry.IProductInstance;
import com.zallador.install.tools.ToolException;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the installer's IOSGiUtils: the OSGi platform and profiles of an installation and
 * the registry of product instances.
 */
public interface IOSGiUtils {

	/** @return the OSGi platform folder, &lt;install dir&gt;/common/runtime */
	File getPlatformDir();

	/** @return the folder that holds the profiles, &lt;install dir&gt;/profiles */
	File getProfilesDir();

	/** @return the names of the profiles in the profiles folder */
	List<String> getInstanceProfiles();

	/** @return the registered instances of the product */
	List<IProductInstance> getProductInstances(String productId) throws ToolException;

	void registerInstance(String productId, String instanceName, String profileName) throws ToolException;

	void unRegisterInstance(String productId, String instanceName) throws ToolException;

	/** @return the bundle repositories of the installation other than the platform's */
	File[] collectDependentRepositories(String productId, boolean includeSelected, boolean includeInstalled);

	/** @return the repository of the platform's own bundles */
	File getPlatformArtifactsRepository();

	/** @return an empty set of ports */
	IOSGiPortsEnv getPortsEnv();

	/**
	 * Sets the ports given in the environment as &lt;PROFILE&gt;_&lt;PORT&gt;_PORT (e.g.
	 * SPM_CONSOLE_PORT) and marks them changed. @return the ports to use from here on
	 */
	IOSGiPortsEnv checkPortsFromEnv(IOSGiPortsEnv ports, String profileName);

	/** Sets an environment variable in the profile's bin/setenv.sh that its start script reads. */
	void setCustomSetEnv(IOSGiProfile profile, String name, String value);
}
