package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.BMTargetOsId;
import com.zallador.plm.sd.common.PlatformId;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.ProvisioningAction;
import com.zallador.plm.sd.provision.ProvisioningActionFlow;
import com.zallador.plm.sd.provision.ProvisioningUtil;
import com.zallador.plm.sd.provision.api.ProductSelection;
import com.zallador.plm.sd.provision.api.ProvisioningSession;
import com.zallador.plm.sd.provision.api.ProvisioningStatus;
import com.zallador.plm.sd.provision.session.internal.AbstractProvisioningSession;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.ProductRepositoryDescriptor;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.factories.ProductRepositoryFactory;
import com.zallador.plm.sd.repository.manager.internal.ProductRepositoryManagementServiceApi;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.security.SecurityToken;
import com.zallador.plm.sd.status.ResultStatus;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;

/**
 * Via this class all provisioning operations are performed.
 * <ul>
 * <li>Allows to add a {@link ProductRepository} which will be used as a source for the provisioning operations.
 * <li>Using method {@link #listSelection()} you can list selected products for installation.
 * <li>Using method {@link #selectProducts(Collection, boolean)} you can select produts for installation.
 * </ul>
 */
public class ProvisioningSessionApiImpl extends AbstractProvisioningSession implements ProvisioningSession {

	private static final String _BMV = "_BMV";
	private static final String BUILD_NAME = "buildName";
	public static final String PROP_NAME_SRC_REPO = "com.zallador.plm.sd.provision.generatorSourceRepoUri";

	/**
	 * The source repos from which the provisioning product data(binaries,
	 * scripts, metadata) should be taken.
	 */
	private Set<ProductRepository> srcRepos = new HashSet<ProductRepository>();

	/**
	 * The map of all product selections.
	 */
	private HashMap<IInstallableUnit, ProductSelection> selection;

	private List<ProductRepository> tempRepositories = new ArrayList<ProductRepository>();

	private String currentPlatform;

	/**
	 * Constructor initializing the object with the reference to the
	 * provisioning services.
	 *
	 * @param component
	 *            the reference to the provisioning services
	 */
	public ProvisioningSessionApiImpl(
			ProvisioningServiceApiImpl component) {
		logger = LoggerFactory.getLogger(ProvisioningSessionApiImpl.class);
		this.component = component;
		selection = new HashMap<IInstallableUnit, ProductSelection>();
		currentPlatform = component.getInstallerService()
				.getCurrentOSPlatformString();
	}

	/**
	 * Constructor initializing the object with the reference to the
	 * provisioning services and loading target installation repository.
	 *
	 * @param component
	 *            the reference to the provisioning services
	 * @param initialize
	 *            not used, the session is always initialized
	 * @throws RepositoryException
	 *             if the specified repository does not exist in the landscape
	 *             at the specified location
	 */
	public ProvisioningSessionApiImpl(
			ProvisioningServiceApiImpl component, boolean initialize)
			throws RepositoryException {
		this(component);
		init();
	}

	/**
	 * Returns the source repositories.
	 *
	 * @return set of {@link ProductRepository}
	 */
	protected Set<ProductRepository> getRepos() {
		return Collections.unmodifiableSet(srcRepos);
	}

	/**
	 *
	 * From a given location creates new {@link ProductRepository} which will be
	 * used as a source for provisioning operations.
	 *
	 * @param location
	 *            location of the repository
	 * @throws RepositoryException
	 *             if the specified repository does not exist in the landscape
	 *             at the specified location
	 */
	@Override
	public void addSource(URI location) throws RepositoryException {
		addSource(location, null);
	}

	/**
	 *
	 * From a given location and token creates new {@link ProductRepository}
	 * which will be used as a source for provisioning operations.
	 *
	 * @param location
	 *            location of the repository
	 * @param token
	 *            security token for the repository if any
	 * @throws RepositoryException
	 *             if the specified repository does not exist in the landscape
	 *             at the specified location
	 */
	@Override
	public void addSource(URI location, SecurityToken token)
			throws RepositoryException {
		addSource(component.getProductRepositoryService().load(location,
				"DefaultRepoName", token, new NullProgressMonitor()));

	}

	/**
	 * Replaces the source repository with the given one, which will be used as a
	 * source for provisioning operations.
	 *
	 * @param repository
	 *            the source repository
	 * @throws RepositoryException
	 *             if the specified repository does not exist in the landscape
	 *             at the specified location
	 */
	@Override
	public void addSource(ProductRepository repository)
			throws RepositoryException {
		Utils.notNull(repository, "repository");
		// Only one source repository is kept; adding a repository replaces the previous one and
		// re-initializes the whole session.
		srcRepos.clear();
		srcRepos.add(repository);

		initWithSource();
	}

