/*
 * Runs a provisioning session whose source is a product image on disk. addSource stores the image
 * folder and calls init, which runs the inherited cache, target and session steps around reading
 * the image. It loads one unselected selection per product in the image's canonical-id mapping and
 * builds the session's selection map. Selection calls validate the requested products, can add
 * products the image says they require, and skip products already installed locally.
 * applyOperations installs from the image and then reloads the target repository and its products.
 */
package com.zallador.plm.sd.provision.session.internal;

import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.ProvisioningActionFlow;
import com.zallador.plm.sd.provision.api.ProductSelection;
import com.zallador.plm.sd.provision.api.ProvisioningStatus;
import com.zallador.plm.sd.provision.internal.ProductSelectionApiImpl;
import com.zallador.plm.sd.provision.internal.ProvisioningServiceApiImpl;
import com.zallador.plm.sd.provision.internal.ProvisioningStatusApiImpl;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.internal.ProductImage;
import com.zallador.plm.sd.repository.manager.IInstallerProductPropertyParser;
import com.zallador.plm.sd.repository.manager.internal.ImageProductReader;
import com.zallador.plm.sd.repository.units.Product;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;

public class ImageProvisioningSessionImpl extends AbstractProvisioningSession {

  /**
   * Joined after a canonical value to build per-product property keys, as in value +
   * "/props/attachedToRegexp".
   */
  private static final String PROPS = "/props/";

  private File imageLocation;
  /**
   * Set only once initImage has obtained both the reader and its parser; init refuses to load
   * anything while it is false.
   */
  private boolean isImageInitialized;

  private ImageProductReader ipr;
  protected IInstallerProductPropertyParser propFileParser;

  /**
   * Keyed by Product and filled by initSelections from sortedByIndex; manageProductSelections uses
   * it to swap a caller's selection for the session's own instance.
   */
  private Map<Product, ProductSelection> productSelections = new HashMap<Product, ProductSelection>();

  public ImageProvisioningSessionImpl(ProvisioningServiceApiImpl provisioningService)
      throws RepositoryException {
    this.component = provisioningService;
    this.logger = LoggerFactory.getLogger(ImageProvisioningSessionImpl.class);
  }

  @Override
  public void addSource(URI location) throws RepositoryException {
    // File(URI) accepts only an absolute hierarchical file URI and throws IllegalArgumentException
    // for anything else.
    imageLocation = new File(location);
    init();
  }

  @Override
  protected void init() throws RepositoryException {
    // load reads ipr and propFileParser, which initImage sets, so the image must be read before
    // load and before the selections are built.
    clearCache();
    initTarget();
    initImage();

    if (!isImageInitialized) {
      throw new RepositoryException("Cannot initialize session!");
    }

    load();
    initSelections();
    initSession();
    isInitialized = true;
  }

  public void load() {
    Map<String, String> productIdCanonicalMapping = propFileParser.getProductIdCanonicalMapping();
    for (Map.Entry<String, String> entry : productIdCanonicalMapping.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      // Each mapping value is a canonical id that the image reader turns into a ProductImage.
      ProductImage product = ipr.generateProduct(value);
      // Extract attachedToRegexpProp for ProductImage
      String attachedToRegexpProp = propFileParser.getProperty(value + PROPS + "attachedToRegexp");
      if (attachedToRegexpProp != null) {
        // Keeps the text after the last slash, so "x/y/Parent," becomes "Parent," and then
        // "Parent"; with no slash lastIndexOf gives -1 and the whole value is kept.
        String parentProductName =
            attachedToRegexpProp.substring(attachedToRegexpProp.lastIndexOf('/') + 1);
        if (parentProductName.endsWith(",")) {
          parentProductName = parentProductName.substring(0, parentProductName.length() - 1);
        }
        // May be null when the name is found neither among the image's product ids nor in the
        // target repository.
        product.setParentProductCanonicalID(
            getParentProductCanonicalId(parentProductName, productIdCanonicalMapping));
      }
      // Grouped by the mapping key; every product starts unselected and un-autoselected.
      List<ProductSelection> lstSelections = remoteSelections.get(key);
      if (lstSelections == null) {
        lstSelections = new ArrayList<ProductSelection>();
        remoteSelections.put(key, lstSelections);
      }
      lstSelections.add(new ProductSelectionApiImpl(product, false, false));
    }
  }

  @Override
  public ProvisioningStatus selectProducts(Collection<ProductSelection> products,
      boolean autoselect) {
    return manageProductSelections(products, autoselect, false);
  }

  @Override
  public Map<String, ProductSelection> clearSelection() throws RepositoryException {
    // Rereads the image and rebuilds every selection, so the returned map holds freshly created
    // selections.
    init();
    return toExternalMap(productSelections.values());
  }

  @Override
  public Map<String, ProductSelection> listSelection() throws RepositoryException {
    checkIfSessionIsInitialized();
    return toExternalMap(productSelections.values());
  }

  @Override
  public ProvisioningStatus applyOperations(IProgressMonitor monitor) throws ProvisionException {
    if (!isInitialized) {
      this.logger.info(
          "ProvisioningSessionApiImpl.applyOperations() FINISHED BAD throw new IllegalStateException(\"Provisioning session is not initialized. ");
      throw new IllegalStateException("Provisioning session is not initialized.");
    }

    // The two reloads come after the install so that later listings see the products the image
    // just installed.
    ProvisioningActionFlow actionFlow = new ProvisioningActionFlow(session);
    actionFlow.add(this.createImageInstallAction(imageLocation, monitor));
    actionFlow.add(this.createReloadTargetRepository());
    actionFlow.add(this.createReloadProducts());

    actionFlow.run();
    return determineResult(actionFlow);
  }

