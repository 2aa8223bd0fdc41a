package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * A product read for installation on a given platform: besides the data of {@link ProductImpl} it
 * holds the contents of its build modules for that platform (see {@link #getP2ContentsModules()}).
 */
public class ProductInstallImpl extends ProductImpl {

	public ProductInstallImpl(IInstallableUnit unit, String displayName, String displayDescription,
			String displayGroup, ProductRepository srcRepo, String platform) throws RepositoryException {
		// Build module contents are read only after the super constructor has filled the product.
		// Either step can throw RepositoryException.
		super(unit, displayName, displayDescription, displayGroup, srcRepo);
		// p2 build modules are not zipped in the bms folder; their contents come from their folders
		findBMContent(platform, true);
	}
}
