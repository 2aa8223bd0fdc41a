/*
 * Imports a named image into a destination repository for a platform, then reports the products
 * that repository holds. The repository is resolved as in Export. A loaded one is reused;
 * otherwise a local URI is loaded, or created when loading fails, and then looked up by its
 * generated name. After importImage, the products are queried with null name and version. An empty
 * set yields an INFO status with No_products, and otherwise printData builds the returned status.
 * URI, I/O and repository failures become ERROR statuses, not exceptions.
 */
package com.zallador.plm.sd.provision.app.commands.impl;

import com.zallador.plm.sd.provision.app.commands.AbstractRepositoryCommand;
import com.zallador.plm.sd.provision.app.commands.Parameters;
import com.zallador.plm.sd.provision.app.internal.ConsoleFormatter;
import com.zallador.plm.sd.provision.app.internal.ConsoleUtils;
import com.zallador.plm.sd.provision.app.messages.Messages;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.manager.ProductRepositoryManagementService;
import com.zallador.plm.sd.repository.units.Product;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class Import extends AbstractRepositoryCommand {

	/**
	 * This field is fetched from the component on each import; null leads to an ERROR status.
	 */
	protected ProductRepositoryManagementService repositoryManagementService;

	@Override
	protected boolean init() {
		boolean result = super.init();
		formatter = new ConsoleFormatter(new String[] { "Id", "Version", "Code", "Name" }, new int[] { 40, 15, 20, 50 });
		return result;
	}

	protected IStatus doImport(String destUri, String sImageName, String platform) {
		IStatus status = null;
		try {
			ProductRepository destRepository = null;
			// Step 1. check if there's a loaded repo
			destRepository = findLoadedRepository(destUri, platform);
			if (destRepository == null) {
				if (isLocalStringUri(destUri)) {
					status = loadRepository(destUri, platform);
					if (!status.isOK()) {
						// could not load repository may be it does not exists, so create one with the supplied uri
						status = createLocalRepo(destUri, platform);
					}
				} else {
					// A remote destination is never loaded or created here. This ERROR status is
					// overwritten if the name lookup below still returns a repository.
					status = new Status(IStatus.ERROR, getPluginId(),
							NLS.bind(Messages.Msg_Destination_repo_local, destUri));
				}
				//load the created or loaded repository
				destRepository = getRepoByName(ConsoleUtils.createRepoName(destUri, platform));
			}
			if (destRepository != null) {
				repositoryManagementService = getRepoComponent().getProductRepositoryManagementServiceApi();
				if (repositoryManagementService != null) {
					repositoryManagementService.importImage(destRepository, sImageName);
					// This OK status is replaced by one of the two branches below once the product
					// query returns.
					status = new Status(IStatus.OK, getPluginId(), "Image imported into :" + destRepository);
					// Null is passed for both name and version, and the size of the returned set
					// decides between INFO and the printed listing.
					Set<Product> products = destRepository.getProducts(null, null, new NullProgressMonitor());
					if (products.isEmpty()) {
						status = new Status(IStatus.INFO, getPluginId(),
								NLS.bind(Messages.No_products, destRepository.getLocation()));
					} else {
						status = printData(platform, products);
					}
				} else {
					status = new Status(IStatus.ERROR, getPluginId(),
							NLS.bind(Messages.Unable_to_get_repo_service, destUri));
				}
			} else {
				status = new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Unable_to_load_repo, destUri));
			}
			return status;
		} catch (URISyntaxException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Invalid_repository, destUri), e);
		} catch (IOException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Could_not_normalize, destUri), e);
		} catch (RepositoryException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Import_Failed, destUri), e);
		}

	}

	@Override
	public IStatus execute(Parameters params) {
		HashMap<String, String> paramsMap = params.getParamsMap();
		String strUri = paramsMap.get(Messages.Param_DEST_REPOSITORY);
		String platform = paramsMap.get(Messages.Param_PLATFORM);
		// A blank or missing platform is replaced by getCurrentPlatform(), as in Export.
		if (platform == null || platform.trim().isEmpty()) {
			platform = getCurrentPlatform();
		}
		String imageName = paramsMap.get(Messages.Param_IMAGE);

		// doImport takes the image name before the platform, unlike the argument order of
		// Export.doExport.
		return doImport(strUri, imageName, platform);
	}
}
