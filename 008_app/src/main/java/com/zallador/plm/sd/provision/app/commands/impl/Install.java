/*
 * Runs the install command. execute reads the source repository, credentials, platform and
 * comma-separated product list. doInstall then drives performInstallOperation, which loads the
 * repository if needed, registers it as a source, selects the products and applies the
 * provisioning operations, each step running only when the previous one returned OK. Requested
 * products that are found nowhere produce an error with code 131072; doInstall answers it by
 * waiting 5 to 29 seconds, dropping the repository and trying once more. The repository is removed
 * after every run.
 */
package com.zallador.plm.sd.provision.app.commands.impl;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.common.monitor.DownloadProgressMonitor;
import com.zallador.plm.sd.provision.api.ProductSelection;
import com.zallador.plm.sd.provision.api.ProvisioningSession;
import com.zallador.plm.sd.provision.api.ProvisioningStatus;
import com.zallador.plm.sd.provision.app.commands.AbstractRepositoryCommand;
import com.zallador.plm.sd.provision.app.commands.Parameters;
import com.zallador.plm.sd.provision.app.internal.ConsoleFormatter;
import com.zallador.plm.sd.provision.app.internal.ConsoleUtils;
import com.zallador.plm.sd.provision.app.internal.SelectionStatus;
import com.zallador.plm.sd.provision.app.messages.Messages;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.security.SdSecurityException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.osgi.util.NLS;

/**
 * Install command implementation.
 *
 */
public class Install extends AbstractRepositoryCommand {

	/**
	 * Used only by doInstall, to log the retry notice.
	 */
	private static Logger logger = LoggerFactory.getLogger(Install.class);

	/**
	 * Returns the superclass init result unchanged and always installs a four-column formatter,
	 * pairing each header with the width at the same index (Id 40, Version 15, Code 20, Name 50).
	 */
	@Override
	protected boolean init() {
		boolean result = super.init();
		// set up formatter with the default columns
		formatter = new ConsoleFormatter(new String[] { "Id", "Version", "Code", "Name" }, new int[] { 40, 15, 20, 50 });
		return result;
	}

