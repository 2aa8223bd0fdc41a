/*
 * Reads the component versions packed inside an image zip and refuses to continue when the image's
 * major version is not acceptable to this bootstrapper. run takes the image path from the image
 * argument named by the subclass's operation(), extracts only components/response.json into the
 * tmp directory, loads its text into the inherited response field and builds a mapper from it. For
 * the create-image operation the mapper is stored as the image mapper, otherwise as the main
 * mapper, and the feature version of that same mapper supplies the major number checked by
 * installationShouldStop.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileModificationHelper;
import com.zallador.plm.sum.client.launcher.utils.MagicNumbers;
import com.zallador.plm.sum.client.launcher.utils.Mapper;
import com.zallador.plm.sum.client.launcher.utils.ZipTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;

import org.json.JSONException;

public abstract class AbstractGetVersionsFromImageAction extends AbstractAction
                                                         implements Constants {
  public abstract void startMessage();
  
  public abstract String operation();
  
  /**
   * Consumes the enumeration and stops at the first entry whose lower-cased name contains file;
   * since only the entry name is lower-cased, file must be lower case to match, so
   * "components/Response.json" matches "response.json" but not "Response.json".
   */
  public boolean searchForElement(Enumeration<?> e, String file) {
    // Search the zip entries for a name containing the given file
    while(e.hasMoreElements()) {
      ZipEntry entry = (ZipEntry) e.nextElement();
      if(entry.getName().toLowerCase().indexOf(file) != -1) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Any exception from extraction becomes ERROR_WITH_UNZIP_OF_FILES; an extraction that still
   * leaves no tmp/components/response.json becomes ERROR_EXISTING_RESPONSE_JSON.
   */
  public IStatus unzipResponseFile(String imageStr, String tmp, 
                                   List<String> entries, FileModificationHelper filter) {
    // Extract the file from the image to the tmp directory
    try {
      ZipTool.unZipIt(imageStr, tmp, entries, filter);
    } catch (Exception e) {
      return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_UNZIP_OF_FILES,
                        "The image " + imageStr + e.getMessage(), e);
    }
    
    String responseJson = tmp + File.separator + "components" + File.separator + "response.json";
    File responseJsonFile = new File(responseJson);
    if(!responseJsonFile.exists()) {
      return new Status(this.getClass().getSimpleName(), Code.ERROR_EXISTING_RESPONSE_JSON,
                        "There is no response.json file in the SUM components directory of the given image: " + imageStr, null);
    }
    
    return null;
  }
  
  @Override
  public IStatus setMapperForImage(String endpoint, String response) {
    try {
      Mapper mapper = new Mapper(endpoint, response);
      context.setMapperForImage(mapper);
    } catch (JSONException e) {
      return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_JSON,
                                              e.getMessage(), e);
    }
    return null;
  }
  
  public IStatus checkForStop(String majorImageNumber, String imageStr) {
    if(installationShouldStop(majorImageNumber)) {
      return new Status(this.getClass().getSimpleName(),
                        Code.ERROR_IMAGE_VERSION,
                        "Bootstrapper with version " 
                        + context.getMajorMinorMicroVersion() 
                        + " cannot install from image "
                        + imageStr 
                        + " with version " + majorImageNumber,
                        null);
    }
    return null;
  }

  @Override
  public IStatus run() {
    String imageStr = context.getLauncherArgs()
                                       .getImageArgs()
                                       .get(operation());
    String sumHome = StepContext.getSumHome();
    String tmp = sumHome + TMP_DIR;
    
    SUMLogger.logDebug("The tmp directory is: " + tmp);
    
    startMessage();
    SUMLogger.logDebug("Verifying that the given image file " + imageStr + " is valid");
    
    List<String> entries = new ArrayList<String>();
    entries.add("components:response.json");
    
    FileModificationHelper filter = 
        new FileModificationHelper(new MagicNumbers(context.getOSString()));
    
    IStatus s = unzipResponseFile(imageStr, tmp, entries, filter);
    if(s != null) {
      return createStatus(s);
    }
    
    String responseFile = StepContext.getSumHome() + TMP_RESPONSE_JSON;
    SUMLogger.logDebug("File with components versions from image: " + responseFile);
    
    // The mapper calls below read the inherited response field, so this read must succeed first.
    s = getResponseString(responseFile);
    if(s != null) {
      return createStatus(s);
    }
    
    if("-createImage".equals(operation())) {
      s = setMapperForImage("image", response);
    } else {
      s = setMapper("image", response);
    }
    
    if(s != null) {
      return createStatus(s);
    }
    
    String imageInstallFeature;
    
    if("-createImage".equals(operation())) {
      imageInstallFeature = context.getMapperForImage().getFeatureVersion();
    } else {
      imageInstallFeature = context.getMapper().getFeatureVersion();
    }
    
    // The major number is the text before the first dot, so "12.3.1" gives "12"; the feature
    // version must contain a dot.
    String majorImageNumber = imageInstallFeature.substring(0, imageInstallFeature.indexOf('.'));
    
    s = checkForStop(majorImageNumber, imageStr);
    if(s != null) {
      return createStatus(s);
    }
    
    return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
  }
}
