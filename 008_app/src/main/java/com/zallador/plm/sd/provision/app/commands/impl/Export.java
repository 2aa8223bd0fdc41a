/*
 * Exports products from a source repository into a named image for a given platform. execute fills
 * in defaults and calls doExport: a missing product list means all products, and a blank platform
 * means the current one. doExport reuses an already loaded repository. If there is none, a local
 * URI is loaded, or created when loading fails, and is then looked up by the name
 * ConsoleUtils.createRepoName builds from the URI and platform. The chosen products and the
 * repository then go to the management service's exportImage. URI, I/O and repository failures are
 * returned as ERROR statuses, not thrown.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class Export extends AbstractRepositoryCommand {

	/**
	 * This field is refreshed from the component on each export; a null service yields an ERROR
	 * status instead of an export.
	 */
	protected ProductRepositoryManagementService repositoryManagementService;
	static final int IND_PROD = 0;
	static final int IND_VER = 1;

	@Override
	protected boolean init() {
		boolean result = super.init();
		formatter = new ConsoleFormatter(new String[] { "Id", "Version", "Code", "Name" }, new int[] { 40, 15, 20, 50 });
		return result;
	}

	protected IStatus doExport(String srcUri, String platform, String strProducts, String sImageName) {
		IStatus status = null;
		try {
			ProductRepository srcRepository = null;
			// Step 1.check if there's a loaded repo
			srcRepository = findLoadedRepository(srcUri, platform);
			if (srcRepository == null) {
				// Only a local URI is loaded or created here. A remote one leaves an ERROR status,
				// but the name lookup below still runs, and a repository found by it replaces that
				// status.
				if (isLocalStringUri(srcUri)) {
					status = loadRepository(srcUri, platform);
					if (!status.isOK()) {
						// could not load repository may be it does not exists, so create one with the supplied uri
						status = createLocalRepo(srcUri, platform);
					}
				} else {
					status = new Status(IStatus.ERROR, getPluginId(),
							NLS.bind(Messages.Msg_Destination_repo_local, srcUri));
				}
				//load the created or loaded repository
				srcRepository = getRepoByName(ConsoleUtils.createRepoName(srcUri, platform));
			}

			// A null repository at this point means no lookup, load or create produced one, so
			// Unable_to_load_repo is reported.
			if (srcRepository != null) {
				IProgressMonitor progress = new NullProgressMonitor();
				List<Product> productsList = null;
				List<Product> srcProducts = new ArrayList<Product>();
				// The products are copied into a fresh list, which is also the exact list exported
				// when no selection is given.
				srcProducts.addAll(srcRepository.getProducts(progress));
				if ("".equals(strProducts)) {
					// If no product ID/version supplied, export all products
					productsList = srcProducts;
				} else {
					// If product ID/version supplied, export only selected products
					productsList = new ArrayList<Product>();
					String strProduct = "";
					String strVersion = "";
					String[] sProductArr = strProducts.split(",");
					for (String prodId : sProductArr) {
						// product/version
						StringTokenizer stProdDetail = new StringTokenizer(prodId, "/", false);

						// Each entry is product or product/version. "core/2.1" selects products
						// named core at version 2.1. "core" alone takes the version of the first
						// source product named core.
						if (stProdDetail.countTokens() > 1) {
							strProduct = stProdDetail.nextToken();
							strVersion = stProdDetail.nextToken();
						} else {
							strProduct = stProdDetail.nextToken();
							strVersion = "";
						}
						boolean noMatchingVersion = false;
						for (Product prd : srcProducts) {
							if (strProduct.equals(prd.getProductName())) {
								if ("".equals(strVersion)) {
									strVersion = prd.getProductVersion();
								}
								noMatchingVersion = false;
								if (strVersion.equals(prd.getProductVersion())) {
									// The repository is queried again for this exact name and
									// version. The product is added only if that query returns
									// something, and the break stops at the first hit.
									if (srcRepository
											.getProducts(strProduct, strVersion, new NullProgressMonitor())
											.iterator().hasNext()) {
										productsList.add(prd);
										break;
									}
								} else {
									noMatchingVersion = true;
								}
							}
						}
						// The check runs after all source products, so the export ends with an
						// error only when no product of that name has the version.
						if (noMatchingVersion) {
							return new Status(IStatus.ERROR, getPluginId(),
									NLS.bind(Messages.No_version, srcRepository.getLocation(), strProduct));
						}
					}
				}
				repositoryManagementService = getRepoComponent().getProductRepositoryManagementServiceApi();
				if (repositoryManagementService != null) {
					// A name that matches no source product adds nothing and raises no error, so
					// the list passed here may be empty.
					repositoryManagementService.exportImage(srcRepository, productsList, platform, sImageName);
					status = new Status(IStatus.OK, getPluginId(), "Created image :" + sImageName);
				} else {
					status = new Status(IStatus.ERROR, getPluginId(),
							NLS.bind(Messages.Unable_to_get_repo_service, srcUri));
				}
			} else {
				status = new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Unable_to_load_repo, srcUri));
			}
			return status;
		} catch (URISyntaxException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Invalid_repository, srcUri), e);
		} catch (IOException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Could_not_normalize, srcUri), e);
		} catch (RepositoryException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Export_Failed, srcUri), e);
		}

	}

	@Override
	public IStatus execute(Parameters params) {
		HashMap<String, String> paramsMap = params.getParamsMap();
		String strUri = paramsMap.get(Messages.Param_SRC_REPOSITORY);
		String productsList = paramsMap.get(Messages.Param_PRODUCT_LIST);
		// A missing product list becomes empty, which doExport treats as exporting every product.
		if (productsList == null) {
			productsList = "";
		}
		String platform = paramsMap.get(Messages.Param_PLATFORM);
		// A blank or missing platform falls back to getCurrentPlatform().
		if (platform == null || platform.trim().isEmpty()) {
			platform = getCurrentPlatform();
		}
		String imageName = paramsMap.get(Messages.Param_IMAGE);

		return doExport(strUri, platform, productsList, imageName);
	}
}
