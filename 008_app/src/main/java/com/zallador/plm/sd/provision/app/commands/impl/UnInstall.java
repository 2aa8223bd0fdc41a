/*
 * Uninstalls products named in a comma-separated command parameter through the base class's
 * provisioning session. The execute method reads the list, doUnInstall splits it, unSelectProducts
 * resolves each name to a local product and unselects every one that is not a language pack, and
 * applyOperation then applies the session's pending operations. Applying runs only if unselecting
 * returned an OK status. Status severities use IStatus values: 0 is OK and 4 is ERROR.
 */
package com.zallador.plm.sd.provision.app.commands.impl;

import com.zallador.plm.sd.provision.api.ProductSelection;
import com.zallador.plm.sd.provision.api.ProgressMonitor;
import com.zallador.plm.sd.provision.api.ProvisioningSession;
import com.zallador.plm.sd.provision.api.ProvisioningStatus;
import com.zallador.plm.sd.provision.app.commands.AbstractRepositoryCommand;
import com.zallador.plm.sd.provision.app.commands.Parameters;
import com.zallador.plm.sd.provision.app.internal.ConsoleFormatter;
import com.zallador.plm.sd.provision.app.messages.Messages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;

/**
 * Command Implementation for Uninstall products
 */
public class UnInstall extends AbstractRepositoryCommand {

	@Override
	protected boolean init() {
		// The base initialisation runs first and its result is returned unchanged; the formatter
		// is replaced whether or not it succeeded.
		boolean result = super.init();
		formatter = new ConsoleFormatter(
				new String[] { "Id", "Version", "Code", "Name" }, new int[] {
						40, 15, 20, 50 });
		return result;
	}

	protected IStatus doUnInstall(String strProducts) {
		IStatus status = null;
		// Splitting does no trimming, so "a/1.0, b" yields "a/1.0" and " b", and the second is
		// looked up with its leading space.
		status = unSelectProducts(strProducts.split(","));

		if (status.isOK()) {
			// Passing false keeps the default install mode rather than forcing classic mode.
			status = applyOperation(false);
			return status;
		} else {
			return status;
		}
	}

	protected IStatus unSelectProducts(String[] params) {
		IStatus status = null;
		ProvisioningSession session = getProvisioningSession();
		if (session != null) {
			Set<ProductSelection> langPacks = new HashSet<ProductSelection>();
			// Names with no local match are already left out of this set, so an unknown name is
			// ignored without any error.
			Set<ProductSelection> products = getUnSelectedProducts(params,
					session);

			// Language packs are not removed; keep them apart
			for (Iterator<ProductSelection> itProd = products.iterator(); itProd
					.hasNext();) {
				ProductSelection prod = itProd.next();
				if (prod.getProduct().isLanguagePack()) {
					langPacks.add(prod);
					// Removing through the iterator lets the set shrink while it is being walked
					// without a ConcurrentModificationException.
					itProd.remove();
				}
			}

			// If every match was a language pack, or nothing matched, the session is not called,
			// yet an OK status is still returned below.
			if (!products.isEmpty()) {
				ProvisioningStatus provisioningStatus = session
						.unselectProducts(products);
				if (!provisioningStatus.isOK()) {
					return new MultiStatus(
							getPluginId(),
							0,
							new IStatus[] { provisioningStatus },
							"Cannot unselect products.", null);
				}
			}

			if (!langPacks.isEmpty()) {
				return new Status(
						0,
						getPluginId(),
						"Products unselected successfully. There were language packs which will not be removed. Operation completed.");
			} else {
				status = new Status(0, getPluginId(),
						"Products unselected. Operation completed.");
			}

		} else {
			status = new Status(4, getPluginId(),
					"There is no provisioning session started.");
		}

		return status;
	}

	protected IStatus applyOperation(boolean forceClassicInstallMode) {
		ProvisioningSession session = getProvisioningSession();

		if (session == null) {
			return new Status(4, getPluginId(),
					"there is no provisioning session started.");
		}

		try {
			return session.applyOperations(new ProgressMonitor(), false,
					forceClassicInstallMode);
		} catch (ProvisionException e) {
			// The ProvisionException is kept as the cause of the error status.
			return new Status(4, getPluginId(),
					"there is no provisioning session started.", e);
		}
	}

	protected HashSet<ProductSelection> getUnSelectedProducts(String[] params,
			ProvisioningSession session) {
		HashSet<ProductSelection> products = new HashSet<ProductSelection>();

		for (int i = 0; i < params.length; i++) {
			String strProduct = params[i];
			// Strip everything from the first '/' on
			int index = strProduct.indexOf(47);
			// The test is greater than zero, so a name that starts with "/" is left whole.
			if (index > 0) {
				strProduct = strProduct.substring(0, index);
			}
			ProductSelection productsToUnSelect = session.findLocalProduct(
					null, strProduct);
			if (productsToUnSelect != null) {
				products.add(productsToUnSelect);
			}
		}

		return products;
	}

	@Override
	public IStatus execute(Parameters params) {
		HashMap<String, String> paramsMap = params.getParamsMap();
		String productsList = paramsMap.get(Messages.Param_PRODUCT_LIST);
		if (productsList == null) {
			return new Status(4, getPluginId(),
					"there are no products selected for uninstall.");

		}
		// Any non-null list goes ahead, including an empty one.
		return doUnInstall(productsList);
	}

}
