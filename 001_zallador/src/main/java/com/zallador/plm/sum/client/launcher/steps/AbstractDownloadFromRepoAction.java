package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.exceptions.DirectoryNotExistException;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.ResponseJsonProperties;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

/**
 * Defines an abstract {@link IAction}, which should download the required SUM
 * components from the Local Web repo
 */
public abstract class AbstractDownloadFromRepoAction extends AbstractAction implements Constants {

	/**
	 * Method for checking if we need to create source dir for usage for example
	 * in first run of the SUM via the bootstrap.
	 * 
	 * @return boolean true - we will download.
	 */
	protected abstract boolean createSourceDir();
	
	/**
	 * Method for checking if we need to create fresh package or create image only
	 * for example they could be true for releasing the Update Agent
	 * @return boolean true - we will create
	*/
	protected abstract boolean createFreshImage();
	
	/**
	 * Method for checking if we will update non local package for example if we
	 * will need to update of the Update Agent or Local Update package
	 * @return boolean true - we will create
	 */
	protected abstract boolean updateExistingImage();
	
	/**
	 * Method that describes which platform we running.
	 * @return  the last part of folder of specific OS for example nt-x86
	 */
	public abstract String suffixPlatformString();
	
	public String modifyWebRepo(String localWebRepo) {
		String result = localWebRepo;
		if (result.endsWith("/")) {
			result += suffixPlatformString();
		} else {
			result += "/" + suffixPlatformString();
		}
		return result;
	}
	
	/**
	 * When condition is false this does nothing; the caller supplies the checksum map.
	 */
	public void downloadOf(boolean condition, String url, String name, String destination, String checksum, Map<String, String> fileChecksums) throws IOException {
		if (condition) {
			context.getDownloaderService().downloadFile(
					url, 
					destination, 
					name, 
					checksum,
					context.getProvidedCredentials().get("username"), 
					context.getProvidedCredentials().get("password"),
					fileChecksums, 
					context.getMapper(), 
					!context.isInstallFromRepo());
		}
	}
	
	/**
	 * Failures are logged and returned as an error status instead of being thrown.
	 */
	public IStatus downloadComponent(String link, String destination,
			String name, String checksum, String username,String password, 
			Map<String, String> fileChecksums) {
		try {
			context.getDownloaderService().downloadFile(link, destination, 
					name, checksum, username, password, fileChecksums, context.getMapper(), 
					!context.isInstallFromRepo());
		} catch (IOException e1) {
			SUMLogger.logDebug("Download of " + name + " from local Web repo (" + link + ") has failed");
			SUMLogger.logError("IOException in " + getClass().getSimpleName(), e1, getClass().getSimpleName(), Level.SEVERE);
			return  new Status(getClass().getSimpleName(), Code.ERROR_WITH_DOWNLOAD_OF_COMPONENTS,
					e1.getMessage(), e1);
		}
		return null;
	}
	
	public IStatus deleteTmpDir(File tmpFile, String tmp) {
		if (tmpFile.exists()) {
			try {
				SUMLogger.logDebug("Trying to delete the tmp directory");
				FileUtils.forceDelete(new File(tmp)); 
			} catch (IOException e) {
				return new Status(getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FOLDER, e.getMessage(), e);
			}
			SUMLogger.logDebug("Deleting successful");
		}
		return null;
	}
	
	private void createTmpDirWithCondition(String tmp) throws DirectoryNotExistException  {
		boolean imageWork = createSourceDir() || createFreshImage() || updateExistingImage();
		boolean needUpdate = context.isUpdateOfJVMNeeded() 
				|| context.isUpdateOfOsgiNeeded() 
				|| context.isUpdateOfSUMNeeded() 
				|| context.isUpdateOfLauncherNeeded() ;
		if (needUpdate || imageWork) {

			File tmpDir = new File(tmp);
			if (!tmpDir.exists() && !tmpDir.mkdir()) {
				throw new DirectoryNotExistException(tmp + " directory doesn't exist");
			}
			SUMLogger.logDebug("The tmp directory is: " + tmp);
		}
	}
	
	public IStatus createTmpDir(String tmp) {
		try {
			createTmpDirWithCondition(tmp);
		} catch (DirectoryNotExistException e) {
			return new Status(getClass().getSimpleName(), Code.ERROR_WITH_EXISTING_OF_DIRECTORY, e.getMessage(), e);
		}
		return null;
	}
	
