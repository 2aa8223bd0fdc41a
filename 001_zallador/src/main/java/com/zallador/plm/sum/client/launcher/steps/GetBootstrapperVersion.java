/*
 * Reads the ProfileArtifactVersion attribute from the manifest of the jar that holds the launcher
 * classes and stores it in the step context. toBeExecuted limits this to runs whose process type
 * is "new_installation". run gets the resource URL of a known class, requires it to be a jar: URL
 * and cuts it after the last '!' to form the manifest URL. It then loads the manifest into the
 * manifest field and extracts the version from its main attributes. Each helper returns null on
 * success or a Status that run wraps and returns at once.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

public class GetBootstrapperVersion extends AbstractAction implements Constants {

	private Manifest manifest;

	/**
	 * Checks only the "jar" prefix. A class loaded from a directory gives a file: URL and
	 * therefore an ERROR_LOAD_MANIFEST status.
	 */
	public IStatus checkForValidJarFile(final String classPath) {
		if (!classPath.startsWith("jar")) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_LOAD_MANIFEST,
					new StringBuilder().append("The class ").append(classPath).append(" cannot be find in ")
							.append("SUMlauncher.jar").append(" file").toString(), null);
		}
		return null;
	}

	public IStatus tryToLoadTheManifestFile(final String manifestPath) {
		try {
			// The manifest field is assigned only when the URL opens and parses. run reads the
			// field only after this has returned null.
			manifest = new Manifest(new URL(manifestPath).openStream());
		} catch (MalformedURLException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_URL, e.getMessage(), e);
		} catch (IOException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_LOAD_MANIFEST, e.getMessage(), e);
		}

		return null;
	}

	public String extractTheVersion(final Set<Map.Entry<Object, Object>> entries) {
		// 1. Stream the entries
		// 2. Peek and clarify what we are doing
		// 3. Filter the version key
		// 4. Map to value
		// 5. If needed "patch" the version string
		// 6. Peek and log what will be returned
		// 7. Concatenate the matching versions
		return entries.stream()
				.peek(entry -> SUMLogger.logDebug("Checking entry: [" + entry.getKey() + ", " + entry.getValue() + "]"))
				.filter(entry -> "ProfileArtifactVersion".equals(entry.getKey().toString())).map(entry -> {
					String version = entry.getValue().toString();
					if (version.split("\\.").length == 3) {
						version = version.concat(".0000-0000");
					}
					return version;
				})
				.peek(version -> SUMLogger
						.logDebug(" --> Entry [ProfileArtifactVersion, " + version + "] is a good one!"))
				.peek(SUMLogger::logDebug)
				.reduce("", String::concat);
	}

	@Override
	public IStatus run() {
		SUMLogger.logDebug("Getting manifest version from the bootstrapper...");

		// The class serves only as an anchor for finding the jar, and any class packaged in the
		// launcher jar would locate the same manifest.
		Class<AbstractConnectionAction> myClass = AbstractConnectionAction.class;

		String className = myClass.getSimpleName() + ".class";
		String classPath = myClass.getResource(className).toString();
		SUMLogger.logDebug("The corresponding classpath is: " + classPath);

		IStatus s = checkForValidJarFile(classPath);
		if (s != null) {
			return createStatus(s);
		}

		// Example: "jar:file:/x/launcher.jar!/a/AbstractConnectionAction.class" keeps everything
		// up to and including '!', which gives "jar:file:/x/launcher.jar!/META-INF/MANIFEST.MF".
		String manifestPath = classPath.substring(0, classPath.lastIndexOf('!') + 1) + "/META-INF/MANIFEST.MF";
		SUMLogger.logDebug("The manifest path is: " + manifestPath);

		s = tryToLoadTheManifestFile(manifestPath);
		if (s != null) {
			return createStatus(s);
		}
		SUMLogger.logDebug("MANIFEST.MF file is loaded successfully");

		Set<Map.Entry<Object, Object>> entries = manifest.getMainAttributes().entrySet();
		String version = extractTheVersion(entries);
		SUMLogger.logDebug("Get from MANIFEST.MF file: ProfileArtifactVersion=" + version);
		// Stored even when no attribute matched, in which case the value is "".
		context.setMajorMinorMicroVersion(version);

		// The bootstrapper.version system property is only logged, and the stored version does not
		// depend on it.
		if (System.getProperty("bootstrapper.version") != null) {
			SUMLogger.logDebug("BootstrapperVersion:" + System.getProperty("bootstrapper.version"));
		}
		return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public boolean toBeExecuted() {
		return "new_installation".equals(context.getTypeOfProcess());
	}

}