	/**
	 * Each of the three checked exceptions from performInstallOperation becomes an ERROR status
	 * whose message names srcUri.
	 */
	protected IStatus doInstall(String srcUri, String platform, String user, String password, String strProducts) {
		IStatus status = null;
		try {
			status = performInstallOperation(srcUri, platform, user, password, strProducts);

			// requested products missing on the server: wait a random time and retry once
			if (status.getCode() == 131072) {
				Random random = new Random();
				// ints(5, 30) is an endless stream of values from 5 to 29, so findFirst always has
				// a value; a draw of 12 sleeps 12 * 1000 = 12000 ms.
				int waitTime = random
						.ints(5, 30)
						.findFirst().getAsInt();
				logger.info(String.format("%s %s", status.getMessage(),
						"Retrying the operation in case of a running server-side update of the content. Wait "
								+ waitTime));
				Utils.safeSleep(waitTime * 1000);
				// Drops the repository under the name built from the normalized URI and platform
				// before the second attempt, whose status is returned as it is, with no further
				// retry.
				removeRepo(ConsoleUtils.createRepoName(ConsoleUtils.normalize(srcUri), platform));
				status = performInstallOperation(srcUri, platform, user, password, strProducts);
			}

			return status;
		} catch (URISyntaxException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Invalid_repository, srcUri), e);
		} catch (IOException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Could_not_normalize, srcUri), e);
		} catch (SdSecurityException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Could_not_login, srcUri), e);
		}
	}

	/**
	 * Status starts as OK when the repository is already loaded. Otherwise a local URI loads
	 * without credentials, and a remote one needs a non-blank user and a non-empty password. Any
	 * failed load is replaced by a generic Unable_to_load_repo error.
	 */
	private IStatus performInstallOperation(String srcUri, String platform, String user, String password,
			String strProducts) throws IOException, URISyntaxException, SdSecurityException {
		ProductRepository srcRepository = null;

		// load source/mirror repository
		srcRepository = findLoadedRepository(srcUri, platform);
		IStatus status = new Status(IStatus.OK, getPluginId(), Messages.Repo_loaded);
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
		}

		// Registration, selection and applying run in this order, each only after an OK status;
		// the first non-OK status is returned.
		if (status.isOK()) {
			status = addSourceRepo(ConsoleUtils.createRepoName(srcUri, platform));
			if (status.isOK()) {
				// get selected products
				status = selectProducts(strProducts.split(","));
				if (status.isOK()) {
					// apply operations
					status = applyOperation();
				}
			}
		} else {
			status = new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Unable_to_load_repo, srcUri));
		}
		return status;
	}

	/**
	 * Looks the repository up by its generated name; a missing entry or a RepositoryException
	 * gives an ERROR status, and otherwise the repository is added as a session source.
	 */
	protected IStatus addSourceRepo(String strRepoName) {
		try {
			ProductRepository repository = getRepoByName(strRepoName);
			if (repository == null) {
				return new Status(IStatus.ERROR, getPluginId(), "There is no such repository loaded: " + strRepoName);
			}
			addSource(repository);
			return new Status(IStatus.OK, getPluginId(), "Added source repository: " + repository.getName());
		} catch (RepositoryException e) {
			return new Status(IStatus.ERROR, getPluginId(), "Failed to load repository.", e);
		}
	}

	/**
	 * Needs a started session; when getSelectedProducts is not OK its status is returned as is,
	 * which keeps the 131072 code that doInstall checks for its retry.
	 */
	protected IStatus selectProducts(String[] params) {
		IStatus status = null;
		try {
			ProvisioningSession session = getProvisioningSession();
			if (session != null) {
				// get a source repository
				ProductRepository repository = session.getSources().iterator().next();
				if (repository != null) {
					Set<ProductSelection> langPacks = new HashSet<ProductSelection>();
					SelectionStatus<Set<ProductSelection>, Set<String>> opStatus = getSelectedProducts(params, session);
					if (!opStatus.isOK()) {
						status = opStatus;
					} else {
						Set<ProductSelection> products = opStatus.getData();
						// separate language packs
						Iterator<ProductSelection> itProd = products.iterator();
						// Language packs are moved out of the product set through the iterator,
						// because removing them from the set directly while iterating would throw
						// ConcurrentModificationException.
						while (itProd.hasNext()) {
							ProductSelection prod = itProd.next();
							if (prod.getProduct().isLanguagePack()) {
								langPacks.add(prod);
								itProd.remove();
							}
						}
						Set<String> installedProducts = opStatus.getInstalledProducts();
						// Nothing left to install reports success without selecting anything.
						if (products.isEmpty() && langPacks.isEmpty()) {
							status = new Status(IStatus.OK, getPluginId(), String.format(
									"All selected products [%s] are installed",
									String.join(",", installedProducts.toArray(new String[installedProducts.size()]))));
						} else {
							// When only language packs were requested, product selection is
							// skipped and provisioningStatus stays null, so the flow goes straight
							// to selectLanguagePacks.
							ProvisioningStatus provisioningStatus = products.isEmpty() ? null
									: session.selectProducts(products);
							if (provisioningStatus != null && !provisioningStatus.isOK()) {
								// A MultiStatus takes its severity from its child, so a failed
								// selection keeps that failure's severity even though OK is passed
								// as the code.
								status = new MultiStatus(getPluginId(), IStatus.OK,
										new IStatus[] { provisioningStatus }, "Cannot select products.", null);
							} else {
								if (!langPacks.isEmpty()) {
									provisioningStatus = session.selectLanguagePacks(langPacks);
									if (!provisioningStatus.isOK()) {
										status = new MultiStatus(getPluginId(), IStatus.OK,
												new IStatus[] { provisioningStatus }, "Cannot select language packs.",
												null);
									} else {
										status = new Status(IStatus.OK, getPluginId(),
												"Products and language packs selected. Operation completed.");
									}
								} else {
									status = new Status(IStatus.OK, getPluginId(),
											"Products selected. Operation completed.");
								}
							}
						}
					}
				} else {
					status = new Status(IStatus.ERROR, getPluginId(), "There are no sources added.");
				}
			} else {
				status = new Status(IStatus.ERROR, getPluginId(), "There is no provisioning session started.");
			}
		} catch (RepositoryException e) {
			return new Status(IStatus.ERROR, getPluginId(), "Cannot obtain source repository.", e);
		}
		return status;
	}

	/**
	 * If the download monitor cannot be created, the exception is printed and applyOperations gets
	 * a null monitor; a ProvisionException becomes an ERROR status that keeps its code and
	 * message.
	 */
	protected IStatus applyOperation() {
		ProvisioningSession session = getProvisioningSession();
		if (session == null) {
			return new Status(IStatus.ERROR, getPluginId(), "there is no provisioning session started.");
		} else {
			DownloadProgressMonitor monitor = null;
			try {
				monitor = new DownloadProgressMonitor();
			} catch (IOException e) {
				System.out.println(e);
			}
			try {
				return session.applyOperations(monitor, false);
			} catch (ProvisionException e) {
				return new Status(IStatus.ERROR, getPluginId(), e.getStatus().getCode(),
						e.getStatus().getMessage(), e);
			}
		}
	}

	/**
	 * Text after a '/' is the version, but only when the '/' is past index 0; "abc/10.5" looks for
	 * "abc" at "10.5". A local product is recorded as internalId_internalVersion. Otherwise the
	 * first remote match is selected, or the entry is recorded as missing, e.g. "xyz_null" when no
	 * version was given.
	 */
	protected SelectionStatus<Set<ProductSelection>, Set<String>> getSelectedProducts(String[] params,
			ProvisioningSession session) {
		Set<ProductSelection> products = new HashSet<ProductSelection>();
		Set<String> missingProducts = new HashSet<String>();
		Set<String> alreadyInstalled = new HashSet<String>();
		for (int i = 0; i < params.length; i++) {
			// get product from input
			String strProduct = params[i];
			String strVersion = null;
			// get product version
			int index = strProduct.indexOf('/');
			if (index > 0) {
				strVersion = strProduct.substring(index + 1);
				strProduct = strProduct.substring(0, index);
			}
			ProductSelection localProduct = session.findLocalProduct(null, strProduct);
			if (localProduct == null) {
				// select manually/explicitly specified products
				List<ProductSelection> productSelections = session.findRemoteProduct(null, strProduct, strVersion);

				if (!productSelections.isEmpty()) {
					ProductSelection productSelection = productSelections.get(0);
					products.add(productSelection);
				} else {
					missingProducts.add(String.format("%s_%s", strProduct, strVersion));
				}
			} else {
				Product product = localProduct.getProduct();
				alreadyInstalled.add(String.format("%s_%s", product.getInternalId(), product.getInternalVersion()));
			}

		}
		// return products
		SelectionStatus<Set<ProductSelection>, Set<String>> status;
		// Only missing products decide the severity, and all three sets are attached in either
		// case.
		if (missingProducts.isEmpty()) {
			status = new SelectionStatus<>(IStatus.OK, getClass().getName(), "Success");
		} else {
			String missing = String.join(",", missingProducts);
			status = new SelectionStatus<>(IStatus.ERROR, getClass().getName(),
					131072,
					String.format(
							"Server content might be changed. Please re-run your installation. Failed to find all requested products: %s ",
							missing));
		}
		status.setData(products);
		status.setMissingProducts(missingProducts);
		status.setInstalledProducts(alreadyInstalled);
		return status;
	}

	/**
	 * A missing product list becomes an empty string, and a missing or blank platform becomes the
	 * current one. The repository is removed whatever the install returned; a failure while
	 * removing it is only printed and does not change the returned status.
	 */
	@Override
	public IStatus execute(Parameters params) {
		HashMap<String, String> paramsMap = params.getParamsMap();
		String strUri = paramsMap.get(Messages.Param_SRC_REPOSITORY);
		String user = paramsMap.get(Messages.Param_USR);
		String password = paramsMap.get(Messages.Param_PASS);
		String productsList = paramsMap.get(Messages.Param_PRODUCT_LIST);
		productsList = productsList == null ? "" : productsList;
		String platform = paramsMap.get(Messages.Param_PLATFORM);
		platform = platform == null || platform.trim().isEmpty() ? getCurrentPlatform() : platform;

		IStatus operationStatus = doInstall(strUri, platform, user, password, productsList);
		try {
			removeRepository(strUri, false);
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
		}

		return operationStatus;
	}
}