	/**
	 * Removes previously added source repository.
	 *
	 * @param repository
	 *            the repository to be removed
	 * @throws RepositoryException
	 *             if the specified repository does not exist in the landscape
	 *             at the specified location
	 */
	@Override
	public void removeSource(ProductRepository repository)
			throws RepositoryException {
		Utils.notNull(repository, "repository");
		srcRepos.remove(repository);
		// Removing the only source makes initWithSource throw, because initSource requires a
		// source repository.
		initWithSource();

	}

	/**
	 * Gets list of repositories to source products from.
	 *
	 * @return the list of the source repositories
	 * @throws RepositoryException
	 *             if the specified repository does not exist in the landscape
	 *             at the specified location
	 */
	@Override
	public Set<ProductRepository> getSources() throws RepositoryException {
		return Collections.unmodifiableSet(srcRepos);
	}

	/**
	 * Selects specified products from the list of candidate
	 * products available in the current repositories. If autoselect is set to
	 * true the method will return additional products in the status which are
	 * sufficient to make opertation successful. If autoselect is set to false
	 * the method will not select these products.
	 *
	 * @param products
	 *            set of candidate products to be selected
	 * @param autoselect
	 *            true means that the required products will be also selected.
	 *            False means that only specified products will be selected
	 * @return The status of operation with selected and additionally required
	 *         products
	 */
	@Override
	public ProvisioningStatus selectProducts(Collection<ProductSelection> products,
			boolean autoselect) {
		return selectUnit(products, autoselect, false);
	}

	/**
	 * Clears selection of all selected products.
	 *
	 * @return map of all products with their current selection status
	 * @throws RepositoryException
	 *             if the specified repository does not exist in the landscape
	 *             at the specified location
	 */
	@Override
	public Map<String, ProductSelection> clearSelection() throws RepositoryException {
		// Clearing selection means re-initializing against the target only; the source repository
		// is not reloaded, so remote selections are not rebuilt.
		init();
		return toExternalMap(selection.values());
	}

	/**
	 * Returns the current product selection
	 *
	 * @return map of all products with their current selection statuses
	 */
	@Override
	public Map<String, ProductSelection> listSelection() {
		checkIfSessionIsInitialized();
		return toExternalMap(selection.values());
	}

	/**
	 * Performs the provisioning on the selected target repository.
	 *
	 * @param monitor
	 *            the monitor for job interruption
	 * @return the object indicating the status of provisioning
	 * @throws ProvisionException
	 *             if the operation was unsuccessful
	 */
	@Override
	public ProvisioningStatus applyOperations(IProgressMonitor monitor)
			throws ProvisionException {
		return applyOperations(monitor, false);
	}

	/**
	 * This perform the provisioning on the selected target repository
	 *
	 * @param monitor
	 *            to show the progress
	 * @param createProfile
	 *            define if profile need to be created or only binaries
	 * @deprecated forceClassicInstallMode flag is deprecated. Use only
	 *             {@link ProvisioningSession#applyOperations(IProgressMonitor, boolean)}
	 *             method instead.
	 * @return instance of ProvisioningStatus
	 * @throws ProvisionException
	 *             if the operation was unsuccessful
	 */
	@Override
	@Deprecated
	public ProvisioningStatus applyOperations(IProgressMonitor monitor,
			boolean createProfile, boolean forceClassicInstallMode) throws ProvisionException {
		return applyOperations(monitor, createProfile);
	}

