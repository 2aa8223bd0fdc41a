/*
 * Fetches the component list response.json from a platform-specific path of a web repository and
 * checks that its major feature version suits this bootstrapper. run appends the subclass's
 * platform suffix to the repository URL, registers trusted authentication for the repository, and
 * downloads the file with the provided credentials into the inherited response field. For
 * -installFromRepo an unreachable repository is only a warning: the availability flag is cleared
 * and the step still ends OK, while any other operation turns the failure into an error status.
 * Only when the repository is available is the mapper built and the version checked.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.Downloader;
import com.zallador.plm.sum.client.launcher.utils.LocalWebRepository;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

public abstract class AbstractGetVersionsFromRepo extends AbstractAction
                                                  implements
                                                  Constants {
  public abstract void startMessage(String repo);
  
  public abstract String operation();
  
  public abstract String suffixPlatformString();
  
  /**
   * "repo" and "repo/" both become "repo/" followed by the platform suffix.
   */
  public String modifyWebRepo(String repo) {
    // Append the platform suffix to the Web repo
    String result = repo;
    if(result.endsWith("/")) {
      result += suffixPlatformString();
    } else {
      result += "/" + suffixPlatformString();
    }
    return result;
  }
  
  /**
   * Trust is registered for the context's repository URL as configured, not for the suffixed path;
   * a malformed URL gives ERROR_WITH_URL.
   */
  public IStatus trustAuthentication(LocalWebRepository localWebRepo) {
    try {
      localWebRepo.setTrustedAuthentication(new URL(context.getLocalWebRepo()).toURI());
    } catch (IOException | URISyntaxException e) {
      return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_URL,
                        e.getMessage(), e);
    }
    return null;
  }
  
  /**
   * Stores the downloaded text in response like getResponseContent, but turns an IOException into
   * warning logs and false instead of a status.
   */
  public boolean checkIfRepoIsAvailable(String responseString, String username, String password) {
      try {
        response = Downloader.getFileContent(responseString, username, password);
      } catch (IOException e) {
        SUMLogger.logInfo("");
        SUMLogger.logInfo("[WARNING] Error, while trying to connect to " + context.getLocalWebRepo());
        SUMLogger.logInfo("[WARNING] Update Manager will start without updating its components");
        SUMLogger.logInfo("");
        SUMLogger.logDebug("The exception is: " + e);
        return false;
      }
    return true;
  }
  
  public IStatus getResponseContent(String responseString, String username, String password) {
      try {
        response = Downloader.getFileContent(responseString, username, password);
      } catch (IOException e) {
        return new Status(this.getClass().getSimpleName(), 
                          Code.ERROR_WITH_COMMUNICATION_WITH_REPO,
                          e.getMessage(), e);
      }
      return null;
  }
  
  @Override
  public IStatus run() {
    String repo = context.getLocalWebRepo();
    startMessage(repo);
    
    repo = modifyWebRepo(repo);
    
    // A repo "r" with suffix "s" gives "r/s/components/response.json".
    String responseString = repo + "/" + "components" + "/" + "response.json";
    
    LocalWebRepository localWebRepo = 
        new LocalWebRepository(Utils.getSPMSessionID());
    
    IStatus s = trustAuthentication(localWebRepo);
    if(s != null) {
      return createStatus(s);
    }
    
    String username = context.getProvidedCredentials().get("username");
    String password = context.getProvidedCredentials().get("password");
    
    if("-installFromRepo".equals(operation())) {
      // This method doesn't create an IStatus because we don't want the process to stop in case of error
      boolean updateFromRepoAvailable = checkIfRepoIsAvailable(responseString, username, password);
      context.setUpdateFromRepoAvailable(updateFromRepoAvailable);
    } else {
      s = getResponseContent(responseString, username, password);
      if(s != null) {
        return createStatus(s);
      }
      context.setUpdateFromRepoAvailable(true);
    }
    
    // Both branches above store the flag, so this reads the value just set.
    if(context.isUpdateFromRepoAvailable()) {
      s = setMapper("repo", response);
      if(s != null) {
        return createStatus(s);
      }
      
      String repoInstallFeature = context.getMapper().getFeatureVersion();
      // The major number is the text before the first dot, so "7.0.2" gives "7"; the feature
      // version must contain one.
      String majorRepoNumber = repoInstallFeature.substring(0, repoInstallFeature.indexOf('.'));
      
      if(installationShouldStop(majorRepoNumber)) {
        return createStatus(new Status(this.getClass().getSimpleName(),
                          Code.ERROR_REPO_VERSION,
                          "Bootstrapper with version " 
                          + context.getMajorMinorMicroVersion() 
                          + " cannot install from repo "
                          + repo 
                          + " with version " + majorRepoNumber,
                          null));
      }
    }
    
    return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
  }
}
