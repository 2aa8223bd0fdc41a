/*
 * Downloads each launcher component from a local web repository into the SUM home tmp directory
 * for a new installation from a repo. run builds the tmp path and the adjusted repo URL.
 * downloadComponents_V11 walks the group-to-names map from Utils, picks the properties that hold
 * each component's checksum, and passes each download to the inherited downloadComponent. A null
 * properties map throws IllegalStateException rather than returning a status.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractDownloadFromRepoAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.ResponseJsonProperties;

import java.util.List;
import java.util.Map;

public class DownloadSUMComponentsFromRepo extends AbstractDownloadFromRepoAction implements Constants {

	@Override
	public IStatus run() {
		String tmp = StepContext.getSumHome() + TMP_DIR;

		String localWebRepo = context.getLocalWebRepo();

		localWebRepo = modifyWebRepo(localWebRepo);

		return downloadComponents_V11(tmp, localWebRepo);
	}

	public IStatus downloadComponents_V11(String tmp, String localWebRepo) {
		String username = context.getProvidedCredentials().get("username");
		String password = context.getProvidedCredentials().get("password");

		SUMLogger.logInfo("Downloading SUM components ...");
		SUMLogger.logInfo("");

		// Every component URL is this prefix plus the component name, so a repo value of repo/base
		// yields repo/base/components/ followed by the name.
		String urlPrefix = localWebRepo + "/" + "components" + "/";

		Map<String, List<String>> componentsForDownload = Utils.getLauncherComponentsStructure(context);

		IStatus s;
		for (Map.Entry<String, List<String>> kvp : componentsForDownload.entrySet()) {
			for (String componentName : kvp.getValue()) {

				Map<String, String> properties = null;
				boolean isUseV11InsteadOfV10Properties = false;
				// V10 components read the V10 mapper. When that mapper is absent and the call
				// comes from the SUM API, the V11 response properties are used instead, and the
				// flag records that the name must be rebuilt.
				if (Utils.isV10Component(componentName)) {

					ResponseJsonProperties jsonProperties = context.getMapper().getMapperV10();
					if (jsonProperties == null && StepContext.isCallFromSUMAPI()) {
						jsonProperties = context.getMapper().getResponseProperties();
						isUseV11InsteadOfV10Properties = true;
					}

					// Properties are looked up by the group key, not by the component name, so all
					// names in one list share the same properties.
					properties = Utils.getPropertiesByComponentName(jsonProperties, kvp.getKey());

				} else {
					properties = Utils.getPropertiesByComponentName(context.getMapper().getResponseProperties(),
							kvp.getKey());
				}

				if (properties == null) {
					String errorMsg = "Response JSON properties cannot be null!";
					SUMLogger.logError(errorMsg);
					throw new IllegalStateException(errorMsg);
				}

				if (isUseV11InsteadOfV10Properties) {
					// With the V11 fallback, the downloaded name comes from the url property with
					// .zip appended, replacing the listed name.
					componentName = Utils.extractNameFromUrl(properties.get("url") + ".zip");
				}

				String componentChecksum = properties.get("checksum");

				s = downloadComponent(urlPrefix + componentName, tmp, componentName, componentChecksum, username,
						password, context.getFileChecksums());
				// A non-null status marks a failed download and is returned at once, so the
				// remaining components are not fetched.
				if (s != null) {
					return createStatus(s);
				}
			}
		}

		SUMLogger.logInfo("Download complete successfully");
		SUMLogger.logInfo("");

		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public boolean toBeExecuted() {
		return ("new_installation".equals(context.getTypeOfProcess()) && context.isInstallFromRepo());
	}

	@Override
	protected boolean createSourceDir() {
		return false;
	}

	@Override
	protected boolean createFreshImage() {
		return false;
	}

	@Override
	protected boolean updateExistingImage() {
		return false;
	}

	@Override
	public String suffixPlatformString() {
		return context.getOSString();
	}

}