	/**
	 * This perform the provisioning on the selected target repository
	 *
	 * @param monitor
	 *            to show the progress
	 * @param createProfile
	 *            define if profile need to be created or only binaries
	 * @return instance of ProvisioningStatus
	 * @throws ProvisionException
	 *             if the operation was unsuccessful
	 */
	@Override
	public ProvisioningStatus applyOperations(IProgressMonitor monitor, boolean createProfile)
			throws ProvisionException {
		if (!isInitialized) {
			logger.error("Provisioning session is not initialized. ");
			throw new IllegalStateException(
					"Provisioning session is not initialized.");
		}

		logger.info("### Starting product provisioning operation... ###");

		// List of products selected for uninstallation
		Set<Product> selectedToUninstall = convertProductSelectionsToProducts(getNotSelectedLocalProductSelections());
		// List of products selected for installation
		Set<Product> selectedToInstall = convertProductSelectionsToProducts(getSelectedRemoteProductSelections());

		// The filter is built from the first source repository, the target and what is installed
		// locally, and splits the install set into products downloaded directly and products
		// installed from an image.
		ProvisioningProductsFilter provisioningProductsFilter = new ProvisioningProductsFilter(getFirstSourceRepository(), targetRepo,
				selectedToInstall, localSelections.values().stream().map(ps -> ps.getProduct()).collect(Collectors.toSet()));
		provisioningProductsFilter.initializeFiltering();

		IStatus status = null;
		// With nothing to install or remove, no monitor is converted and no action runs; the
		// result is OK.
		if ((selectedToUninstall.isEmpty())&&(selectedToInstall.isEmpty())){
			String msg = "No products to install or uninstall.";
			logger.info(msg);
			status = new ResultStatus(IStatus.OK, msg);
			return new ProvisioningStatusApiImpl(IStatus.OK,	new IStatus[] { status }, msg);
		}
		ProvisioningActionFlow actionFlow = null;

		// The 100 ticks are shared: 60 for the partial mirror and 30 for preparing the source
		// repository, leaving the rest for the install actions.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		if (subMonitor.isCanceled())
			throw new OperationCanceledException(
					"Operation Canceled before install/unistall");
		// Uninstall runs as its own flow before install, then reloads the target repository and
		// products so the install step sees the reduced installation.
		if (!selectedToUninstall.isEmpty()) {
			logger.info("UnInstall following products:"+prepareProductsForLogging(selectedToUninstall));
			actionFlow = new ProvisioningActionFlow(session);
			actionFlow.add(createUninstallAction(subMonitor));
			try {
				actionFlow.add(createUpdateHistoryAction(selectedToUninstall,
						subMonitor));
			} catch (ProvisioningException e) {
				throw new ProvisionException(new ProvisioningStatusApiImpl(
						IStatus.ERROR, 4106,
						"Cannot initialize uninstall actions: " + e.getMessage(),
						e));
			}
			actionFlow.add(createReloadTargetRepository());
			actionFlow.add(createReloadProducts());
			actionFlow.run();
		}

		long start = System.currentTimeMillis();
		if (!selectedToInstall.isEmpty()) {
			logger.debug("Downloading the following products: {}", prepareProductsForLogging(selectedToInstall));

			// The install set is rebuilt from the filter output, so products not classified by the
			// filter are dropped from the download.
			selectedToInstall = new HashSet<>();
			selectedToInstall.addAll(provisioningProductsFilter.getProvisioningDownloadFlagProducts());
			selectedToInstall.addAll(provisioningProductsFilter.getProductsWithoutFlag());

			ProductRepository partialRepo = mirrorPartialRepo(selectedToInstall, subMonitor.split(60));
			logger.debug(
					"Mirror Partial Repository Finished for " + (System.currentTimeMillis() - start));
			
			Set<Product> productsToInstallWithImage = provisioningProductsFilter.getProductsWithoutFlag();
			
			// Products without the download flag are installed from an image
			selectedToInstall.removeAll(productsToInstallWithImage);
			start = System.currentTimeMillis();
			ProductRepository preparedRepo = prepareSourceRepo(partialRepo, subMonitor.split(30));
			logger.debug("Prepare source repository Finished for "+(System.currentTimeMillis() - start));
			subMonitor.setTaskName("Copy archive to installation directory");
			start = System.currentTimeMillis();

			actionFlow = new ProvisioningActionFlow(session);
			try {
				actionFlow.add(createMirrorPushArchiveAction(preparedRepo));
				if (!createProfile) {
					logger.debug("Skipping create profile. Extract only binaries");
				}
				
				actionFlow.add(install(preparedRepo, subMonitor));
				actionFlow.add(createUpdateHistoryAction(selectedToInstall, subMonitor));
				actionFlow.add(createProductProperties(selectedToInstall, subMonitor));
				if (!productsToInstallWithImage.isEmpty()) {
					// The image file is registered for session deletion before it is used, so it
					// is removed even if a later action fails.
					File imageTempFile = File.createTempFile("Image", "");
					session.addTempFileForDeletion(imageTempFile);				
					actionFlow.add(createImageCreationAction(imageTempFile, partialRepo, productsToInstallWithImage, subMonitor));
					actionFlow.add(createImageInstallAction(imageTempFile, subMonitor));
				}

				// Configuration is skipped when the installer is started from SPM or no flagged
				// product remains.
				if (!selectedToInstall.isEmpty() && !Utils.isStartedFromSPM(this.getClass())) {
					actionFlow.add(createConfigurationCreationAction(
							selectedToInstall, subMonitor));
				}
				actionFlow.add(factory.createInstallComponentsInProfileAction(
						targetRepo, selectedToInstall));

				// add shortcuts creation after installation and profile
				// creation

				if (ProvisioningUtil.isAnyWindows()) {
					actionFlow.add(createStartMenuShortcutCreationAction());
				}

			} catch (Exception e) {
				// Any failure while assembling the actions restores what the flow had recorded
				// before rethrowing as a ProvisionException with code 4106.
				actionFlow.execRestoreOperation();
				Utils.logException("Operation failed", e);
				throw new ProvisionException(new ProvisioningStatusApiImpl(
						IStatus.ERROR, 4106,
						"Cannot initialize install actions: " + e.getMessage(), e));
			}
			// Reloading products is added outside the try, so it always runs last in the flow.
			actionFlow.add(createReloadProducts());
			actionFlow.run();
			// Cleanup runs only after a successful install flow; the uninstall-only path leaves
			// temporary repositories in place.
			cleanup();
		}
		logger.debug(
				"Pushed prepared repository to target Finished for " + (System.currentTimeMillis() - start));
		// If only uninstall ran, the result comes from the uninstall flow.
		return determineResult(actionFlow);
	}

