package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.exceptions.DirectoryNotExistException;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Defines an abstract {@link IAction}, which should download the required SUM
 * components from the SUM core installation.
 */
public abstract class AbstractDownloadAction extends AbstractAction implements Constants{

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
	

	private void createTmpDirWithCondition(String tmp) throws DirectoryNotExistException  {
		// The tmp directory is created only when some image work or component update is requested;
		// otherwise nothing is created and null is returned.
		boolean imageWork = createSourceDir() || createFreshImage() || updateExistingImage();
		boolean needUpdate = context.isUpdateOfJVMNeeded() 
				|| context.isUpdateOfOsgiNeeded() 
				|| context.isUpdateOfSUMNeeded() 
				|| context.isUpdateOfLauncherNeeded() ;
		if (needUpdate || imageWork) {

			File tmpDir = new File(tmp);
			// mkdir creates only the last path element, so a missing sumHome also ends in
			// DirectoryNotExistException.
			if (!tmpDir.exists() && !tmpDir.mkdir()) {
				throw new DirectoryNotExistException(tmp + " directory doesn't exist");
			}
			SUMLogger.logDebug("The tmp directory is: " + tmp);
		}
	}
	
	/**
	 * Nothing is downloaded when condition is false; the same credentials and context checksum map
	 * are used for every component.
	 */
	private void downloadOf(boolean condition, String url, String name, String destination, String checksum) throws IOException {
		if (condition) {
			context.getDownloaderService().downloadFile(
					url, 
					destination, 
					name, 
					checksum,
					context.getProvidedCredentials().get("username"), 
					context.getProvidedCredentials().get("password"),
					context.getFileChecksums(), 
					context.getMapper(), 
					!context.isInstallFromRepo());
		}
	}
	
	public IStatus deleteTmpDir(File tmpFile, String tmp) {
		// An existing tmp directory is removed with all its contents, so each run starts from an
		// empty directory.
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
	
	public IStatus createTmpDir(String tmp) {
		try {
			createTmpDirWithCondition(tmp);
		} catch (DirectoryNotExistException e) {
			return new Status(getClass().getSimpleName(), Code.ERROR_WITH_EXISTING_OF_DIRECTORY, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * A component is needed when its own update flag, source dir creation or fresh image creation
	 * is set. Otherwise it is needed only when an existing image is updated and the image
	 * components name it, here "jvm" in any case or a key starting with "java".
	 */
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
	
	/**
	 * Same rule as conditionForJava, matching "osgi" in any case or a key starting with "equinox".
	 */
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
	
	/**
	 * Same rule as conditionForJava, matching "sum" in any case or a key starting with "core".
	 */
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
	
	/**
	 * Same rule as conditionForJava, matching any key starting with "launcher".
	 */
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
	
	public IStatus downloadComponents(String tmp) {
		boolean callFromSUMAPI_V10 = StepContext.isCallFromSUMAPI();
		// The V10 set is downloaded only for SUM API calls that create or append to an image; the
		// V11 set is always downloaded afterwards. The first error status is returned.
		if (callFromSUMAPI_V10 && (context.isCreateImage() || context.isAppendToImage() || context.isCreateImageOnly())) {			
			IStatus s = downloadComponentsV10(tmp);
			if (s != null) {
				return s;
			}
		}
		return downloadComponentsV11(tmp);
	}

	/**
	 * Method that download zip files from the SUM core using version V11
	 * @param tmp the local temp directory
	 * @return null or status
	 */
	public IStatus downloadComponentsV11(String tmp) {
		try {
			SUMLogger.logDebug("downloadComponentsV11");
			String javaURL = context.getMapper().getJavaURL();
			String downloadFileName = getDownloadFileName(javaURL);
			
			// The per-component condition is evaluated before each download, so a failure partway
			// leaves earlier zips in tmp.
			downloadOf(conditionForJava(), javaURL, downloadFileName, 
					tmp, context.getMapper().getJavaChecksum());
			
			String osgiURL = context.getMapper().getOsgiURL();
			downloadFileName = getDownloadFileName(osgiURL);
			downloadOf(conditionForOsgi(), osgiURL, downloadFileName, 
					tmp, context.getMapper().getOsgiChecksum());
			
			String sumURL = context.getMapper().getSumURL();
			downloadFileName = getDownloadFileName(sumURL);
			downloadOf(conditionForSUM(), sumURL, downloadFileName,
					tmp, context.getMapper().getSumChecksum());
			
			
			String launcherURL = context.getMapper().getLauncherURL();
			downloadFileName = getDownloadFileName(launcherURL);
			
			downloadOf(conditionForLauncher(), launcherURL, downloadFileName,
					tmp, context.getMapper().getLauncherChecksum());
			
			SUMLogger.logDebug("");
		} catch (IOException e) {
			return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_WITH_DOWNLOAD_OF_COMPONENTS, e.getMessage(), e));
		}
		return null;
	}
	
	/**
	 * Method that download zip files from the SUM core using version V10
	 * @param tmp the local temp directory
	 * @return null or status
	 */
	public IStatus downloadComponentsV10(String tmp) {
		
		// V10 components use fixed zip names rather than names derived from the URL.
		String jvmZipFileName = "jvm.zip";
		String osgiFileName = "osgi.zip";
		String sumFileName = "sum.zip";
		String launcherFileName = "launcher.zip";
		try {
			SUMLogger.logDebug("downloadComponentsV10");
			downloadOf(conditionForJava(), context.getMapper().getMapperV10().getJavaURL(), jvmZipFileName, 
					tmp, context.getMapper().getMapperV10().getJavaChecksum());
			
			downloadOf(conditionForOsgi(), context.getMapper().getMapperV10().getOsgiURL(), osgiFileName, 
					tmp, context.getMapper().getMapperV10().getOsgiChecksum());
			
			downloadOf(conditionForSUM(), context.getMapper().getMapperV10().getSumURL(), sumFileName,
					tmp, context.getMapper().getMapperV10().getSumChecksum());
			
			
			downloadOf(conditionForLauncher(), context.getMapper().getMapperV10().getLauncherURL(), launcherFileName,
					tmp, context.getMapper().getMapperV10().getLauncherChecksum());
			
			SUMLogger.logDebug("");
		} catch (IOException e) {
			return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_WITH_DOWNLOAD_OF_COMPONENTS, e.getMessage(), e));
		}
		return null;
	}
	
	
	public String getDownloadFileName(String componentURL) {
		// The name is whatever follows the last "=", for example "...?file=core" gives "core.zip";
		// a URL without "=" gives the whole URL plus ".zip".
		String downloadFileName = componentURL.substring(componentURL.lastIndexOf("=") + 1) + ".zip";
		return downloadFileName;
	}
	
	@Override
	public IStatus run() {
		String sumHome = StepContext.getSumHome();
		String tmp = sumHome + TMP_DIR;
		File tmpFile = new File(tmp);
		// The order matters: the old tmp directory is deleted first, then recreated, then filled.
		IStatus s = deleteTmpDir(tmpFile, tmp);
		if (s != null) {
			return createStatus(s);
		}
		
		s = createTmpDir(tmp);
		if (s != null) {
			return createStatus(s);
		}
		
		s = downloadComponents(tmp);
		if (s != null) {
			return createStatus(s);
		}
		return createStatus(new Status(getClass().getSimpleName(), Code.OK,null, null));
	}
}
