/*
 * Prepares a temporary directory and fetches the JVM, OSGi, SUM and launcher zip archives from a
 * web repository for the launcher steps that extend this class. checkDeleteDownload drives the
 * sequence: it deletes any existing tmp directory, recreates it when an update or image work is
 * pending, then downloads each needed component into it. The methods read their settings from the
 * inherited context: update flags, the mapper that supplies file names and checksums, and the
 * downloader service. Methods that return IStatus give null on success and a Status carrying an
 * error code and the caught exception on failure.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.exceptions.DirectoryNotExistException;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public abstract class AbstractDownloadSUMComponents extends AbstractAction
                                                    implements
                                                    Constants {
  
  /**
   * Appends the context's OS string as one more path segment, adding a slash only when the input
   * lacks a trailing one, so "repo" and "repo/" both become "repo/" followed by the OS string.
   */
  public String modifyWebRepo(String localWebRepo) {
    String result = localWebRepo;
    if(result.endsWith("/")) {
      result += context.getOSString();
    } else {
      result += "/" + context.getOSString();
    }
    return result;
  }
  
  /**
   * Downloads one file using the context's checksum table and mapper; returns null on success, or
   * logs at debug level and returns an error Status when the downloader throws IOException.
   */
  public IStatus downloadComponent(String link, String destination, String name, String checksum, String username, String password) {
    try {
      context.getDownloaderService().downloadFile(link, destination, name, checksum, username, password,
                                context.getFileChecksums(), context.getMapper(), !context.isInstallFromRepo());
    } catch (IOException e) {
      SUMLogger.logDebug("Download of " + name + " from local Web repo (" + link + ") has failed");
      return new Status(this.getClass().getSimpleName(),
                        Code.ERROR_WITH_DOWNLOAD_OF_COMPONENTS,
                        e.getMessage(),
                        e);
    }
    return null;
  }
  
  public void createTmpDir(String tmp) throws DirectoryNotExistException {
    // Creates the directory only when a component update is flagged or an image or source
    // directory is being created; otherwise nothing is created or logged. mkdir creates only the
    // last path element, so the parent of tmp must already exist, or DirectoryNotExistException is
    // thrown.
    boolean imageWork = context.isCreateImage() || context.isCreateSourceDir();
    boolean needUpdate = context.isUpdateOfJVMNeeded() 
        || context.isUpdateOfOsgiNeeded() 
        || context.isUpdateOfSUMNeeded()
        || context.isUpdateOfLauncherNeeded();
      if(needUpdate || imageWork) {
        File tmpDir = new File(tmp);
        if(!tmpDir.exists()) {
          if(!tmpDir.mkdir()) {
            throw new DirectoryNotExistException((tmp + " directory doesn't exist"));
          }
        }
        
        SUMLogger.logDebug("The tmp directory is: " + tmp);
      }
  }
  
  /**
   * Does nothing when condition is false; an IOException from the download propagates so the
   * caller can stop the whole sequence.
   */
  public void downloadOf(boolean condition, String url, String name, 
                         String destination, String checksum,
                         String username, String password) throws IOException {
    if (condition) {
      context.getDownloaderService().downloadFile(url, destination, name, 
                                                  checksum, username, password, 
                                                  context.getFileChecksums(), 
                                                  context.getMapper(), 
                                                  !context.isInstallFromRepo());
    }
  }
  
  public IStatus downloadComponents(String localWebRepo, boolean imageWork, String tmp, String username, String password) {
    String jvmZipFileName = context.getMapper().getMapperV11().getJavaFileName() + ".zip";
    String osgiFileName = context.getMapper().getMapperV11().getOsgiFileName() + ".zip";
    String sumFileName = context.getMapper().getMapperV11().getCoreFileName() + ".zip";
    String launcherFileName = context.getMapper().getMapperV11().getLauncherURL() + ".zip";
    
    // Keeps only the text after the last "=", so a mapper value "get?file=jvm-x" becomes
    // "jvm-x.zip"; with no "=", lastIndexOf gives -1 and the whole name is kept. Because ".zip"
    // was appended first, the suffix survives the trim.
    jvmZipFileName = jvmZipFileName.substring(jvmZipFileName.lastIndexOf("=") + 1);
    osgiFileName = osgiFileName.substring(osgiFileName.lastIndexOf("=") + 1);
    sumFileName = sumFileName.substring(sumFileName.lastIndexOf("=") + 1);
    launcherFileName = launcherFileName.substring(launcherFileName.lastIndexOf("=") + 1);
    
    SUMLogger.logDebug("JVM file name when download from server: " + jvmZipFileName);
    SUMLogger.logDebug("Launcher file name when download from server: " + launcherFileName);
    
    String javaLink = localWebRepo + "/" + "components" + File.separator + jvmZipFileName;
    String osgiLink = localWebRepo + "/" + "components" + File.separator + osgiFileName;
    String sumLink = localWebRepo + "/" + "components" + File.separator + sumFileName;
    String launcherLink = localWebRepo + "/" + "components" + File.separator + launcherFileName;
    
    // Downloads run in fixed order JVM, OSGi, SUM, launcher; each runs when its own update flag is
    // set or imageWork is true, and the first IOException skips the remaining downloads and
    // becomes an ERROR_WITH_DOWNLOAD_OF_COMPONENTS status.
    try {
      downloadOf(context.isUpdateOfJVMNeeded() || imageWork,
                javaLink, jvmZipFileName, tmp, 
                context.getMapper().getJavaChecksum(), username, password);
    
      downloadOf(context.isUpdateOfOsgiNeeded() || imageWork,
                 osgiLink, osgiFileName, tmp, 
                 context.getMapper().getOsgiChecksum(), username, password);
    
      downloadOf(context.isUpdateOfSUMNeeded() || imageWork, 
                sumLink, sumFileName, tmp, 
                context.getMapper().getSumChecksum(), username, password);
      
      downloadOf(context.isUpdateOfLauncherNeeded() || imageWork, 
                 launcherLink, launcherFileName, tmp, 
                 context.getMapper().getLauncherChecksum(), username, password); 
    } catch(IOException e) {
        return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_DOWNLOAD_OF_COMPONENTS,
                          e.getMessage(), e);
    }
    
    return null;
  }
  
  /**
   * Removes an existing tmp directory recursively; a missing one is not an error and yields null,
   * while a deletion failure yields an ERROR_DELETING_TMP_FOLDER status passed through
   * createStatus.
   */
  public IStatus checkIfTmpExists(File tmpFile) {
    if(tmpFile.exists()) {
      // Delete the tmp folder
      try {
        SUMLogger.logDebug("Trying to delete the tmp directory");
        FileUtils.forceDelete(tmpFile);
      } catch (IOException e) {
        return createStatus(new Status(this.getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FOLDER,
            e.getMessage(), e));
      }
      SUMLogger.logDebug("Deleting successful");
    }
    return null;
  }
  
  /**
   * updateList is used only in the debug message. Deletion comes before creation so downloads land
   * in an emptied directory. The imageWork parameter controls only the downloads; createTmpDir
   * computes its own image flag from the context.
   */
  public IStatus checkDeleteDownload(File tmpFile, String tmp, String localWebRepo, boolean imageWork, 
                                     String updateList, String username, String password) {
    SUMLogger.logDebug("Creating properties file with update versions " + updateList);
    
    IStatus s = checkIfTmpExists(tmpFile);
    if(s != null) {
      return s;
    }
    
    try {
      createTmpDir(tmp);
    } catch(DirectoryNotExistException e) {
      return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_EXISTING_OF_DIRECTORY,
                        e.getMessage(), e);
    }
    
    s = downloadComponents(localWebRepo, imageWork, tmp, username, password);
    if(s != null) {
      return s;
    }
    return null;
  }
}
