/*
 * Exports an image by handing a source repository, a target repository, a product list, a platform
 * and an image file path to the repository management service, and records the outcome as this
 * action's result. The constructor replaces a null monitor with a NullProgressMonitor, so doRun
 * can use it without a null check.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.units.Product;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The Class ImageCreationAction.
 */
public class ImageCreationAction extends ProvisioningActionBase {

  ProvisioningServiceApiImpl provisioningService;
  ProductRepository          sourceRepository;
  ProductRepository          targetRepository;
  List<Product>              products;
  String                     platform;
  File                       imageFile;
  private IProgressMonitor   monitor;

  /**
   * Instantiates a new image creation action.
   *
   * @param provisioningService
   *          the provisioning service
   * @param sourceRepository
   *          the source repository
   * @param targetRepository
   *          the target repository
   * @param products
   *          the products
   * @param platform
   *          the platform
   * @param imageFile
   *          the image file
   * @param monitor
   *          the monitor
   */
  public ImageCreationAction(ProvisioningServiceApiImpl provisioningService, ProductRepository sourceRepository,
      ProductRepository targetRepository, List<Product> products, String platform, File imageFile, IProgressMonitor monitor) {
    this.provisioningService = provisioningService;
    this.sourceRepository = sourceRepository;
    this.targetRepository = targetRepository;
    this.products = products;
    this.platform = platform;
    this.imageFile = imageFile;
    this.monitor = monitor != null ? monitor : new NullProgressMonitor();
  }

  @Override
  protected void doRun() throws ProvisioningException {

    try {

      // A SubMonitor has 10 units split off; any other monitor is wrapped by convert, but the
      // wrapper is not kept.
      if (monitor instanceof SubMonitor) {
        ((SubMonitor) monitor).split(10);
      } else {
        SubMonitor.convert(monitor);
      }

      // The image is written to the absolute path of imageFile, so a null imageFile throws
      // NullPointerException here.
      provisioningService.getProductRepositoryManagementServiceApi().exportImage(sourceRepository, targetRepository, products, platform,
          imageFile.getAbsolutePath());
      assignResult(new ProvisioningStatusApiImpl(IStatus.OK, IStatus.OK, "Image creation was successful."));
    } catch (RepositoryException e) {
      // Only a RepositoryException becomes an ERROR result with code 4106 and the cause attached;
      // other exceptions propagate from doRun.
      assignResult(new ProvisioningStatusApiImpl(IStatus.ERROR, 4106, "Export image operation failed.", e));
    }
  }

}
