package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.util.Arrays;
import java.util.List;

/**
 * Checks for valid platform given by the user
 */
public class CheckForValidPlatform extends AbstractAction implements Constants {
  /**
   * The platform codes accepted for "-imagePlatform"; the match is exact and case sensitive.
   */
  protected static final String[] VALID_PALTFORMS =  {"W64", "LNXAMD64", "SOL", "SOLAMD64", "OSX", "LNXS390X", "AIX", "HP11IT"};
  
  /**
   * Checks whether the image platform is one of the valid platforms.
   * @param imagePlatform the image platform given by user
   * @param allPlatforms all platforms
   * @return an error status, or null if the platform is valid.
   */
  public IStatus checkForPlatform(String imagePlatform, List<String> allPlatforms) {
    // A missing argument is null, which matches no entry, so it is reported as an invalid
    // platform.
    boolean isPlatformValid = allPlatforms.stream().anyMatch(platform -> platform.equals(imagePlatform));
    if (!isPlatformValid) {
        return new Status(getClass().getSimpleName(), Code.ERROR_INVALID_PLATFORM,
                "The given '-imagePlatform' argument is not valid: " + imagePlatform, null);
    }
    return null;
  }
  
  @Override
  public IStatus run() {
    final String imagePlatform = context.getLauncherArgs().getImageArgs().get("-imagePlatform");
    SUMLogger.logDebug("Get '-imagePlatform' argument: " + imagePlatform);
    
    List<String> allPlatforms = Arrays.asList(VALID_PALTFORMS);
    SUMLogger.logDebug("List of all valid platforms: " + allPlatforms);
    IStatus s = checkForPlatform(imagePlatform, allPlatforms);
    if (s != null) {
      return createStatus(s);
    }

    return createStatus(new Status(getClass().getSimpleName(), 
                               Code.OK, null, null));
  }

  @Override
  public boolean toBeExecuted() {
     // Runs only when "-imagePlatform" is given; without that argument there is nothing to check.
     return context.getLauncherArgs().getImageArgs().containsKey("-imagePlatform");
  }
}
