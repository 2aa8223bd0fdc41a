/*
 * Creates start menu shortcuts for the products picked in a provisioning session. doRun keeps the
 * selected, non-local products that carry the start menu creation flag. It loads each one's
 * StartMenu JSON resource through the installer class loader and passes the texts, keyed by
 * canonical id, to a start menu helper obtained from the installer access. Any failure is logged
 * and rethrown as a ProvisioningException.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.zallador.plm.sd.provision.api.ProductSelection;
import com.zallador.plm.sd.provision.session.internal.AbstractProvisioningSession;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductUtils;
import com.wm.distman.helpers.IStartMenuPropertiesHelper;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.ProvisioningException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class StartMenuShortcutCreationAction extends ProvisioningActionBase {

	private IInstallerAccess installerAccess;
	private AbstractProvisioningSession provisioningSession;
	private Logger logger = LoggerFactory.getLogger(StartMenuShortcutCreationAction.class);

	private static final String _JSON_FILE_EXTENSION_ = ".json";

	public StartMenuShortcutCreationAction(IInstallerAccess installerAccess,
			AbstractProvisioningSession session){
		try {
			this.installerAccess = installerAccess;
		} catch (Exception e) {
			e.printStackTrace();
		}
		provisioningSession = session;
	}

	@Override
	protected void doRun() throws ProvisioningException {
		try {
			Map<String, String> selectedProductsMap = new HashMap<String, String>();
			for (Product product : getSelectedProducts(provisioningSession.listSelection())) {
				String canonicalId = product.getProductCanonicalId();
				InstallerProductProps ipp = installerAccess.getInstallerProductProps();
				// The name returned by subPath forms the resource name: for a name X, the loader
				// looks up StartMenu_X.json.
				String propName = ipp.subPath(canonicalId, -1, -1);
				String startMenuJson = "StartMenu_" + propName + _JSON_FILE_EXTENSION_;
				try (InputStream in = installerAccess.getInstallerClassLoader().getResourceAsStream(startMenuJson);) {
					// A null stream means the product has no such resource, so the product is
					// skipped rather than treated as an error.
					if (in != null) {
						logger.info("SMPH> Reading json file for product {}!", propName);
						selectedProductsMap.put(canonicalId, StringUtils.inputStreamToString(in));
						logger.info("SMPH> Json file for product {} is read!", propName);
					}
				}
			}

			// The helper is only created when at least one JSON was read, so an empty or unflagged
			// selection creates nothing.
			if (!selectedProductsMap.isEmpty()) {
				IStartMenuPropertiesHelper helper = installerAccess.createStartMenuPropertiesHelper();
				helper.setStartMenuFolder(installerAccess
						.getConfigurationProperty("startMenuFolder"));
				helper.createStartMenuItemsFromJson(selectedProductsMap);
			}
		} catch (Exception e) {
			logger.error("Error creating StartMenu shortcuts. Failed with:", e);
			throw new ProvisioningException(e);
		}

	}

	/**
	 * Drops local and unselected entries before the flag filter; collecting into a set removes
	 * products that compare equal.
	 */
	private Set<Product> getSelectedProducts(Map<String, ProductSelection> selection) {
		return selection.values().stream().filter(ps -> !ps.isLocal() && ps.isSelected()) // filter selected, non-local
				.map(ProductSelection::getProduct) // change to Product
				.filter(ProductUtils.isHaveStartMenuItemCreationFlag()) // filter those containing
																		// startMenuItemCreation
				.collect(Collectors.toSet());
	}
}