	public IStatus downloadComponents(String localWebRepo, String tmp) {

		// With the platform suffix already applied, the component URL becomes localWebRepo +
		// "/components/" + the zip name.
		String urlPrefix = new StringBuilder().append(localWebRepo)
				.append("/").append("components").append("/").toString();
		
		// get components structure - how many components we will download
		// from Local Web repo
		Map<String, List<String>> componentsForDownload = 
				Utils.getLauncherComponentsStructure(context);
		try {
			// loop via the components (not images!)
			for (Map.Entry<String, List<String>> kvp : componentsForDownload.entrySet()) {
				// loop via the images
				for (String componentName : kvp.getValue()) {
					Map<String, String> properties = null;
					boolean isUseV11InsteadOfV10Properties = false;
					// V10 component names read the V10 response. Only SUM API calls fall back to
					// V11 when the V10 response is missing; otherwise a missing V10 response
					// yields null properties.
					if (Utils.isV10Component(componentName)) {
						// Get response properties from V10 response.
						ResponseJsonProperties jsonProperties = context.getMapper().getMapperV10();
						// Fall back to the V11 response when no V10 response is present
						if (jsonProperties == null && StepContext.isCallFromSUMAPI()) {
							jsonProperties = context.getMapper().getResponseProperties();
							isUseV11InsteadOfV10Properties = true;
						}
						properties = Utils.getPropertiesByComponentName(jsonProperties, kvp.getKey());
					} else {
						// Get response properties from V11 response.
						properties = Utils.getPropertiesByComponentName(context.getMapper().getResponseProperties(), kvp.getKey());
					}
					
					// Missing properties abort the whole loop with an unchecked exception, which
					// the IOException handler does not catch.
					if (properties == null) {
						String errorMsg = "Response JSON properties cannot be null!";
						SUMLogger.logError(errorMsg);
						throw new IllegalStateException(errorMsg);
					}
					
					// With V11 properties the listed V10 name does not match the repo file, so the
					// name is rebuilt from the URL.
					if (isUseV11InsteadOfV10Properties) {
						// with the V11 response the zip name is computed from the url
						componentName = Utils.extractNameFromUrl(properties.get("url") + ".zip");
					}
					String fileChecksum = properties.get("checksum");
					boolean isDownloadFile = false;
					// Keys other than the four known groups leave isDownloadFile false, so their
					// zips are skipped.
					if (kvp.getKey().equals("java")) {
						isDownloadFile = conditionForJava();
					} else if (kvp.getKey().equals("equinox")) {
						isDownloadFile = conditionForOsgi();
					} else if (kvp.getKey().equals("core")) {
						isDownloadFile = conditionForSUM();
					} else if (kvp.getKey().equals("launcher")){
						isDownloadFile = conditionForLauncher();
					}
					// download the file
					downloadOf(isDownloadFile, 
							urlPrefix + componentName, componentName, tmp, 
							fileChecksum, context.getFileChecksums());
				}				
			}
		} catch (IOException e) {
			return  new Status(getClass().getSimpleName(), Code.ERROR_WITH_DOWNLOAD_OF_COMPONENTS,
					e.getMessage(), e);
		}
		return null;
		
	}
	
	private boolean conditionForJava() {
		if (!context.isUpdateOfJVMNeeded() &&
				!createSourceDir() && !createFreshImage()) {
			if (updateExistingImage()) {
				return context.getUpdateImageComponents().keySet().stream().
						anyMatch(c -> c.equalsIgnoreCase("jvm") || c.startsWith("java"));
			}
			return false;
		}
		return true;
	}
	
	private boolean conditionForOsgi() {
		if (!context.isUpdateOfOsgiNeeded() && 
				!createSourceDir() && !createFreshImage()) {
			if (updateExistingImage()) {
				return context.getUpdateImageComponents().keySet().stream().
						anyMatch(c -> c.equalsIgnoreCase("osgi") || c.startsWith("equinox"));
			}
			return false;
		}
		return true;
	}
	
	private boolean conditionForSUM() {
		if (!context.isUpdateOfSUMNeeded() &&
				!createSourceDir() && !createFreshImage()) {
			if (updateExistingImage()) {
				return context.getUpdateImageComponents().keySet().stream().
						anyMatch(c -> c.equalsIgnoreCase("sum") || c.startsWith("core"));
			}
			return false;
		}
		return true;
	}
	
	private boolean conditionForLauncher() {
		if (!context.isUpdateOfLauncherNeeded() &&
				!createSourceDir() && !createFreshImage()) {
			if (updateExistingImage()) {
				return context.getUpdateImageComponents().keySet().stream().
						anyMatch(c -> c.equalsIgnoreCase("launcher") || c.startsWith("launcher"));
			}
			return false;
		}
		return true;
	}
	
	@Override
	public IStatus run() {
		String sumHome = StepContext.getSumHome();
		String tmp = sumHome + TMP_DIR;
		File tmpFile = new File(tmp);
		// updateList is only logged here; no file is written in this step.
		String updateList = StepContext.getSumHome() + UPDATE_LIST_PROPERTIES_FILE;
		SUMLogger.logDebug("Creating properties file with update versions " + updateList);
		String localWebRepo = context.getLocalWebRepo();
		localWebRepo = modifyWebRepo(localWebRepo);
		
		// The repo URL is adjusted before the tmp directory is deleted, recreated and filled, in
		// that order.
		IStatus s = deleteTmpDir(tmpFile, tmp);
		if (s != null) {
			return createStatus(s);
		}
		
		s = createTmpDir(tmp);
		if (s != null) {
			return createStatus(s);
		}
		
		s = downloadComponents(localWebRepo, tmp);
		if (s != null) {
			return createStatus(s);
		}
		
		return createStatus(new Status(getClass().getSimpleName(), Code.OK,null, null));
	}
}
