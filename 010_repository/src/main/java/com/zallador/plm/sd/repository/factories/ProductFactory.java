/*
 * Builds Product objects from installable units, choosing one of four implementations from two
 * facts: whether the unit's flags property marks a language pack, and whether a platform was
 * given. A missing name is replaced by one derived from the unit id.
 */
package com.zallador.plm.sd.repository.factories;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.internal.ProductImpl;
import com.zallador.plm.sd.repository.internal.ProductInstallImpl;
import com.zallador.plm.sd.repository.internal.ProductInstallLPImpl;
import com.zallador.plm.sd.repository.internal.ProductLPImpl;
import com.zallador.plm.sd.repository.units.Product;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class ProductFactory {

	private static final String NAME_FORMATTER = "%s - %s";

	private ProductFactory() {
	}

	public static Product newProduct(IInstallableUnit iu, String strName,
			String strDescription, String strGroup,ProductRepository srcRepo,String platfrom) throws RepositoryException {
		Product product = null;

		boolean booIsLP = StringUtils.isLanguagePack(iu.getProperty("flags"));

		if (strName == null)
			strName = getNewName(iu);

		// Example: a language pack with platform "x" gives ProductInstallLPImpl, and a non-pack
		// with a null platform gives ProductImpl; only the two platform-bound variants receive the
		// platform.
		if (booIsLP && platfrom != null) {
			product = new ProductInstallLPImpl(iu, strName, strDescription,strGroup,
					srcRepo,platfrom);
		} 
		else if (!booIsLP && platfrom != null) {
			product = new ProductInstallImpl(iu, strName, strDescription,strGroup,
					srcRepo,platfrom);
		} 
		else if (booIsLP) {
			product = new ProductLPImpl(iu, strName, strDescription,strGroup,
					srcRepo);
		} 
		else {
			product = new ProductImpl(iu, strName, strDescription,strGroup,
					srcRepo);
		}

		return product;
	}


	private static String getNewName(IInstallableUnit iu) {
		String strNewName = null;

		if (iu.getId() != null) {
			// Example: if removePropIUSuffix turns the id into abc, the name becomes "abc -
			// {MissingResource}"; a null id yields just the placeholder.
			String strOriginalName = StringUtils.removePropIUSuffix(iu.getId());

			strNewName = String.format(NAME_FORMATTER, strOriginalName, "{MissingResource}");

		} 
		else {
			strNewName = "{MissingResource}";
		}

		return strNewName;
	}

}
