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
import com.zallador.plm.sd.security.SdSecurityException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Mirrors products from a source repository into a local destination
 * repository and prints the products of the destination repository.
 *
 */
public class Mirror extends AbstractRepositoryCommand {

	protected ProductRepositoryManagementService repositoryManagementService;

	@Override
	protected boolean init() {
		boolean result = super.init();
		// set up formatter with the default columns
		formatter = new ConsoleFormatter(new String[] { "Id", "Version", "Code", "Name" }, new int[] { 40, 15, 20, 50 });
		return result;
	}

	/**
	 * The methods takes parameters and mirrors products from specified remote SUR
	 * to local Repository folder.
	 * 
	 * @param srcUri      URI of remote SUR
	 * @param platform    platform of SUR
	 * @param user        user name to access SUR
	 * @param password    Password to access SUR
	 * @param destUri     Local folder path, where the products will need to be
	 *                    mirrored to
	 * @param strProducts products name and version required to be mirrored
	 */
	protected IStatus doMirror(String srcUri, String platform, String user, String password, String destUri,
			String strProducts) {
		IStatus status = null;
		try {
			ProductRepository srcRepository = null;
			ProductRepository destRepository = null;
			Collection<Product> productsList = null;
			IProgressMonitor progress = null;

			// Check for source repo and destination repo
			srcRepository = findLoadedRepository(srcUri, platform);
			destRepository = findLoadedRepository(destUri, platform);

			// Load source repository if it is not there
			if (srcRepository == null) {
				if (isLocalStringUri(srcUri)) {
					status = loadRepository(srcUri, platform);
				} else {
					if (user != null && !user.trim().isEmpty() && password != null && !password.isEmpty())
						status = loadRepository(srcUri, platform, user, password.toCharArray());
					else
						status = new Status(IStatus.ERROR, getPluginId(),
								NLS.bind(Messages.Missing_UserPass_Parameter, srcUri));
				}

				// The repository is looked up by name even after a failed load, so a null here is
				// what turns a load failure into the error at the end.
				srcRepository = getRepoByName(ConsoleUtils.createRepoName(srcUri, platform));
			}

			if (srcRepository != null) {

				// Load/create specified destination repo
				if (destRepository == null) {
					if (isLocalStringUri(destUri)) {
						status = loadRepository(destUri, platform);
						if (!status.isOK()) {
							// A local destination that cannot be loaded is created as a new
							// repository.
							status = createLocalRepo(destUri, platform);
						}
					} else {
						status = new Status(IStatus.ERROR, getPluginId(),
								NLS.bind(Messages.Msg_Destination_repo_local, destUri));
					}

					destRepository = getRepoByName(ConsoleUtils.createRepoName(destUri, platform));
				}

				// status stays unset when both repositories were already loaded
				if ((status == null || status.isOK()) && destRepository != null) {
					progress = new NullProgressMonitor();
					productsList = new ArrayList<Product>();
					Iterator iterator = null;
					String strProduct = "";
					String strVersion = "";
					StringTokenizer stToken = null;

					Collection<Product> srcProducts = srcRepository.getProducts(progress);
					// Induce the products collection used in mirroring as per the
					// given input
					if ("".equals(strProducts)) {
						// A null list is passed to mirror when no products are given.
						productsList = null;
					} else {
						String[] sProductArr = strProducts.split(",");

						for (String prodId : sProductArr) {
							if (!"".equals(prodId)) {
								stToken = new StringTokenizer(prodId, "/", false);
								// Entries are read as name/version; any tokens after the second
								// are ignored.
								if (stToken.countTokens() > 1) {
									strProduct = stToken.nextToken();
									strVersion = stToken.nextToken();
								} else {
									strProduct = stToken.nextToken();
									strVersion = "";
								}

								boolean noMatchingVersion = false;
								for (iterator = srcProducts.iterator(); iterator.hasNext();) {
									Product prd = (Product) iterator.next();

									if (strProduct.equals(prd.getProductName())) {

										// Without a version, the first product found with this
										// name fixes the version used for the remaining checks of
										// that entry.
										if ("".equals(strVersion)) {
											strVersion = prd.getProductVersion();
										}
										noMatchingVersion = false;
										if (strVersion.equals(prd.getProductVersion())) {
											Collection<Product> matchingProducts = srcRepository.getProducts(
													strProduct, strVersion, new NullProgressMonitor());
											if (matchingProducts.iterator().hasNext()) {
												// product matched - include in list
												productsList.add(prd);
												break;
											}
										} else {
											noMatchingVersion = true;
										}
									}

									// The check runs after the last product, so a non-matching version
									// ends the command with an error only if no later product matched.
									if (noMatchingVersion && !iterator.hasNext()) {
										// Declare failure since the version required is not available at source
										return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.No_version,
												srcRepository.getLocation(), strProduct));
									}
								}
							}
						}
					}

					repositoryManagementService = getRepoComponent().getProductRepositoryManagementServiceApi();

					if (repositoryManagementService != null) {
						status = repositoryManagementService.mirror(srcRepository, destRepository, productsList,
								progress);
						if (status.matches(IStatus.ERROR)) {
							return status;
						}
						// The cast assumes the destination returns a Set; another collection type
						// throws ClassCastException.
						Set<Product> products = destRepository.getProducts(new NullProgressMonitor());
						// When mirroring did not fail, the result reports the destination content,
						// replacing the status that mirror returned.
						if (products.isEmpty()) {
							status = new Status(IStatus.INFO, getPluginId(),
									NLS.bind(Messages.No_products, destRepository.getLocation()));
						} else {
							status = printData(platform, products);
						}
					} else {
						status = new Status(IStatus.ERROR, getPluginId(),
								NLS.bind(Messages.Unable_to_get_repo_service, srcUri));
					}
				} else {
					status = new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Unable_to_load_repo, destUri));
				}
			} else {
				status = new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Unable_to_load_repo, srcUri));
			}
			return status;
		} catch (URISyntaxException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Invalid_repository, srcUri), e);
		} catch (IOException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Could_not_normalize, srcUri), e);
		} catch (SdSecurityException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Could_not_login, srcUri), e);
		} catch (RepositoryException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Mirror_Failed, srcUri), e);
		}

	}

	@Override
	public IStatus execute(Parameters params) {
		HashMap<String, String> paramsMap = params.getParamsMap();
		String strUri = paramsMap.get(Messages.Param_SRC_REPOSITORY);
		String user = paramsMap.get(Messages.Param_USR);
		String password = paramsMap.get(Messages.Param_PASS);
		String destUri = paramsMap.get(Messages.Param_DEST_REPOSITORY);
		String productsList = paramsMap.get(Messages.Param_PRODUCT_LIST);
		productsList = productsList == null ? "" : productsList;
		String platform = paramsMap.get(Messages.Param_PLATFORM);
		platform = platform == null || platform.trim().isEmpty() ? getCurrentPlatform() : platform;

		return doMirror(strUri, platform, user, password, destUri, productsList);
	}
}
