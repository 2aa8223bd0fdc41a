package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.wm.distman.install.ProvisioningException;

/**
 *
 * Notifies the installer service that the product inventory has changed
 *
 */
public class ReloadProductsAction extends ProvisioningActionBase {
  /**
   * the provisioning service used to reach the installer service
   */
  ProvisioningServiceApiImpl provisioningService;

  /**
   *
   * @param provisioningService
   *          the provisioning service used to reach the installer service
   */
  public ReloadProductsAction(ProvisioningServiceApiImpl provisioningService) {
    this.provisioningService = provisioningService;
  }

  @Override
  protected void doRun() throws ProvisioningException {
    // Fails with whatever the installer service throws; no status is assigned here.
    provisioningService.getInstallerService().sendInventoryChangeEvent();
  }
}