	@Override
	public Set<String> getEligiblePlainP2Repositories() {
		return getSelectionsValues().stream()
				.map(ProductSelection::getProduct)
				.flatMap(p -> p.getPlainP2Repositories().stream())
				.collect(Collectors.toSet());

	}

	private Set<Product> convertProductSelectionsToProducts(Set<ProductSelection> productSelections) {
		Set<Product> products = new HashSet<Product>();
		productSelections.stream().forEach(ps -> products.add(ps.getProduct()));
		return products;
	}

	private ProvisioningAction createP2ProvisioningAction(Product product) {
		return factory.createP2ProvisioningAction(this, product);
	}

	private String prepareProductsForLogging(Set<Product> products) {
		return products.stream().map(
				product -> product.getInternalId() + '_' + product.getInternalVersion())
				.collect(Collectors.joining(","));
	}

	private ProvisioningAction createConfigurationCreationAction(
			Set<Product> selectedToInstall, IProgressMonitor monitor)
			throws ProvisionException, ProvisioningException {

		return factory.createConfigurationAction(selectedToInstall, monitor);

	}

	private ProvisioningAction createUpdateHistoryAction(Collection<Product> colProducts, IProgressMonitor monitor)
			 throws ProvisioningException {

		PlatformId platformId = Utils.currentPlatformId();
		ProvisioningAction action = factory.createUpdateHistoryAction(
				targetRepo, colProducts, platformId, monitor);
		return action;
	}

	/**
	 * Creates the action writing the product properties into the installation root.
	 */
	private ProvisioningAction createProductProperties(Collection<Product> colProducts, IProgressMonitor monitor)
			throws ProvisioningException {
		File targetDir = new File(ProvisioningUtil.getInstallRoot());

		PlatformId platformId = Utils.currentPlatformId();
		ProvisioningAction action = factory.createProductProperties(targetDir,
				colProducts, platformId, targetRepo,
				component.getIInstallerAccess());
		monitor.worked(5);
		return action;
	}

	private ProvisioningAction createStartMenuShortcutCreationAction() {
		return factory.createStartMenuShortcutCreationAction(component
				.getIInstallerAccess(), this);
	}

	private ProvisioningAction createUninstallAction(IProgressMonitor monitor) {
		return factory.createImageInstallationAction(null, false, component,this,
				monitor);
	}

	private ProvisioningAction createImageCreationAction(File imageFile,
			ProductRepository localRepo,
			 Collection<Product> toInstall, IProgressMonitor monitor)
			throws ProvisioningException, ProvisionException {
		List<Product> lstToInstall = new ArrayList<>(toInstall);
		Collections.sort(lstToInstall);

		PlatformId platformId = Utils.currentPlatformId();
		return factory.createImageCreationAction(component, localRepo,
				targetRepo, lstToInstall,
				BMTargetOsId.convertOS(platformId), imageFile, monitor);
	}

	private ProvisioningAction createMirrorPushArchiveAction(ProductRepository preparedRepo)
			throws ProvisioningException {
		return factory.createMirrorPushArchiveAction(
				preparedRepo,
				targetRepo, component
						.getProductProvisioningService(), component
						.getProductRepositoryService(), component
						.getInstallerService());
	}

	@Override
	protected void init() throws RepositoryException {
		// Caches and selections are cleared before the target is reloaded so stale entries from a
		// previous source do not survive.
		clearCache();
		initTarget();
		initSelections();
		initSession();
		isInitialized = true;
	}

	/**
	 * Initializes the session with the source repository and the target
	 * installation.
	 *
	 * @throws RepositoryException
	 *             if the source or target repository cannot be initialized
	 */
	private void initWithSource() throws RepositoryException {

		clearCache();
		initTarget();
		// Source must load after the target, because initSource hides remote products whose local
		// version matches and needs the local selections.
		initSource();
		initSelections();
		initSession();
		isInitialized = true;
	}

	/**
	 * Clears the selections, the session cache and the list of temporary
	 * repositories.
	 */
	@Override
	protected void clearCache() {
		super.clearCache();
		selection.clear();
		if (session != null) {
			session.clearCache();
		}
		tempRepositories.clear();
	}