  @Override
  public ProvisioningStatus selectLanguagePacks(Set<ProductSelection> products, boolean autoselect) {
    return manageProductSelections(products, autoselect, true);
  }

  @Override
  protected Collection<ProductSelection> getSelectionsValues() {
    return productSelections.values();
  }

  void initImage() throws RepositoryException {
    initImageReader();
    // The parser is taken from the reader, so initImageReader must succeed first; an IOException
    // there is rethrown as RepositoryException.
    this.propFileParser = ipr.getProductPropertyParser();

    this.isImageInitialized = true;
  }

  void initImageReader() throws RepositoryException {
    try {
      // The management service's reader must actually be an ImageProductReader, or this cast
      // throws ClassCastException.
      this.ipr =
          (ImageProductReader) component.getProductRepositoryManagementServiceApi().getImageReader(
              imageLocation);
    } catch (IOException e) {
      logger.error("Cannot initialize image: " + e.getMessage());
      throw new RepositoryException("Cannot initialize image: " + e.getMessage(), e);
    }
  }

  /**
   * Replaces the reader used by load and by autoselect; a later initImage call overwrites it
   * again.
   */
  void setImageReader(ImageProductReader ipr) {
    this.ipr = ipr;
  }

  private String getParentProductCanonicalId(String parentProductName,
      Map<String, String> productIdCanonicalMapping) {
    // The image mapping is checked first, keyed by product id; the target repository, matched by
    // product name, is the fallback.
    if (productIdCanonicalMapping.containsKey(parentProductName)) {
      return productIdCanonicalMapping.get(parentProductName);
    } else {
      return getParentProductCanonicalId(parentProductName);
    }
  }

  private String getParentProductCanonicalId(String parentProductName) {
    // Returns the canonical id of the first local product whose name matches exactly, or null if
    // none does.
    for (Product p : targetRepo.getProducts(null)) {
      if (p.getProductName().equals(parentProductName)) {
        return p.getProductCanonicalId();
      }
    }
    return null;
  }

  void initSelections() {
    initGroupSelections();
    // standard selections
    for (int i = 0; i < this.sortedByIndex.size(); i++) {
      ProductSelection productSelection = this.sortedByIndex.get(i);
      this.productSelections.put(productSelection.getProduct(), productSelection);
    }
  }

  private ProvisioningStatus manageProductSelections(Collection<ProductSelection> products,
      boolean isAutoSelect, boolean isLP) {
    // A null collection means every current selection of the requested kind: only language packs
    // when isLP is true, only other products otherwise.
    if (products == null) {
      products = new HashSet<ProductSelection>();
      for (ProductSelection ps : this.productSelections.values()) {
        boolean isLanguagePack = ps.getProduct().isLanguagePack();
        if ((isLP && isLanguagePack) || (!isLP && !isLanguagePack)) {
          products.add(ps);
        }
      }
    }

    // Exclusions are checked before alternates; the first failing status is returned as is and
    // nothing gets selected.
    ProvisioningStatus status = checkForExclusions(products);
    if (!status.isOK()) {
      return status;
    }
    status = checkForAlternates(products);
    if (!status.isOK()) {
      return status;
    }

    // Add all required products to list of selections ( if autoselect is true ).
    if (isAutoSelect) {
      // When two selections share a canonical id, the merge function keeps the first one met.
      Map<String, ProductSelection> productCanonicalIds =
          this.productSelections.values().stream().collect(
              Collectors.toMap(ps -> ps.getProduct().getProductCanonicalId(), Function.identity(),
                  (oldKey, newKey) -> oldKey));

      Set<Product> dependencyProducts =
          ipr.collectRequiredProducts(products.stream().map(ProductSelection::getProduct).collect(
              Collectors.toSet()));

      Set<String> dependentProductsCanonicalIds =
          dependencyProducts.stream().map(Product::getProductCanonicalId).collect(
              Collectors.toSet());
      // The copy keeps the caller's order and appends dependencies after it; dependencies with no
      // selection in this session are dropped.
      products = new LinkedHashSet<ProductSelection>(products);
      for (String s : dependentProductsCanonicalIds) {
        if (productCanonicalIds.containsKey(s)) {
          products.add(productCanonicalIds.get(s));
        }
      }
    }

    // Products to select from image already installed into target
    Map<String, Product> localProductsMap = new HashMap<String, Product>();
    for (Product p : getLocalProducts()) {
      // Keyed by name only, so an image product whose name matches any installed product is
      // skipped, whatever its other fields are.
      localProductsMap.put(p.getProductName(), p);
    }

    List<ProductSelection> requiredRemoteProducts = new ArrayList<ProductSelection>();

    Product p;
    for (ProductSelection ps : products) {
      p = ps.getProduct();
      if (localProductsMap.containsKey(p.getProductName())) {
        continue;
      }
      // The session's own instance is marked, so later listSelection calls reflect the choice.
      ps = this.productSelections.get(p);
      logger.trace("IPSI.manageProductSelections()product = " + p);
      selectRemoteProductFromSelection(ps);
      requiredRemoteProducts.add(ps);
    }

    // The message lists every requested product, including skipped local ones, while the list
    // holds only those chosen from the image.
    return new ProvisioningStatusApiImpl(0, 0, String.format(
        "Selected products: %s .", products.toString()), requiredRemoteProducts);
  }
}
