/*
 * Builds component zip archives in a temporary directory from a local source directory instead of
 * downloading them. run deletes any existing tmp directory, recreates it when updates or image
 * work are pending, then zips the jvm, osgi, UpdateManager and bin subfolders of the source
 * directory's components folder into tmp, under names the mapper derives from the context's file
 * checksums. Subclasses choose the mode through createFreshImage and updateExistingImage, which
 * together with the context's update flags and update-image component keys decide which components
 * are packed. The status-returning helpers give null on success, and run wraps the first failure,
 * or an OK status, through createStatus.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.exceptions.DirectoryNotExistException;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.ZipTool;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public abstract class AbstractGetSumComponentsFromSourceDir extends AbstractAction
                                                            implements
                                                            Constants {
  public abstract boolean createFreshImage();
  
  public abstract boolean updateExistingImage();
  
  /**
   * Lists the files under node against the source path, then writes the archive; an IOException
   * while writing becomes an ERROR_ZIPPING_FILE status.
   */
  private IStatus createZip(String zipFile, File node, String source) {
    ZipTool zip = new ZipTool();
    zip.generateFileList(node, source);
    try {
      zip.zipIt(zipFile, source);
    } catch (IOException e) {
      return new Status(this.getClass().getSimpleName(), Code.ERROR_ZIPPING_FILE,
                        e.getMessage(), e);
    }
    return null;
  }
  
  /**
   * The existence test uses tmpFile while the deletion uses a new File built from tmp, so both
   * must name the same path, as run ensures. A missing directory yields null.
   */
  public IStatus deleteTmpDir(File tmpFile, String tmp) {
    if(tmpFile.exists()) {
      // Delete the tmp folder
      try {
        SUMLogger.logDebug("Trying to delete the tmp directory");
        FileUtils.forceDelete(new File(tmp));
      } catch (IOException e) {
        return new Status(this.getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FOLDER, e.getMessage(), e);
      }
      SUMLogger.logDebug("Deleting successful");
    }
    return null;
  }
  
  /**
   * Creates tmp only when an update flag is set or the subclass reports image work; mkdir creates
   * just the last element, so a missing parent makes it throw DirectoryNotExistException.
   */
  private void createTmpDirWithCondition(String tmp) throws DirectoryNotExistException {
    boolean imageWork = createFreshImage() || updateExistingImage();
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
  
  public IStatus createTmpDir(String tmp) {
    try {
      createTmpDirWithCondition(tmp);
    } catch (DirectoryNotExistException e) {
      return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_EXISTING_OF_DIRECTORY,
                        e.getMessage(), e);
    }
    return null;
  }
  
  /**
   * A component is packed when its update flag is set or a fresh image is built; when only an
   * existing image is updated, the keys of the context's update-image components decide. "JVM" in
   * any case matches, as does a key starting with lowercase "java" such as "java-runtime", while
   * "Java8" does not, because startsWith is case sensitive.
   */
  private boolean conditionForJava() {
    if(context.isUpdateOfJVMNeeded() || createFreshImage()) {
      return true;
    }
    if (updateExistingImage()) {
      Set<String> updateComponentKeys = context.getUpdateImageComponents().keySet();
      return updateComponentKeys.stream().anyMatch(c -> c.equalsIgnoreCase("jvm") || c.startsWith("java"));
    }
    
    return false;
  }
  
  private boolean conditionForOsgi() {
    if(context.isUpdateOfOsgiNeeded() || createFreshImage()) {
      return true;
    }
    if (updateExistingImage()) {
      Set<String> updateComponentKeys = context.getUpdateImageComponents().keySet();
      return updateComponentKeys.stream().anyMatch(c -> c.equalsIgnoreCase("osgi") || c.startsWith("equinox"));
    }
    
    return false;
  }
  
  private boolean conditionForSUM() {
    if(context.isUpdateOfSUMNeeded() || createFreshImage()) {
      return true;
    }
    if (updateExistingImage()) {
      Set<String> updateComponentKeys = context.getUpdateImageComponents().keySet();
      return updateComponentKeys.stream().anyMatch(c -> c.equalsIgnoreCase("sum") || c.startsWith("core"));
    }
    
    return false;
  }
  
  /**
   * "Launcher" matches only through equalsIgnoreCase and "launcherX" only through startsWith.
   */
  private boolean conditionForLauncher() {
    if(context.isUpdateOfLauncherNeeded() || createFreshImage()) {
      return true;
    }
    if (updateExistingImage()) {
      Set<String> updateComponentKeys = context.getUpdateImageComponents().keySet();
      return updateComponentKeys.stream().anyMatch(c -> c.equalsIgnoreCase("launcher") || c.startsWith("launcher"));
    }
    
    return false;
  }
  
  /**
   * Each source folder sits under sourceDir/components, and each zip name comes from the mapper
   * using the context's file checksums.
   */
  private IStatus copyComponents(String sourceDir, String tmp) {
    File jvm = new File(sourceDir, "components" + File.separator + "jvm");
    String jvmZip = tmp + File.separator + context.getMapper().getJavaFileName(context.getFileChecksums()) + ".zip";
    
    File osgi = new File(sourceDir, "components" + File.separator + "osgi");
    String osgiZip = tmp + File.separator + context.getMapper().getOSGIFileName(context.getFileChecksums()) + ".zip";
    
    File sum = new File(sourceDir, "components" + File.separator + "UpdateManager");
    String sumZip = tmp + File.separator + context.getMapper().getCoreFileName(context.getFileChecksums()) + ".zip";
    
    File launcher = new File(sourceDir, "components" + File.separator + "bin");
    String launcherZip = tmp + File.separator + context.getMapper().getLauncherFileName(context.getFileChecksums()) + ".zip";
    
    IStatus s = null;
    
    if(conditionForJava()) {
      SUMLogger.logInfo("Copying " + jvmZip + "...");
      s = createZip(jvmZip, jvm, jvm.getParentFile().getAbsolutePath()); 
    }
    
    // Each later step runs only while s is still null, so the first zipping failure skips the rest
    // and is the status returned.
    if(s == null) {
      if(conditionForOsgi()) {
        SUMLogger.logInfo("Copying " + osgiZip + "...");
        s = createZip(osgiZip, osgi, osgi.getParentFile().getAbsolutePath());
      }
    }
    
    if(s == null) {
      if(conditionForSUM()) {
        SUMLogger.logInfo("Copying " + sumZip + "...");
        s = createZip(sumZip, sum, sum.getParentFile().getAbsolutePath());
      }
    }
    
    if(s == null) {
      if(conditionForLauncher()) {
        SUMLogger.logInfo("Copying " + launcherZip + "...");
        // Unlike the other three, which pass their parent components folder, the launcher passes
        // the bin folder itself as the source path.
        s = createZip(launcherZip, launcher, launcher.getAbsolutePath());
      }
    }
    
    if(s != null) {
      return s;
    }
    
    return null;
  }
  
  @Override
  public IStatus run() {
    // TMP_DIR and UPDATE_LIST_PROPERTIES_FILE are appended straight to the SUM home; updateList is
    // only logged.
    String tmp = StepContext.getSumHome() + TMP_DIR;
    File tmpFile = new File(tmp);
    
    String updateList = StepContext.getSumHome() + UPDATE_LIST_PROPERTIES_FILE;
    
    String sourceDir = context.getLauncherArgs()
                                       .getImageArgs()
                                       .get("-installFromSourceDir");
    
    SUMLogger.logDebug("Creating properties file with update versions " + updateList);
    
    // The order delete, create, copy leaves tmp holding only the archives of this run.
    IStatus s = deleteTmpDir(tmpFile, tmp);
    if(s != null) {
      return createStatus(s);
    }
    
    s = createTmpDir(tmp);
    if(s != null) {
      return createStatus(s);
    }
    
    s = copyComponents(sourceDir, tmp); 
    if(s != null) {
      return createStatus(s);
    }
    
    return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
  }
}
