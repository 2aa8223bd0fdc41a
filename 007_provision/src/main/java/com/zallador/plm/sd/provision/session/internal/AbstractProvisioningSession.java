/*
 * Keeps the selection state of a provisioning session: which installed (local) products and
 * language packs and which repository (remote) products are marked selected, indexed by product
 * name, by display group and in group order. initSession builds the factory, client, connection
 * and session over one temporary file endpoint, and initTarget loads the installation repository
 * into the local maps. remoteSelections is only read and cleared here, while subclasses supply
 * init and the getSelectionsValues pool. Unselecting cascades to local alternates and to local
 * products that depend, transitively, on the removed units. checkForExclusions and
 * checkForAlternates test candidate sets against regex properties, and determineResult turns an
 * action flow outcome into a status or a ProvisionException.
 */
package com.zallador.plm.sd.provision.session.internal;

import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.provision.FileEndpoint;
import com.zallador.plm.sd.provision.ProvisioningAction;
import com.zallador.plm.sd.provision.ProvisioningActionFlow;
import com.zallador.plm.sd.provision.ProvisioningClient;
import com.zallador.plm.sd.provision.ProvisioningConnection;
import com.zallador.plm.sd.provision.ProvisioningFactory;
import com.zallador.plm.sd.provision.ProvisioningSession;
import com.zallador.plm.sd.provision.api.ProductLPSelection;
import com.zallador.plm.sd.provision.api.ProductSelection;
import com.zallador.plm.sd.provision.api.ProvisioningStatus;
import com.zallador.plm.sd.provision.api.Session;
import com.zallador.plm.sd.provision.internal.ProductLPSelectionApiImpl;
import com.zallador.plm.sd.provision.internal.ProductSelectionApiImpl;
import com.zallador.plm.sd.provision.internal.ProvisioningServiceApiImpl;
import com.zallador.plm.sd.provision.internal.ProvisioningSessionApiImpl;
import com.zallador.plm.sd.provision.internal.ProvisioningStatusApiImpl;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.units.ProductLP;
import com.zallador.plm.sd.repository.utils.ProductUtils;
import com.zallador.plm.sd.status.ResultStatus;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public abstract class AbstractProvisioningSession implements Session {
	/**
	 * Keyed by product name, so a second installed product with the same name replaces the first;
	 * initTarget fills it and clearCache empties it.
	 */
	protected HashMap<String, ProductSelection> localSelections = new HashMap<>();
	/**
	 * Installed language packs keyed by product name; filled by initTarget and not touched by
	 * clearCache.
	 */
	protected Map<String, ProductSelection> localLanguagePacks = new HashMap<>();
	/**
	 * Product name to every remote selection with that name, one list entry per version;
	 * findRemoteProduct and the latest-version queries rely on this name key.
	 */
	protected HashMap<String, List<ProductSelection>> remoteSelections = new HashMap<String, List<ProductSelection>>();
	/**
	 * Built by initGroupSelections; TreeMap keys iterate in natural String order, and each group
	 * set is ordered and deduplicated by ProductSelectionComparator.
	 */
	protected TreeMap<String, SortedSet<ProductSelection>> sortedMapByGroup = new TreeMap<String, SortedSet<ProductSelection>>();
	/**
	 * Concatenation of the sortedMapByGroup sets in key order; it is a list, so nothing here
	 * removes duplicates.
	 */
	protected ArrayList<ProductSelection> sortedByIndex = new ArrayList<ProductSelection>();

	/**
	 * factory, client, conn and session are all null until initSession succeeds; createReload and
	 * createImageInstall actions dereference factory.
	 */
	protected ProvisioningFactory factory;
	protected ProvisioningClient client;
	protected ProvisioningConnection conn;
	protected ProvisioningSession session;

	/**
	 * Supplies every service used here (provisioning factory, repository management, installer
	 * access, dependency lookup), so it must be set before initSession or initTarget.
	 */
	protected ProvisioningServiceApiImpl component;

	protected ProductRepository targetRepo;

	/**
	 * Static, so it is shared by every session instance and must be assigned before any method
	 * that logs runs.
	 */
	protected static Logger logger;
	/**
	 * Read only by checkIfSessionIsInitialized; nothing in this class sets it to true.
	 */
	protected boolean isInitialized = false;

	/**
	 * Accepts exactly these three names in a directory; reloadTarget deletes the matching files
	 * before reloading.
	 */
	private FilenameFilter mandatoryRepositoryFiles = (dir, name) -> name.equals("p2.index")
			|| name.equals("sagMetadata.xml")
			|| name.equals("sagProducts.xml");

	/**
	 * Order matters: the client needs the factory, the connection needs the client and the session
	 * needs the connection. Client and connection both use the same temp path, and an IOException
	 * or ProvisioningException is rethrown as RepositoryException with the cause kept.
	 */
	protected void initSession() throws RepositoryException {
		try {
			// createTempUri returns the URI of a path that no longer exists, so no directory is
			// created at this point.
			File fileSessionTmpDir = new File(createTempUri("sagProvSession"));
			factory = component.getProductProvisioningService().getProvisioningFactory();
			client = factory.createClient(new FileEndpoint(fileSessionTmpDir));
			conn = client.connect(new FileEndpoint(fileSessionTmpDir), null);
			session = factory.createSession(conn);
		} catch (IOException | ProvisioningException e) {
			throw new RepositoryException("Cannot initialize sessiong: " + e.getMessage(), e);
		}
	}

	/**
	 * Reserves a unique name by creating an empty temp file (prefix plus generated characters,
	 * empty suffix) and deleting it. A failed delete is tolerated when the file is gone anyway;
	 * only a file that still exists raises IOException.
	 */
	protected URI createTempUri(String prefix) throws IOException {
		File tempFile = File.createTempFile(prefix, "");
		if (!tempFile.delete()) {
			if (tempFile.exists()) {
				throw new IOException("Cannot delete temp file: " + tempFile.getAbsolutePath());
			}
		}
		return tempFile.toURI();
	}

	/**
	 * Deleting the listed repository files before initTarget makes loadInstallationRepository run
	 * against a directory without them.
	 */
	public void reloadTarget() throws RepositoryException {
		logger.debug("##### Reload installation repo #####");
		File installDir = getInstallDir();
		File[] repositoryFiles = installDir.listFiles(mandatoryRepositoryFiles);
		// listFiles returns null when the path is not a directory or cannot be read, in which case
		// nothing is deleted; results of individual deletes are ignored.
		if (repositoryFiles != null) {
			Arrays.stream(repositoryFiles).forEach(File::delete);
		}
		initTarget();
	}

	/**
	 * Each installable unit of the installation repository becomes a Product wrapped in a
	 * ProductSelectionApiImpl with both flags true. put replaces entries with the same name, and
	 * entries whose names are not reloaded stay in the maps.
	 */
	protected void initTarget() throws RepositoryException {
		targetRepo = component.getProductRepositoryManagementServiceApi()
				.loadInstallationRepository();
		logger.debug("Initialize Target repository: " + targetRepo.getLocation().toString());
		List<IInstallableUnit> localProducts = targetRepo.getAllProducts();
		for (IInstallableUnit iiu : localProducts) {
			Product product = targetRepo.getProductFromIU(iiu);
			localSelections.put(product.getProductName(), new ProductSelectionApiImpl(product, true, true));
		}
		// The HashSet collapses language packs that are equal as Product before they are keyed by
		// name; NullProgressMonitor means no progress is reported.
		Set<Product> localLPs = new HashSet<Product>(targetRepo.getLanguagePacks(new NullProgressMonitor()));
		for (Product p : localLPs) {
			localLanguagePacks.put(p.getProductName(), new ProductSelectionApiImpl(p, true, true));
		}
	}

	protected abstract void init() throws RepositoryException;

	/**
	 * The pool read by getSelectedProductSelectionsFromSelectionMap, getLocalProductSelections and
	 * every method built on them.
	 */
	protected abstract Collection<ProductSelection> getSelectionsValues();

	/**
	 * @return 'Remote' products list.
	 */
	@Override
	public List<ProductSelection> listRemoteProducts() {
		// Throws IllegalStateException until isInitialized is true.
		checkIfSessionIsInitialized();
		// Flattens every version of every remote name through a HashSet, so list order follows
		// hash iteration and not version; the copy keeps later map changes out of the returned
		// list.
		return Collections.unmodifiableList(new ArrayList<ProductSelection>(getRemoteProductSelections()));
	}

	/**
	 * @return 'Local' products list.
	 */
	@Override
	public Set<ProductSelection> listLocalProducts() {
		checkIfSessionIsInitialized();
		// Snapshot copy: later selection changes replace no entries in it, though the
		// ProductSelection objects are shared.
		return Collections.unmodifiableSet(new HashSet<ProductSelection>(localSelections.values()));
	}

	/**
	 * @return 'Local' language packs list.
	 */
	@Override
	public Set<ProductSelection> listLocalLanguagePacks() {
		checkIfSessionIsInitialized();
		return Collections.unmodifiableSet(new HashSet<ProductSelection>(localLanguagePacks.values()));
	}

	/**
	 * @return Set of all 'Local' products. Selected and not selected.
	 */
	public Set<Product> getLocalProducts() {
		// Goes through listLocalProducts, so it also throws before initialization; two selections
		// holding equal products yield one Product.
		return getProductsFromProductSelection(listLocalProducts());
	}

	/**
	 * Select 1 product from "findRemoteProduct" and "findLatestRemoteProduct"
	 * methods
	 *
	 * @param product a single product to be selected.
	 * @return ProvisioningStatus
	 */
	@Override
	public ProvisioningStatus selectProduct(ProductSelection product) {
		// Wraps the product in a one-element list and takes the same path as a multi-product
		// selection.
		Collection<ProductSelection> selProduct = new ArrayList<ProductSelection>();
		selProduct.add(product);
		return selectProducts(selProduct);
	}

	/**
	 * @param products List of products which will be selected.
	 * @return ProvisioningStatus
	 */
	@Override
	public ProvisioningStatus selectProducts(Collection<ProductSelection> products) {
		// Delegates to the two-argument overload with true.
		return selectProducts(products, true);
	}

	/**
	 * Unselect 1 product from "findRemoteProduct" and "findLatestRemoteProduct"
	 * methods
	 *
	 * @param product a single product to be unselected.
	 * @return ProvisioningStatus
	 */
	@Override
	public ProvisioningStatus unselectProduct(ProductSelection product) {
		// One-element set so a single unselect uses the full cascade in unselectProducts.
		Set<ProductSelection> selProduct = new HashSet<ProductSelection>();
		selProduct.add(product);
		return unselectProducts(selProduct);
	}

	/**
	 * Unselect list of products which will not be installed!
	 *
	 * @param productSelections List of products which will be unselected.
	 * @return ProvisioningStatus
	 */
	@Override
	public ProvisioningStatus unselectProducts(Collection<ProductSelection> productSelections) {
		// Null is rejected; any always-selected product in the input blocks the whole call before
		// a single flag is changed.
		if (productSelections == null) {
			throw new IllegalArgumentException("Invalid argument value: 'productSelections' cannot be null");
		}
		// check for unistallable products
		Set<Product> unistallableProducts = checkAndGetUninstallableProducts(
				getProductsFromProductSelection(productSelections));

		// checks if there is any uninstallable product
		if (!unistallableProducts.isEmpty()) {
			// message with problematic products
			StringBuilder message = new StringBuilder("You are trying to uninstall "
					+ unistallableProducts.stream().map(p -> p.getDisplayGroup() + " > " + p.getDisplayName())
							.collect(Collectors.joining(",")));
			// message with all local uninstallable products
			unistallableProducts.addAll(getAllLocalUninstallableProducts());
			// At this point the set holds the requested always-selected products plus every local
			// always-selected one; as a Set, a product in both appears once.
			message.append(System.lineSeparator()
					+ "You cannot uninstall items listed below unless you uninstall all your products.");
			message.append(System.lineSeparator() + unistallableProducts.stream()
					.map(p -> p.getDisplayGroup() + " > " + p.getDisplayName())
					.collect(Collectors.joining(System.lineSeparator())));
			IStatus status = new ResultStatus(IStatus.ERROR, message.toString());
			// Returns with every selection flag as it was, so a partial unselect never happens.
			return new ProvisioningStatusApiImpl(IStatus.ERROR, new IStatus[] { status }, message.toString());
		}

		// Local products whose alternate patterns match any product being unselected; they are
		// unselected too and their units join the dependency walk.
		Set<ProductSelection> alternateUnits = getAlternatesForProductSelection(productSelections);
		// Only local selections contribute units, because only installed units can have installed
		// dependents; remote ones are just deselected below.
		List<IInstallableUnit> locallyInstalledUnits = productSelections.stream().filter(ProductSelection::isLocal)
				.map(ProductSelection::getProduct).map(Product::getUnit).collect(Collectors.toList());
		// Local selections go through selectLocalProductFromSelection, remote ones are set
		// directly; both casts need ProductSelectionApiImpl or throw ClassCastException.
		productSelections.stream().forEach(ps -> {
			selectLocalProductFromSelection(ps, false);
			if (!ps.isLocal()) {
				((ProductSelectionApiImpl) ps).setSelected(false);
			}
		});
		alternateUnits.stream().forEach(au -> selectLocalProductFromSelection(au, false));
		locallyInstalledUnits.addAll(alternateUnits.stream().map(ProductSelection::getProduct).map(Product::getUnit)
				.collect(Collectors.toList()));

		// Transitive closure of products depending on the removed and alternate units, looked up
		// in the target repository's metadata.
		Set<IInstallableUnit> dependentProducts = collectAllDependentProducts(locallyInstalledUnits);

		// unselect local products depending on the unselected units
		List<ProductSelection> autoselected = unselectLocalProducts(dependentProducts);
		return new ProvisioningStatusApiImpl(IStatus.OK, 0,
				"Unselected product: " + productSelections.toString(), autoselected);
	}

	/**
	 * Seeds the walk with the direct dependents of the given units and starts from an empty result
	 * with size 0, so any first-round dependents force at least one more round.
	 */
	protected Set<IInstallableUnit> collectAllDependentProducts(List<IInstallableUnit> locallyInstalledUnits) {
		Set<IInstallableUnit> allDependent = new HashSet<IInstallableUnit>();
		Set<IInstallableUnit> dependencies = component.getProvisioningCommon().collectDependentProducts(
				targetRepo.getMetadataRepository(),
				CollectionUtils.toArray(locallyInstalledUnits, IInstallableUnit.class));
		int allDependentSize = allDependent.size();
		return collectAllDependentProducts(dependencies, allDependent, allDependentSize);
	}

	/**
	 * Each round adds the last round's dependents and stops once the size no longer grows.
	 * Example: removing A, with B needing A and C needing B: {B} grows size 0 to 1, querying B
	 * gives {C} and size 2, querying C gives nothing new so size stays 2 and {B, C} is returned.
	 * Recursion depth equals the longest chain.
	 */
	protected Set<IInstallableUnit> collectAllDependentProducts(Set<IInstallableUnit> dependencies,
			Set<IInstallableUnit> allDependent, int allDependentSize) {
		allDependent.addAll(dependencies);
		if (allDependentSize == allDependent.size()) {
			return allDependent;
		}
		dependencies = component.getProvisioningCommon().collectDependentProducts(targetRepo.getMetadataRepository(),
				CollectionUtils.toArray(dependencies, IInstallableUnit.class));
		allDependentSize = allDependent.size();
		return collectAllDependentProducts(dependencies, allDependent, allDependentSize);
	}

	/**
	 * Local products flagged always-selected; these are listed in the error that blocks
	 * unselecting.
	 */
	protected Set<Product> getAllLocalUninstallableProducts() {
		return getProductsFromProductSelection(listLocalProducts()).stream().filter(p -> p.isAlwaysSelectedType())
				.collect(Collectors.toSet());
	}

	/**
	 * Keeps products whose isAlwaysSelectedType is true; an empty input gives an empty set.
	 */
	protected Set<Product> checkAndGetUninstallableProducts(Collection<Product> productSelections) {
		Set<Product> unistallableProducts = new HashSet<>();
		for (Product product : productSelections) {
			if (product.isAlwaysSelectedType()) {
				unistallableProducts.add(product);
			}
		}
		return unistallableProducts;
	}

	/**
	 * This method will try to directly select LanguagePacks to be installed.
	 *
	 * @param products Language packs to be installed.
	 * @return ProvisioningStatus
	 */
	@Override
	public ProvisioningStatus selectLanguagePacks(Set<ProductSelection> products) {
		// Delegates to the two-argument overload with true.
		return selectLanguagePacks(products, true);
	}

	/**
	 * @param group Group of product to be searched.
	 * @param name name of product to be searched
	 * @param version version of product to be searched
	 * @return Selection of all matching products, latest version will be list
	 *         index = 0
	 */
	@Override
	public List<ProductSelection> findRemoteProduct(String group, String name, String version) {
		// Looks up the list by name, then filters by group and version where a null argument
		// matches anything; a null name matches nothing, so the result is empty.
		logger.trace("Find remote product with attributes: group = " + group + " | name = " + name + " | version = "
				+ version);
		List<ProductSelection> result = new ArrayList<ProductSelection>();
		List<ProductSelection> selection = remoteSelections.get(name);
		logger.trace("ProductSelections available = " + selection);
		if (selection != null && !selection.isEmpty()) {
			for (ProductSelection ps : selection) {
				if (selectionMatches(ps, group, name, version)) {
					result.add(ps);
				}
			}
		}
		// Reverses ProductSelection's natural ordering, so the greatest element by its compareTo
		// is at index 0.
		Collections.sort(result, Collections.reverseOrder());
		return Collections.unmodifiableList(result);
	}

	/**
	 * For each name list, keeps language packs whose parent name equals the product's and takes
	 * the greatest one by reversed natural order, so each name contributes at most one pack. A
	 * null product or name gives an empty list.
	 */
	@Override
	public List<ProductLPSelection> findRemoteLanguagePacks(Product product) {
		List<ProductSelection> productSelections = new ArrayList<ProductSelection>();
		List<ProductLPSelection> productLPSelections = new ArrayList<ProductLPSelection>();
		if (product != null && product.getProductName() != null) {
			String productName = product.getProductName();
			for (List<ProductSelection> productSelection : remoteSelections.values()) {
				productSelections.addAll(productSelection.stream().filter(ps -> {
					Product p = ps.getProduct();
					return p.isLanguagePack() && ((ProductLP) p).getParentProductName().equals(productName);
				}).sorted(Collections.reverseOrder()).limit(1).collect(Collectors.toList()));
			}
			// The instanceof filter keeps only ProductLP products before they are rewrapped with
			// the original local and selected flags.
			productSelections.stream().filter(ps -> ps.getProduct() instanceof ProductLP)
					.forEach(ps -> productLPSelections.add(new ProductLPSelectionApiImpl((ProductLP) ps.getProduct(),
							ps.isLocal(), ps.isSelected())));
			return Collections.unmodifiableList(productLPSelections);
		}
		return Collections.unmodifiableList(productLPSelections);
	}

	/**
	 * @return Selection of latest product list available.
	 */
	@Override
	public List<ProductSelection> findLatestRemoteProducts() {
		// One entry per remote name: the greatest non-language-pack selection; names holding only
		// language packs contribute nothing. The list returned is a new mutable one.
		List<ProductSelection> productSelections = new ArrayList<ProductSelection>();
		for (List<ProductSelection> productSelection : remoteSelections.values()) {
			productSelections.addAll(productSelection.stream().filter(ps -> {
				Product p = ps.getProduct();
				return !p.isLanguagePack();
			}).sorted(Collections.reverseOrder()).limit(1).collect(Collectors.toList()));
		}
		return productSelections;
	}

	/**
	 * Retrieves single local product
	 *
	 * @param group
	 * @param name
	 * @return ProductSelection - selection of matching product
	 */
	@Override
	public ProductSelection findLocalProduct(String group, String name) {
		// Looks up by name only, then checks the group (null matches any); version is not
		// compared. Returns null when the name is unknown or the group differs.
		List<ProductSelection> found = new ArrayList<ProductSelection>();
		ProductSelection current = localSelections.get(name);
		if (selectionMatches(current, group, name, null)) {
			found.add(current);
		}
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Mapped and sorted products (local and remote) by group attribute.
	 */
	@Override
	public SortedMap<String, SortedSet<ProductSelection>> getSortedByGroup() {
		// A read-only view, not a copy: later changes to the map show through, and the inner sets
		// themselves are still modifiable.
		return Collections.unmodifiableSortedMap(sortedMapByGroup);
	}

	/**
	 * Products (local and remote) in group order.
	 */
	@Override
	public List<ProductSelection> getSortedByIndex() {
		// Read-only view of the shared list; clearCache empties what callers already hold.
		return Collections.unmodifiableList(sortedByIndex);
	}

	@Override
	public ProvisioningStatus selectGroup(String productGroup) {
		// Keys are display groups or, where those are null, product groups, as built by
		// addSortedByGroup; an unknown key returns error code 4102 without changing anything.
		SortedSet<ProductSelection> productsInGroup = sortedMapByGroup.get(productGroup);
		if (productsInGroup == null) {
			return new ProvisioningStatusApiImpl(IStatus.ERROR, 4102,
					"There are no products in group " + productGroup);
		}

		// create message
		StringBuilder message = new StringBuilder("Selected products from group " + productGroup + ": ");
		// Only remote members change; the message lists them, or ends in <NONE>.
		String listOfProducts = changeStatusOfProductsFromGroup(productsInGroup, true);
		message.append(listOfProducts);

		return new ProvisioningStatusApiImpl(IStatus.OK, 0, message.toString());
	}

	@Override
	public ProvisioningStatus unselectGroup(String productGroup) {
		// Same lookup and 4102 error as selectGroup, clearing instead of setting the remote flags.
		SortedSet<ProductSelection> productsInGroup = sortedMapByGroup.get(productGroup);
		if (productsInGroup == null) {
			return new ProvisioningStatusApiImpl(IStatus.ERROR, 4102,
					"There are no products in group " + productGroup);
		}

		// create message
		StringBuilder message = new StringBuilder("Unselected products from group " + productGroup + ": ");
		String listOfProducts = changeStatusOfProductsFromGroup(productsInGroup, false);
		message.append(listOfProducts);

		return new ProvisioningStatusApiImpl(IStatus.OK, 0, message.toString());
	}

	/**
	 * @return 'Selected' remote products.
	 */
	public Set<ProductSelection> getSelectedRemoteProductSelections() {
		// Every selected remote selection across all versions of all names.
		return getSelectedProductSelections(getRemoteProductSelections());
	}

	/**
	 * @return 'Selected' remote products.
	 */
	public Set<Product> getSelectedRemoteProducts() {
		Set<ProductSelection> productsSelection = getSelectedRemoteProductSelections();
		return getProductsFromProductSelection(productsSelection);
	}

	/**
	 * @return all 'Selected' products.
	 */
	@Override
	public Set<ProductSelection> getSelectedProductSelectionsFromSelectionMap() {
		// Selected entries from the subclass pool, which may hold local and remote selections.
		return getSelectedProductSelections(getSelectionsValues());
	}

	/**
	 * @return all 'Selected' products.
	 */
	public Set<Product> getSelectedProductsFromSelectionMap() {
		Set<ProductSelection> productsSelection = getSelectedProductSelectionsFromSelectionMap();
		return getProductsFromProductSelection(productsSelection);
	}

	public File getInstallDir() {
		// Absolute form of the installer's install directory, resolved against the working
		// directory if it is relative.
		return new File(component.getIInstallerAccess().getInstallDir()).getAbsoluteFile();
	}

	private Set<ProductSelection> getSelectedProductSelections(Collection<ProductSelection> productSelection) {
		return productSelection.stream().filter(ps -> ps.isSelected()).collect(Collectors.toSet());
	}

	protected Set<Product> getProductsFromProductSelection(Collection<ProductSelection> productsSelection) {
		// Collecting into a Set collapses selections that hold equal products.
		return productsSelection.stream().map(ps -> ps.getProduct()).collect(Collectors.toSet());
	}

	private Set<ProductSelection> getRemoteProductSelections() {
		Set<ProductSelection> remoteProductSelections = new HashSet<ProductSelection>();
		for (List<ProductSelection> listPS : remoteSelections.values()) {
			remoteProductSelections.addAll(listPS);
		}
		return remoteProductSelections;
	}

	private Set<ProductSelection> getLocalProductSelections() {
		// Local entries of the subclass pool, not of localSelections; unselect and dependency
		// handling use this pool.
		return getSelectionsValues().stream().filter(ps -> ps.isLocal()).collect(Collectors.toSet());
	}

	/**
	 * @return all not selected local products.
	 */
	@Override
	public Set<ProductSelection> getNotSelectedLocalProductSelections() {
		return getNotSelectedProductSelections(getLocalProductSelections());
	}

	private Set<ProductSelection> getNotSelectedProductSelections(Set<ProductSelection> productSelection) {
		return productSelection.stream().filter(ps -> !ps.isSelected()).collect(Collectors.toSet());
	}

	protected void checkIfSessionIsInitialized() {
		if (!isInitialized) {
			throw new IllegalStateException("Provisioning session is not initialized.");
		}
	}

	/**
	 * Keyed by canonical id; when two selections share an id, the later one in iteration order
	 * wins.
	 */
	protected Map<String, ProductSelection> toExternalMap(Collection<ProductSelection> internalMap) {
		Map<String, ProductSelection> result = new HashMap<String, ProductSelection>();
		for (ProductSelection productSelection : internalMap) {
			result.put(productSelection.getProduct().getProductCanonicalId(), productSelection);
		}
		return Collections.unmodifiableMap(result);
	}

	// Sorted Map by Group section
	// ---------------------------
	protected void addSortedByGroup(SortedMap<String, SortedSet<ProductSelection>> result,
			Collection<ProductSelection> selections) {
		// Groups by display group, falling back to product group; when both are null the selection
		// is logged and left out. A selection the comparator rates equal to one already in the
		// group is not added.
		for (ProductSelection ps : selections) {
			String displayGroup = ps.getProduct().getDisplayGroup();
			// fall back to the product group
			displayGroup = displayGroup != null ? displayGroup : ps.getProduct().getProductGroup();
			if (displayGroup != null && result.containsKey(displayGroup)) {
				result.get(displayGroup).add(ps);
			} else if (displayGroup != null) {
				SortedSet<ProductSelection> selectionsGroup = new TreeSet<ProductSelection>(
						new ProvisioningSessionApiImpl.ProductSelectionComparator());
				selectionsGroup.add(ps);
				result.put(displayGroup, selectionsGroup);
			} else {
				logger.warn("Display group for {} is null", ps.getProduct());
			}
		}
	}

	/**
	 * Locals are added before remotes and nothing is cleared first, so call it after clearCache or
	 * sortedByIndex gets repeated entries. Example: groups B={x} and A={y} give sortedByIndex y,
	 * x, following key order.
	 */
	protected void initGroupSelections() {
		addSortedByGroup(sortedMapByGroup, localSelections.values());
		Collection<ProductSelection> remoteProducts = new HashSet<ProductSelection>();
		for (List<ProductSelection> listPS : remoteSelections.values()) {
			remoteProducts.addAll(listPS);
		}
		addSortedByGroup(sortedMapByGroup, remoteProducts);
		for (Set<ProductSelection> setPS : sortedMapByGroup.values()) {
			sortedByIndex.addAll(setPS);
		}
	}

	/**
	 * Null group or version means any; name is required. Example: group null, name X, version 2
	 * matches every product named X at version 2 in any group. A null selection or name returns
	 * false.
	 */
	protected boolean selectionMatches(ProductSelection selection, String group, String name, String version) {
		if (selection != null && name != null) {
			Product currentProduct = selection.getProduct();
			String currentGroup = currentProduct.getProductGroup();
			String currentName = currentProduct.getProductName();
			String currentVerion = currentProduct.getProductVersion();
			boolean result = true;
			if (group != null) {
				result = result && group.equals(currentGroup);
			}
			result = result && name.equals(currentName);
			if (version != null) {
				result = result && version.equals(currentVerion);
			}
			return result;
		} else {
			return false;
		}
	}

	/**
	 * Empties the four indexes read by the find and group methods; localLanguagePacks is not
	 * touched here.
	 */
	protected void clearCache() {
		localSelections.clear();
		remoteSelections.clear();
		sortedMapByGroup.clear();
		sortedByIndex.clear();
	}

	/**
	 * Only remote selections change, through the ProductSelectionApiImpl cast; local ones are
	 * skipped and left out of the message.
	 */
	private String changeStatusOfProductsFromGroup(SortedSet<ProductSelection> productsInGroup, boolean selected) {
		StringBuilder message = new StringBuilder();
		// only remote products change their selection status
		for (ProductSelection ps : productsInGroup) {
			if (!ps.isLocal()) {
				((ProductSelectionApiImpl) ps).setSelected(selected);
				message.append(ps.getProduct().toString()).append(", ");
			}
		}
		// drop the trailing separator, or append "<NONE>" if no product changed
		if ((message.lastIndexOf(",") + 2) == message.length()) {
			message.setLength(message.length() - 2);
		} else {
			message.append("<NONE>");
		}
		return message.toString();
	}

	// Provisioning Actions Section
	// ----------------------------
	protected ProvisioningAction createReloadProducts() {
		// factory is null before initSession, so these action builders need that call first.
		return factory.reloadProductsAction(component);
	}

	protected ProvisioningAction createReloadTargetRepository() {
		// Passes this session to the action so it can work on this session's state.
		return factory.reloadTargetRepository(this);
	}

	protected ProvisioningAction createImageInstallAction(File imageFile, IProgressMonitor monitor) {
		// Passes the component, this session and the caller's monitor on to the factory.
		return factory.createImageInstallationAction(imageFile, true, component, this, monitor);
	}

	// END
	// ---

	// ActionFlow Section
	// ------------------
	protected ProvisioningStatus determineResult(ProvisioningActionFlow actionFlow) throws ProvisionException {

		// Guarded so the local product list is only fetched and concatenated when trace output is
		// on.
		if (logger.isTraceEnabled()) {
			logger.trace("All local installed products"
					+ component.getIInstallerAccess().getInstallerProductProps().getLocalProductsSet());
		}

		// The flow's last result is treated as an IStatus; a non-OK outcome becomes an exception,
		// so callers only get back OK statuses.
		ProvisioningStatus resultStatus = prepareActionFlowResultStatus((IStatus) actionFlow.lastResult(), actionFlow);

		if (!resultStatus.isOK()) {
			logger.error("FINISHED applyOperations() | " + resultStatus + " " + System.currentTimeMillis());
			// Failure is reported by throwing a ProvisionException that carries the full result
			// status, including the flow's last error.
			throw new ProvisionException(resultStatus);
		} else {
			logger.info("FINISHED applyOperations() | " + resultStatus + " " + System.currentTimeMillis());
			return resultStatus;
		}
	}

	/**
	 * OK only when the last status is OK and the flow recorded no error; anything else becomes an
	 * ERROR with code 4098, the status's children and the last error as cause. status must not be
	 * null. Example: an OK status with a recorded error still fails, with both messages joined.
	 */
	private ProvisioningStatus prepareActionFlowResultStatus(IStatus status, ProvisioningActionFlow actionFlow) {
		ProvisioningStatus resultStatus;
		ProvisioningException actionFlowLastError = actionFlow.lastError();
		if (status.isOK() && actionFlowLastError == null) {
			resultStatus = new ProvisioningStatusApiImpl(IStatus.OK, new IStatus[] { status },
					"Successfully executed provisioning operation.");
		} else {
			StringBuilder sb = new StringBuilder("Last action status: ");
			sb.append(status.getMessage());
			if (actionFlowLastError != null) {
				sb.append("\n Last Error: ");
				sb.append(actionFlowLastError.getMessage());
			}
			resultStatus = new ProvisioningStatusApiImpl(IStatus.ERROR, 4098,
					status.getChildren(), sb.toString(), actionFlowLastError);
		}
		return resultStatus;
	}

	// END
	// ---

	// Selection Validation Section
	// ----------------------------
	public ProvisioningStatus checkForExclusions(Collection<ProductSelection> products) {
		// For each candidate with an excludesRegexp property, each comma-separated pattern is
		// tested against the canonical ids of all candidates, then all selected remotes, then
		// local products. The first match returns an error naming the pair: 65548 for candidates
		// or selected remotes, 65549 for installed products.
		logger.trace("checkForExclusions() ENTER");

		for (ProductSelection ps : products) {
			Product product = ps.getProduct();
			String excludeProp = product.getProperty("excludesRegexp");
			List<ProductSelection> list;
			if (excludeProp == null) {
				continue;
			} else {
				excludeProp = excludeProp.replaceAll("/\\*", "/.*");
				String[] excludes = excludeProp.split(",");
				// This loop includes ps itself, so a pattern matching the product's own canonical
				// id reports it as excluding itself.
				for (ProductSelection productSelection : products) {
					Product target = productSelection.getProduct();
					for (int i = 0; i < excludes.length; i++) {
						if (target.getProductCanonicalId().matches(excludes[i])) {
							list = new ArrayList<>();
							list.add(ps);
							list.add(productSelection);
							logger.trace(String.format("%s and %s cannot be installed in the same directory.",
									product.getDisplayName(), target.getDisplayName()));
							return new ProvisioningStatusApiImpl(IStatus.ERROR, 65548, String.format(
									"%s and %s cannot be installed in the same directory.", product.getDisplayName(),
									target.getDisplayName()), list);
						}
					}
				}
				// Recomputed for every candidate with patterns; flatMap spans every version of
				// every remote name.
				Set<ProductSelection> alreadySelected = remoteSelections.values().stream().flatMap(Collection::stream)
						.filter(ProductSelection::isSelected).collect(Collectors.toSet());
				for (ProductSelection productSelection : alreadySelected) {
					Product target = productSelection.getProduct();
					for (int i = 0; i < excludes.length; i++) {
						if (target.getProductCanonicalId().matches(excludes[i])) {
							list = new ArrayList<>();
							list.add(ps);
							list.add(productSelection);
							logger.trace(String.format("%s and %s cannot be installed in the same directory.",
									product.getDisplayName(), target.getDisplayName()));
							return new ProvisioningStatusApiImpl(IStatus.ERROR, 65548, String.format(
									"%s and %s cannot be installed in the same directory.", product.getDisplayName(),
									target.getDisplayName()), list);
						}
					}
				}
				// listLocalProducts throws IllegalStateException if the session is not
				// initialized.
				for (ProductSelection productSelection : listLocalProducts()) {
					Product target = productSelection.getProduct();
					for (int i = 0; i < excludes.length; i++) {
						if (target.getProductCanonicalId().matches(excludes[i])) {
							list = new ArrayList<>();
							list.add(ps);
							list.add(productSelection);
							logger.trace(String.format(
									"%s exists in the target directory. %s cannot be installed in the same directory as %s.",
									target.getDisplayName(), product.getDisplayName(), target.getDisplayName()));
							return new ProvisioningStatusApiImpl(IStatus.ERROR, 65549, String
									.format("%s exists in the target directory. %s cannot be installed in the same directory as %s.",
											target.getDisplayName(), product.getDisplayName(), target.getDisplayName()),
									list);
						}
					}
				}
			}
		}
		return new ProvisioningStatusApiImpl(IStatus.OK, 0, "There are no mutually excluding products.");
	}

	/**
	 * An alternateRegexp requirement is met by any local product, selected remote or candidate
	 * whose canonical id matches a pattern. Otherwise unselected remotes are searched: none gives
	 * 131072, exactly one gives 4097 with that choice, several give 65550 with the requiring
	 * product first and the choices after it. The first unmet product decides the result.
	 */
	public ProvisioningStatus checkForAlternates(Collection<ProductSelection> products) {
		logger.trace("checkForAlternates() ENTER");

		for (ProductSelection ps : products) {
			Product product = ps.getProduct();
			String alternateProp = product.getProperty("alternateRegexp");
			List<ProductSelection> list;
			if (alternateProp == null) {
				continue;
			} else {
				alternateProp = alternateProp.replaceAll("/\\*", "/.*");
				String[] alternates = alternateProp.split(",");
				boolean found = false;
				// locals
				for (ProductSelection productSelection : listLocalProducts()) {
					Product target = productSelection.getProduct();
					for (int i = 0; i < alternates.length; i++) {
						if (target.getProductCanonicalId().matches(alternates[i])) {
							found = true;
							break;
						}
					}
				}
				// selected remotes
				if (!found) {
					for (ProductSelection productSelection : getSelectedRemoteProductSelections()) {
						Product target = productSelection.getProduct();
						for (int i = 0; i < alternates.length; i++) {
							if (target.getProductCanonicalId().matches(alternates[i])) {
								found = true;
								break;
							}
						}
					}
				}
				// products being checked
				if (!found) {
					// The candidates include ps itself, so a product whose own id matches its
					// pattern counts as satisfied.
					for (ProductSelection productSelection : products) {
						Product target = productSelection.getProduct();
						for (int i = 0; i < alternates.length; i++) {
							if (target.getProductCanonicalId().matches(alternates[i])) {
								found = true;
								break;
							}
						}
					}
				}
				// find remote dependencies
				if (!found) {
					Set<ProductSelection> remoteProductSelections = getRemoteProductSelections();
					Set<ProductSelection> alternateProductSelections = new HashSet<ProductSelection>();
					// Selected remotes were already tested above, so only unselected ones are
					// offered as choices here.
					for (ProductSelection productSelection : remoteProductSelections) {
						if (!productSelection.isSelected()) {
							Product target = productSelection.getProduct();
							for (int i = 0; i < alternates.length; i++) {
								if (target.getProductCanonicalId().matches(alternates[i])) {
									alternateProductSelections.add(productSelection);
								}
							}
						}
					}
					list = new ArrayList<>();
					list.addAll(alternateProductSelections);
					// list is filled before the empty check so the single- and multiple-match
					// results can reuse it.
					if (alternateProductSelections.isEmpty()) {
						return new ProvisioningStatusApiImpl(IStatus.ERROR, 131072,
								"Cannot find products for alternate  dependencies " + alternateProp + " for product "
										+ product.getDisplayName());
					}
					if (alternateProductSelections.size() == 1) {
						return new ProvisioningStatusApiImpl(IStatus.ERROR, 4097,
								"Found single remote alternate dependency, which has to be selected.", list);
					} else {
						// Putting ps at index 0 lets callers tell the requiring product from the
						// runtimes it can use.
						list.add(0, ps);
						return new ProvisioningStatusApiImpl(
								IStatus.ERROR, 65550, String
										.format("%s can be installed on multiple runtimes. Please choose the runtime you would like to use.",
												product.getDisplayName()),
								list);
					}
				}
			}
		}
		return new ProvisioningStatusApiImpl(IStatus.OK, 0,
				"There are no unsatisfied alternate dependencies.");
	}

	/**
	 * For each local product from the subclass pool, its alternate patterns from ProductUtils are
	 * matched against the canonical ids of the given selections; one match is enough to add it,
	 * and the Set stores it once.
	 */
	Set<ProductSelection> getAlternatesForProductSelection(Collection<ProductSelection> productSelections) {
		Set<ProductSelection> localProducts = getLocalProductSelections();
		Set<ProductSelection> alternateUnits = new HashSet<ProductSelection>();
		for (ProductSelection localProduct : localProducts) {
			Set<String> productAlternates = ProductUtils.getAlternates(localProduct.getProduct());
			for (String alternate : productAlternates) {
				for (ProductSelection ps : productSelections) {
					if (ps.getProduct().getProductCanonicalId().matches(alternate)) {
						alternateUnits.add(localProduct);
						break;
					}
				}
			}
		}
		return alternateUnits;
	}

	/**
	 * Remote selections are ignored here; local ones need the ProductSelectionApiImpl cast.
	 */
	protected void selectLocalProductFromSelection(ProductSelection ps, boolean select) {
		if (ps.isLocal()) {
			logger.trace("IPSI.selectLocalProductFromSelection() -> select  " + ps.getProduct().getProductName() + " "
					+ select);
			((ProductSelectionApiImpl) ps).setSelected(select);
		}
	}

	/**
	 * Only sets remote selections to selected; local ones are left unchanged.
	 */
	protected void selectRemoteProductFromSelection(ProductSelection ps) {
		if (!ps.isLocal()) {
			logger.trace("IPSI.selectRemoteProductFromSelection() -> select  " + ps.getProduct().getProductName());
			((ProductSelectionApiImpl) ps).setSelected(true);
		}
	}

	/**
	 * Compares installable units with equals; the break means each local selection is added at
	 * most once even if several units match it.
	 */
	protected List<ProductSelection> unselectLocalProducts(Collection<IInstallableUnit> productsToUnselect) {
		List<ProductSelection> unselectedProducts = new ArrayList<>();
		for (ProductSelection ps : getLocalProductSelections()) {
			for (IInstallableUnit iu : productsToUnselect) {
				if (ps.getProduct().getUnit().equals(iu)) {
					selectLocalProductFromSelection(ps, false);
					unselectedProducts.add(ps);
					break;
				}
			}
		}
		return unselectedProducts;
	}
}
