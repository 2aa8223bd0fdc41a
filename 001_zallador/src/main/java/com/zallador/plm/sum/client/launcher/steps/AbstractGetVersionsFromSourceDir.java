/*
 * Reads response.json from the components folder of the directory given by -installFromSourceDir,
 * builds the main mapper from it labelled "source", and stops with ERROR_SOURCE_VERSION when
 * installationShouldStop rejects the major feature version; otherwise it returns an OK status
 * through createStatus.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;

public abstract class AbstractGetVersionsFromSourceDir extends AbstractAction
                                                       implements Constants {
  public abstract void startMessage(String sourceStr);

  @Override
  public IStatus run() {
    String sourceStr = context.getLauncherArgs()
                                       .getImageArgs()
                                       .get("-installFromSourceDir");
    // tmp is computed only for the debug log.
    String sumHome = StepContext.getSumHome();
    String tmp = sumHome + TMP_DIR;
    
    SUMLogger.logDebug("The tmp directory is: " + tmp);
    
    startMessage(sourceStr);
    
    File responseFile = new File(sourceStr + File.separator +
                       "components" + File.separator + "response.json"); 
    
    SUMLogger.logDebug("File with components versions from source directory: " + responseFile);
    
    // The path is made absolute before reading, and the mapper call below reads the inherited
    // response field, so this read must succeed first.
    IStatus s = getResponseString(responseFile.getAbsolutePath());
    if(s != null) {
      return createStatus(s);
    }
    
    s = setMapper("source", response);
    if(s != null) {
      return createStatus(s);
    }
    
    String sourceInstallFeature = context.getMapper().getFeatureVersion();
    // The major number is the text before the first dot, so "3.14" gives "3"; the feature version
    // must contain a dot.
    String majorSourceNumber = sourceInstallFeature.substring(0, sourceInstallFeature.indexOf('.'));
    
    if(installationShouldStop(majorSourceNumber)) {
      return createStatus(new Status(this.getClass().getSimpleName(),
                        Code.ERROR_SOURCE_VERSION,
                        "Bootstrapper with version " 
                        + context.getMajorMinorMicroVersion() 
                        + " cannot install from source directory "
                        + sourceStr 
                        + " with version " + majorSourceNumber,
                        null));
    }
    
    return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
  }
}
