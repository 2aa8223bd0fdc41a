package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * A language pack read for installation on a given platform; see {@link ProductInstallImpl}.
 */
public class ProductInstallLPImpl extends ProductLPImpl {

	public ProductInstallLPImpl(IInstallableUnit unit, String name, String description, String group,
			ProductRepository srcRepo, String platform) throws RepositoryException {
		super(unit, name, description, group, srcRepo);
		// The true flag takes p2 build module contents from their folders, as in
		// ProductInstallImpl.
		findBMContent(platform, true);
	}
}