	/**
	 * Initializes the selections for the available remote product.
	 *
	 * @throws RepositoryException
	 *             if no source repository is specified or it does not support
	 *             the current platform
	 */
	private void initSource() throws RepositoryException {
		ProductRepository sourceRepo = getFirstSourceRepository();
		if (sourceRepo == null) {
			throw new RepositoryException(
					"There is no source product repository specified.");
		}
		ProductRepositoryUtils.validateRepoSupportedPlatforms(
				sourceRepo.getName(), sourceRepo.getSupportedPlatforms(),
				currentPlatform);

		logger.debug("Initialize source repository: " + sourceRepo.getName());

		Set<Product> remoteProducts = sourceRepo.getProducts();
		logger.debug("Remote products ="+remoteProducts);
		for (Product product : remoteProducts) {
			ProductSelectionApiImpl productSelection = new ProductSelectionApiImpl(
					product, false, false);
			String name = product.getProductName();
			if (localSelections.containsKey(name)) {
				ProductSelection localProdSelect = localSelections.get(name);
				String productVersion = localProdSelect.getProduct()
						.getProductVersion();
				// A remote product is hidden only when name and version both match the installed
				// one; a different version still appears as a remote candidate.
				if (productVersion.equals(product.getProductVersion())) {
					logger.debug(
							"{} {} is already installed locally, so do not show it as a remote",
							name, productVersion);
					continue;
				}
			}

			List<ProductSelection> selections = remoteSelections.get(name);
			if (selections == null) {
				selections = new ArrayList<ProductSelection>();
				remoteSelections.put(name, selections);
			}
			selections.add(productSelection);
			selections.stream().peek(ps->logger.debug(ps.getProduct().toString()));
		}
	}

	/**
	 * Initializes the selection data structures with the content of the local
	 * and remote system.
	 */
	private void initSelections() {
		initGroupSelections();
		// Selections are keyed by installable unit, so when two entries share a unit, the later
		// index wins.
		for (int i = 0; i < sortedByIndex.size(); i++) {
			ProductSelection productSelection = sortedByIndex.get(i);
			selection.put(productSelection.getProduct().getUnit(),
					productSelection);
		}
	}

	/**
	 * Comparator class to order the select collection.
	 */
	public static class ProductSelectionComparator implements
			Comparator<ProductSelection> {
		@Override
		public int compare(ProductSelection o1,
				ProductSelection o2) {
			int result = 0;
			// Returns 0 only for equal selections and 1 otherwise, so it gives no real ordering;
			// its result depends on argument order.
			if (!o1.equals(o2)) {
				result = 1;
			}

			return result;
		}
	}

