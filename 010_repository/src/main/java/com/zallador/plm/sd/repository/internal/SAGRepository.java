/*
 * Product repository that always reports itself as an installation repository and keeps its
 * features under install/features inside its file location. Missing required units are logged as a
 * warning rather than thrown. The constructor passes null for one superclass argument.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.introspect.InstallerService;

import java.io.File;
import java.net.URI;
import java.util.Collection;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IRequirement;

/**
 * SAGRepository.
 */
public class SAGRepository extends ProductRepositoryImpl {
  /**
   * Joined with the platform separator, so it reads install/features on Unix and install\features
   * on Windows.
   */
  public static final String SAG_FEATURES_SUBDIR =
      "install" + File.separatorChar + "features";

  /**
   * SAGRepository constructor.
   */
  public SAGRepository(String strLocation, URI uri,
      String strRepType, IProvisioningAgent agent, InstallerService installerService)
          throws ProvisionException {
    super(strLocation, uri, strRepType, agent, null, installerService);
  }

  /**
   * Returns normally after logging, so no ProvisionException leaves this method.
   */
  @Override
  protected void requirementsNotFound(Collection<IRequirement> colMissing) throws ProvisionException {
    String strMessage = "Not found required IU: " + colMissing;
    logger.warn("PRI.mirrorRequiredIus->SAGR.requirementNotFound() strMessage = " + strMessage);
  }

  @Override
  public boolean isInstallationRepo() {
    return true;
  }

  @Override
  public File getFeaturesDirectory() {
    return new File(getFileLocation(), SAG_FEATURES_SUBDIR);
  }
}
