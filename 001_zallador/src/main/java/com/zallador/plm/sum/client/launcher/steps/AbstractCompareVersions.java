/*
 * Checks that the component set described by the context's Mapper fits this machine and this
 * launcher, then records for each of four components (java, osgi, core, launcher) whether the
 * offered version is newer than the local one. run drives the checks in a fixed order: mapper
 * present, platform present, platform equal to the machine's, then feature major version equal to
 * the local one. The first failing check ends the step with its status. Only after all of them
 * pass are the four self-update flags written onto the shared Mapper.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Mapper;

import java.util.Arrays;

public abstract class AbstractCompareVersions extends AbstractAction {
	/**
	 * Returns an error status when the platform is null and null otherwise; run calls it before
	 * checksForSuitablePlatform, which calls equals on the platform and so needs it non-null.
	 */
	public IStatus checksForPlatform(String platform, String method) {
		if (platform == null) {
			SUMLogger.logDebug("There is no set platform in the " + method + "!");
			return new Status(this.getClass().getSimpleName(), Code.ERROR_NULL_IMAGE_PLATFORM, "There is no " +
					"platform information in the given " + method, null);
		}
		return null;
	}

	public IStatus checksForSuitablePlatform(String platform, String method) {
		if (!platform.equals(this.context.getOSString())) {
			SUMLogger.logDebug("The " + method + " platform " + 
					platform + " is not as the machine platform " + this.context.getOSString());
			return new Status(this.getClass().getSimpleName(), Code.ERROR_DIFFERENT_PLATFORM, "The platform " +
					"from the " + method + " doesn't match the current platform", null);
		}
		return null;
	}
	/**
	 * Plain string equality; run passes only the text before the first '.', so '11.2.0' against
	 * '11.5.1' compare as '11' and '11' and pass.
	 */
	public IStatus checksVersions(String version, String localVersion, String method) {
		if (!version.equals(localVersion)) {
			String msg = "This " + method + " was built by a different version of SUM: " + 
					version + ". The current version of SUM is " + localVersion;
			SUMLogger.logError(msg);
			return new Status(this.getClass().getSimpleName(), Code.ERROR_DIFFERENT_FEATURE_VERSION, msg, null);
		}
		return null;
	}

	/**
	 * Parses both strings into int arrays from the text after the last '_' (the whole string when
	 * there is none), splitting on runs of non-digits: 'jre_11.0.17' gives [11, 0, 17]. The suffix
	 * must start with a digit, or the empty first element fails parseInt with
	 * NumberFormatException. The first differing part decides; equal arrays return false.
	 */
	public boolean isNeededUpdate(String local, String update, String method, String component) {
		int[] localVersion = Arrays.stream(local.substring(local.lastIndexOf('_') + 1)
				.split("\\D+")).mapToInt(Integer::parseInt).toArray();  // version array of local
		int[] updateVersion = Arrays.stream(update.substring(update.lastIndexOf('_') + 1)
				.split("\\D+")).mapToInt(Integer::parseInt).toArray();  // version array of update

		SUMLogger.logDebug("Local " + component + " component has version array: " + Arrays.toString(localVersion));
		SUMLogger.logDebug("Component " + component + " from " + method + " has version array: " + Arrays.toString(updateVersion));

		// The loop runs over the longer array and a missing part counts as 0: [10, 5] against
		// [10, 5, 1] needs an update.
		for (int i = 0; i < Math.max(localVersion.length, updateVersion.length); i++) {
			int localPart = i < localVersion.length ? localVersion[i] : 0;
			int updatePart = i < updateVersion.length ? updateVersion[i] : 0;
			if (localPart > updatePart) {
				SUMLogger.logDebug("... " + component + " do NOT need update (" + localPart + " > " + updatePart + ")");
				SUMLogger.logDebug("");
				return false;
			} else if (localPart < updatePart) {
				SUMLogger.logDebug("--> " + component + " DO need update (" + localPart + " < " + updatePart + ")");
				SUMLogger.logDebug("");
				return true;
			}
		}
		SUMLogger.logDebug("... " + component + " do NOT need update (the same version)");
		SUMLogger.logDebug("");
		return false;
	}

	public abstract String getMethod();

	@Override
	public IStatus run() {
		IStatus status;
		String method = this.getMethod();

		if (this.context.getMapper() == null) {
			return createStatus(generateStatusOfMapperAbsence());
		}

		String platform = this.context.getMapper().getPlatform();
		String featureVersion = this.context.getMapper().getFeatureVersion();

		SUMLogger.logDebug("The components from the given " + method + " are available for platform: " + platform);
		SUMLogger.logDebug("The components from the given " + method + " are with version: " + featureVersion);
		SUMLogger.logDebug("");

		status = this.checksForPlatform(platform, method);
		if (status != null) {
			return createStatus(status);
		}
		status = this.checksForSuitablePlatform(platform, method);
		if (status != null) {
			return createStatus(status);
		}

		// Keeps only the major part before the first '.'; featureVersion, and the local version
		// below, must contain a '.' or substring throws.
		String version = featureVersion.substring(0, featureVersion.indexOf('.'));
		String localVersion = this.context.getLocalFeatureVersion();
		SUMLogger.logDebug("The local version is " + localVersion);
		localVersion = localVersion.substring(0, localVersion.indexOf('.'));
		status = this.checksVersions(version, localVersion, method);

		if (status != null) {
			return createStatus(status);
		}

		// Each flag is true only when isNeededUpdate finds the offered version strictly newer than
		// the local one.
		Mapper mapper = this.context.getMapper();
		mapper.setJavaSelfUpdate(isNeededUpdate(this.context.getLocalJVMVersion(), mapper.getJavaVersion(), method, "java"));
		mapper.setOsgiSelfUpdate(isNeededUpdate(this.context.getLocalOsgiVersion(), mapper.getOsgiVersion(), method, "osgi"));
		mapper.setSumSelfUpdate(isNeededUpdate(this.context.getLocalSUMVersion(),mapper.getSumVersion(),method, "core"));
		mapper.setLauncherSelfUpdate(isNeededUpdate(this.context.getLocalLauncherVersion(), mapper.getLauncherVersion(), method,"launcher"));
		
		status = new Status(this.getClass().getSimpleName(), Code.OK, null, null);
		return createStatus(status);
	}
}