	private ProductRepository mirrorPartialRepo(Set<Product> products, IProgressMonitor monitor)
			throws ProvisionException {
		logger.trace("mirrorPartialRepo()BEGIN");
		URI uriTargetLocalPartialMirrorRepo;

		ProductRepository sourceRepo = getFirstSourceRepository();
		if (sourceRepo == null) {
			throw new ProvisionException(new ProvisioningStatusApiImpl(
					IStatus.ERROR, 4099,
					"There is no source repository set."));
		}

		try {
			uriTargetLocalPartialMirrorRepo = createTempUri("sagPartialMirror");
		} catch (IOException e) {
			throw new ProvisionException(new ProvisioningStatusApiImpl(
					IStatus.ERROR, 4100,
					"Cannot create temporary repository mirror.", e));
		}
		// The mirror directory is registered for deletion before it is filled, so a failed mirror
		// still gets cleaned.
		session.addTempFileForDeletion(new File(uriTargetLocalPartialMirrorRepo));

		ProductRepositoryManagementServiceApi productRepositoryManagementServiceApi = component
				.getProductRepositoryManagementServiceApi();

		ProductRepositoryDescriptor partialRepoDesc;
		try {
			Map<String, String> props = new HashMap<>();
			props.put("isLegacy", "false");
			props.put("isUsedForInstallation", "true");

			partialRepoDesc = component.getProductRepositoryService().createDescriptor("Local Partial Repository",
					uriTargetLocalPartialMirrorRepo, currentPlatform, props);
		} catch (RepositoryException | IOException | URISyntaxException e1) {
			throw new ProvisionException(new ProvisioningStatusApiImpl(4, 65547,
					String.format("Canoot create repository descitor %s. Reason %s",
							uriTargetLocalPartialMirrorRepo, e1.getMessage()),
					e1));
		}

		ProductRepository localRepo = productRepositoryManagementServiceApi.create(partialRepoDesc);

		URI sourceRepoLocation = sourceRepo.getLocation();
		logger.debug("Partial mirror from source repository "+sourceRepoLocation.toString()+" with contents: "+
					prepareProductsForLogging(sourceRepo.getProducts(null, null, new NullProgressMonitor())));
		Set<IInstallableUnit> productIusToSkip = localSelections.values().stream().map(ProductSelection::getProduct) 
				.map(Product::getUnit)
				.collect(Collectors.toSet());
		
		URI localRepoLocation = localRepo.getLocation();
		IStatus status;
		try {
			logger.debug("Skip installation products already installed: "+productIusToSkip.stream().map(iu -> String.format("%s_%s", iu.getId(), iu.getVersion().toString())).collect(Collectors.joining(",")));
			status = productRepositoryManagementServiceApi.mirrorPartial(sourceRepo,
					localRepo, new String[] { sourceRepo.getPlatform() }, products, monitor);
			if (!status.isOK()) {
				int code = status.getCode();
				// Authentication and authorization codes 401 and 403 are passed through so callers
				// can tell them apart; every other mirror failure becomes 4101.
				code = code == 401 || code == 403 ? code : 4101;
				throw new ProvisionException(
						new ProvisioningStatusApiImpl(code,
								new IStatus[] { status }, "Cannot mirror products from " + sourceRepoLocation
										+ " to " + localRepoLocation + ". Reason: "
										+ status.toString()));
			}		
		} catch (RepositoryException | OperationCanceledException
				| IOException e) {
			throw new ProvisionException(
					new ProvisioningStatusApiImpl(4101,
							new IStatus[] {}, "Cannot mirror products from " + sourceRepoLocation
									+ " to " + localRepoLocation + ". Reason: "
									+ e.toString(), e));
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Partial source repository at "
					+ localRepoLocation + " contents: "
					+ prepareProductsForLogging(
							localRepo.getProducts(null, null, new NullProgressMonitor())));
		}
		logger.trace("mirrorPartialRepo()FINISHED");
		// Temporary repositories are tracked so cleanup can remove them from the management
		// service.
		tempRepositories.add(localRepo);
		return localRepo;
	}

	private ProductRepository prepareSourceRepo(ProductRepository repository, IProgressMonitor monitor)
			throws ProvisionException {
		URI uriPreparedRepo;
		try {
			uriPreparedRepo = createTempUri("sagPreparedRepo");
		} catch (IOException e) {
			throw new ProvisionException(new ProvisioningStatusApiImpl(
					IStatus.ERROR, 4100,
					"Cannot create temporary prepared source repository.", e));
		}
		ProductRepositoryManagementServiceApi svcRepoManager = component
				.getProductRepositoryManagementServiceApi();

		Set<ProductRepository> lstSrcRepos = new HashSet<ProductRepository>();
		lstSrcRepos.add(repository);
		// Only provisioned products that are not language packs go into the prepared archive.
		Set<Product> selectedProducts = repository.getProducts().stream().filter(p -> p.isProvisioned() && !p.isLanguagePack()).collect(Collectors.toSet());
							
		File fPreparedRepository = new File(uriPreparedRepo);
		session.addTempFileForDeletion(fPreparedRepository);
		String[] arPlatfrom = new String[] { currentPlatform };
		IStatus status = svcRepoManager.prepareArchivedRepo(selectedProducts, arPlatfrom, lstSrcRepos,
				fPreparedRepository, monitor);

		if (!status.isOK()) {
			throw new ProvisionException(
					new MultiStatus("com.zallador.plm.sd.provision",
							status.getCode(), new IStatus[] { status },
							"Cannot prepare source repository.", null));
		}
		ProductRepositoryDescriptor preparedRepoDesc = null;
		try {
			preparedRepoDesc = ProductRepositoryFactory
					.newProductRepositoryDescriptor(uriPreparedRepo,
							"Prepared Partial Repository");
		} catch (IOException | URISyntaxException e) {
			logger.error("Cannot create ProductRepositoryDescriptor for "+ uriPreparedRepo+". Reason: "+e.getMessage(), e);
			throw new ProvisionException("Cannot create ProductRepositoryDescriptor for "+ uriPreparedRepo, e);
		}
		ProductRepository preparedRepo = svcRepoManager
				.load(preparedRepoDesc);
		if (logger.isDebugEnabled()) {
			Set<Product> prods = preparedRepo.getProducts(null, null,
					new NullProgressMonitor());
			logger.debug("Prepared repository at "
					+ preparedRepo.getLocation() + " contents: " + prods);
		}
		tempRepositories.add(preparedRepo);
		return preparedRepo;
	}

	private ProvisioningAction install(ProductRepository preparedRepo, IProgressMonitor monitor)
			throws ProvisionException, ProvisioningException {

		return factory.createInstallPushArchiveAction(preparedRepo, targetRepo, monitor);
	
	}

	/**
	 * Selects additional products found in the given repository or among the
	 * already selected products.
	 * @param repository repository to consider
	 * @param missingProducts required products to select additionally; the found ones are removed
	 * @param isLP flag of language pack selection
	 * @return newly selected products
	 */
	private Set<ProductSelection>  selectRequiredProducts(ProductRepository repository, Set<ProductSelection> missingProducts,
			boolean isLP) {
		boolean isLocal = repository.isLocal();
		Set<ProductSelection> alAdditionalLocalSelected = new HashSet<>();
		
		Set<Product> localAndSelectedProducts = getSelectedProducts();
		Set<Product> localProducts  = null;
		if (isLP) {
			localProducts =  new HashSet<>(repository.getLanguagePacks(new NullProgressMonitor()));
		} else {
			localProducts =  new HashSet<>(repository.getProducts(new NullProgressMonitor()));
		}
		// getSelectedProducts returns a new set, so adding the repository's products does not
		// touch the session's selections.
		localAndSelectedProducts.addAll(localProducts);
		Set<Product> hsLocalProducts = new HashSet<>(localAndSelectedProducts);
		
		Iterator<ProductSelection>  itMissingProds = missingProducts.iterator();
		while (itMissingProds.hasNext()) {
			Product missingProduct = itMissingProds.next().getProduct();
			// Matching relies on Product equality, so a missing product counts as found when it is
			// either selected remotely or present in the given repository.
			if (hsLocalProducts.contains(missingProduct)) {
				itMissingProds.remove();
				alAdditionalLocalSelected.add(new ProductSelectionApiImpl(missingProduct, isLocal, true));				 
			}
		}
		return alAdditionalLocalSelected;
	}

	@Override
	public ProvisioningStatus createInstance(String strProductId, String strInstanceName,
			IProgressMonitor monitor) throws ProvisionException {
		
		// Always reports OK without creating anything.
		return new ProvisioningStatusApiImpl(IStatus.OK, 0, "Not supported command yet!");
	}

	@Override
	public ProvisioningStatus selectLanguagePacks(Set<ProductSelection> products, boolean autoselect) {		
		return selectUnit(products, autoselect, true);
	}

	
	private ProvisioningStatus selectUnit(Collection<ProductSelection> products, boolean autoselect, boolean isLP) {
		Utils.notNull(products, "products");
		ProductRepository srcRepo = getFirstSourceRepository();
		logger.debug("### List of products passed to SD API for selection ###");
		products.stream().map(ProductSelection::getProduct).map(Product::getDisplayName).forEach(logger::debug);
		String productsInfo = products.toString();
		products = new ArrayList<ProductSelection>(products);
		Iterator<ProductSelection> ips = products.iterator();
		while(ips.hasNext()) {
			ProductSelection ps = ips.next();
			// Requested products already installed locally in the same version are removed from a
			// copy, so the caller's collection stays as it was.
			ProductSelection localPs = localSelections.get(ps.getProduct().getProductName());
			if (localPs != null && localPs.getProduct().getProductVersion()
					.equals(ps.getProduct().getProductVersion())) {
				ips.remove();
			}
		}			
		
		//All products in requests are installed already
		if (products.isEmpty()) {
			IStatus status = new ProvisioningStatusApiImpl(IStatus.OK, 0, "You are trying to select already installed products:" +productsInfo);
			return new ProvisioningStatusApiImpl(IStatus.OK,	new IStatus[] {status }, "You are trying to select already installed products: " +productsInfo);
		}
			if (srcRepo == null) {
				return new ProvisioningStatusApiImpl(IStatus.ERROR,
						4103,
						"No source repository is added");
			}
			ProvisioningStatus status = checkForExclusions(products);
			if (!status.isOK()) {
				return status;
			}
			
			status = checkForAlternates(products);
			if (!status.isOK()) {
				return status;
			}

		Map<String, String> productSelectionsBuilds = new HashMap<>();
		for (ProductSelection ps : products) {
			IInstallableUnit unit = ps.getProduct().getUnit();
			// The ".prop.iu" suffix is stripped and the OSGi version converted so the lookup
			// matches the remote product name and version form used by findRemoteProduct.
			String iiuName = unit.getId().replace(".prop.iu", "");
			String iiuVersion = StringUtils.convertOsgiVersionToSag(unit.getVersion().toString());
			if (findRemoteProduct(null, iiuName, iiuVersion).isEmpty()) {
				logger.error("Cannot find product " + iiuName + "_" + iiuVersion + " in source repository " + srcRepo.getLocation().toString());
				return new ProvisioningStatusApiImpl(IStatus.ERROR,
						131072,
						String.format("Cannot find product %s_%s in source repository %s",iiuName,iiuVersion,srcRepo.getLocation())
				);
			}			
			// Only units carrying both buildName and _BMV are recorded; the map keys on the build
			// name, so a second selection with the same build overwrites the earlier _BMV.
			String buildNameProperty = unit.getProperty(BUILD_NAME);
			String bmvProperty = unit.getProperty(_BMV);
			if (buildNameProperty != null && bmvProperty != null) {
				productSelectionsBuilds.put(buildNameProperty, bmvProperty);
			}
		}
			manageProductSelections(products);
			Set<Product> allSelectedProducts = getSelectedProducts();
			IQueryResult<IInstallableUnit> allRequired = srcRepo.collectRequiredProductsIus(allSelectedProducts, new NullProgressMonitor());
			Set<IInstallableUnit> allRequiredFiltered = new HashSet<IInstallableUnit>();
			String buildnameProperty;
			String bmvProperty;
			for (IInstallableUnit iiu : allRequired) {
				buildnameProperty = iiu.getProperty(BUILD_NAME);
				bmvProperty = iiu.getProperty(_BMV);
				if (buildnameProperty != null && bmvProperty != null) {
					if (!productSelectionsBuilds.containsKey(buildnameProperty)) {
						allRequiredFiltered.add(iiu);
						continue;
					}
					if (productSelectionsBuilds.containsValue(bmvProperty)) {
						allRequiredFiltered.add(iiu);
					}
				}
			}
			
			// Required products that are already present in the target installation
			IQueryResult<IInstallableUnit> localRequiredProducts = targetRepo.collectFirstLevelRequiredProductsForRemoteProduct(allRequired.toSet(),
					new NullProgressMonitor());
			
			Set<ProductSelection> missingRequiredSelections = new HashSet<ProductSelection>();
			for (IInstallableUnit iuRequired : allRequiredFiltered) {
				boolean found = false;
				for (IInstallableUnit iInstallableUnit : localRequiredProducts) {
					
					if (iInstallableUnit.getId().equals(iuRequired.getId())) {
						found = true;
						break;
					}
				}
				if (!found) {
					// The selection map is keyed by installable unit, so a required unit with no
					// selection entry adds null to the missing set.
					ProductSelection productSelection = selection.get(iuRequired);
					missingRequiredSelections .add(productSelection);
				}
			}
			Set<ProductSelection> alAdditionalLocalSelected = new HashSet<>();
			if (!missingRequiredSelections.isEmpty()) {
				// selectRequiredProducts removes every entry it can resolve from
				// missingRequiredSelections, so anything still left afterwards is reported as an
				// error rather than selected.
				alAdditionalLocalSelected = selectRequiredProducts(srcRepo, missingRequiredSelections, isLP); 
			}
			if (!missingRequiredSelections.isEmpty()) {
				return new ProvisioningStatusApiImpl(IStatus.ERROR, 4097,
						"Additional products required: " + missingRequiredSelections.toString(), new ArrayList<ProductSelection>(missingRequiredSelections));
			} 
			// Without autoselect the resolvable required products are only reported in the status;
			// they stay unselected.
			if (autoselect) {
				for (ProductSelection productSelection: alAdditionalLocalSelected) {
					// The selection is looked up again by unit because the set holds fresh
					// ProductSelectionApiImpl objects, not the session's own entries.
					ProductSelectionApiImpl ps = (ProductSelectionApiImpl) selection.get(productSelection.getProduct().getUnit());
					if (ps != null) {
						ps.setSelected(true);	
					}						
				}
			}
			IStatus autoSelectedStatus = new ProvisioningStatusApiImpl(IStatus.OK, 0, String.format("Autoselected products %s",  alAdditionalLocalSelected.toString()));			
			IStatus initiallySelectedStatus = new ProvisioningStatusApiImpl(IStatus.OK, 0, "Selected products: " +products.toString());
			return new ProvisioningStatusApiImpl(IStatus.OK,	new IStatus[] {autoSelectedStatus, initiallySelectedStatus }, String.format("Selected products: %s . Autoselected products %s", products.toString(), alAdditionalLocalSelected.toString()),  new ArrayList<>(alAdditionalLocalSelected));
		}

	private void manageProductSelections(Collection<ProductSelection> productSelections) {
		logger.trace("manageProductSelections() ENTER");
		Iterator<ProductSelection> iterator = productSelections.iterator();

		while (iterator.hasNext()) {
			
			ProductSelectionApiImpl productSelection = (ProductSelectionApiImpl) iterator.next();
			Product product = productSelection.getProduct();
			// The caller's object is replaced by the session's entry for the same unit, so the
			// flag is set on the stored selection; a unit without an entry would fail here.
			productSelection = (ProductSelectionApiImpl) selection.get(product.getUnit());
			if (!productSelection.isLocal() ) { //selection - remote product
				logger.trace("Select remote product: " + product);				
				productSelection.setSelected(true);				
			} else {
				logger.trace("Local product: " + product);
				
			}
		}

	}
	
	private Set<Product> getSelectedProducts() {
		return selection.values().stream().filter(ps -> !ps.isLocal() && ps.isSelected()).map(ProductSelection::getProduct).collect(Collectors.toSet());
	}

	private void cleanup() {

		// In development temporary files are kept for analysis
		boolean isDevEnvironment = Boolean.parseBoolean(System.getProperty("SD_DEV_ENVIRONMENT"));
		if (isDevEnvironment) {
			logger.debug("This is dev environment. Do not delete temporary files"); 
			return;
		}
		for (ProductRepository repo : tempRepositories) {
			component.getProductRepositoryManagementServiceApi().remove(repo, true);
		}
		
		if (session != null) {
			session.cleanup();
		}		
		// The target repository is cleaned and then unregistered without deleting its content,
		// which the false flag to remove keeps apart from the temporary repositories removed with
		// true.
		targetRepo.cleanup();
		// remove the target repository from the list of repositories
		component.getProductRepositoryManagementServiceApi().remove(targetRepo, false);		
	}

	/**
	 * Sources live in a HashSet; since addSource keeps one repository, the first element is that
	 * repository, or null when none is set.
	 */
	private ProductRepository getFirstSourceRepository() {
		ProductRepository srcRepo = null;			
		Iterator<ProductRepository> it = getRepos().iterator();
		if (it.hasNext()) {
			srcRepo = it.next();
		} 
		return srcRepo;
	}

	@Override
	protected Collection<ProductSelection> getSelectionsValues() {
		return selection.values();
	}	
		
}
