package com.zallador.install.osgi.profiles;

import com.zallador.install.osgi.instance.registry.IProductInstance;
import com.zallador.install.tools.ToolException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Stand-in implementation of IOSGiUtils. The product instances are registered in
 * profiles/instances.properties as "&lt;product&gt;/&lt;instance&gt;=&lt;profile&gt;"; the bundle
 * repositories are the folders common/runtime/bundles/&lt;name&gt;/eclipse.
 */
class OSGiUtils implements IOSGiUtils {

	private final File installDir;

	OSGiUtils(File installDir) {
		this.installDir = installDir;
	}

	public File getPlatformDir() {
		return new File(installDir, "common" + File.separator + "runtime");
	}

	public File getProfilesDir() {
		return new File(installDir, "profiles");
	}

	public List<String> getInstanceProfiles() {
		List<String> result = new ArrayList<>();
		File[] dirs = getProfilesDir().listFiles(File::isDirectory);
		if (dirs != null) {
			for (File dir : dirs) {
				result.add(dir.getName());
			}
		}
		result.sort(null);
		return result;
	}

	public List<IProductInstance> getProductInstances(String productId) throws ToolException {
		List<IProductInstance> result = new ArrayList<>();
		Properties registry = registry();
		for (String key : registry.stringPropertyNames()) {
			if (key.startsWith(productId + "/")) {
				String profile = registry.getProperty(key);
				result.add(() -> profile);
			}
		}
		return result;
	}

	public void registerInstance(String productId, String instanceName, String profileName) throws ToolException {
		Properties registry = registry();
		registry.setProperty(productId + "/" + instanceName, profileName);
		OSGiProfile.write(registry, registryFile());
	}

	public void unRegisterInstance(String productId, String instanceName) throws ToolException {
		Properties registry = registry();
		registry.remove(productId + "/" + instanceName);
		OSGiProfile.write(registry, registryFile());
	}

	public File[] collectDependentRepositories(String productId, boolean includeSelected, boolean includeInstalled) {
		List<File> result = new ArrayList<>();
		File[] bundleDirs = new File(getPlatformDir(), "bundles").listFiles(File::isDirectory);
		if (bundleDirs != null) {
			Arrays.sort(bundleDirs);
			for (File dir : bundleDirs) {
				File repo = new File(dir, "eclipse");
				if (repo.isDirectory() && !repo.equals(getPlatformArtifactsRepository())) {
					result.add(repo);
				}
			}
		}
		return result.toArray(new File[0]);
	}

	public File getPlatformArtifactsRepository() {
		return new File(getPlatformDir(), "bundles" + File.separator + "platform" + File.separator + "eclipse");
	}

	public IOSGiPortsEnv getPortsEnv() {
		return new OSGiPortsEnv();
	}

	public IOSGiPortsEnv checkPortsFromEnv(IOSGiPortsEnv ports, String profileName) {
		for (IOSGiPortsEnv.Ports port : IOSGiPortsEnv.Ports.values()) {
			String value = System.getenv((profileName + "_" + port.name() + "_PORT").toUpperCase(Locale.US));
			if (value != null && value.trim().matches("\\d+")) {
				ports.setPort(port, Integer.parseInt(value.trim()));
			}
		}
		return ports;
	}

	public void setCustomSetEnv(IOSGiProfile profile, String name, String value) {
		TanukiWrapper.setLine(new File(profile.getBinDir(), "setenv.sh"), name, value);
	}

	private File registryFile() {
		return new File(getProfilesDir(), "instances.properties");
	}

	private Properties registry() throws OSGiException {
		return registryFile().isFile() ? OSGiProfile.read(registryFile()) : new Properties();
	}
}
