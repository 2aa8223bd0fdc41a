/*
 * Static builders for repository descriptors. Each shorter overload passes null for the platform
 * or false for the missing flags and calls the next longer one. The six-argument method normalizes
 * the location, sets every field and records the platform as the supportedPlatforms property.
 */
package com.zallador.plm.sd.repository.factories;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.ProductRepositoryDescriptor;
import com.zallador.plm.sd.repository.internal.ProductRepositoryDescriptorImpl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class ProductRepositoryFactory {

	public static ProductRepositoryDescriptor newProductRepositoryDescriptor(URI uriLocation, String strName)
			throws IOException, URISyntaxException {
		// Two-argument form: null platform, not remote, not a sag repository, not production.
		return newProductRepositoryDescriptor(uriLocation, strName, null);
	}

	public static ProductRepositoryDescriptor newProductRepositoryDescriptor(URI uriLocation, String strName,
			String strPlatform) throws IOException, URISyntaxException {
		return newProductRepositoryDescriptor(uriLocation, strName, strPlatform, false, false);
	}

	public static ProductRepositoryDescriptor newProductRepositoryDescriptor(URI uriLocation, String strName,
			String strPlatform, boolean isRemote) throws IOException, URISyntaxException {
		return newProductRepositoryDescriptor(uriLocation, strName, strPlatform, isRemote, false);
	}

	public static ProductRepositoryDescriptor newProductRepositoryDescriptor(URI uriLocation, String strName,
			String strPlatform, boolean isRemote, boolean isSagRepo) throws IOException, URISyntaxException {
		return newProductRepositoryDescriptor(uriLocation, strName, strPlatform, isRemote, isSagRepo, false);
	}

	public static ProductRepositoryDescriptor newProductRepositoryDescriptor(URI uriLocation, String strName,
			String strPlatform, boolean isRemote, boolean isSagRepo, boolean isProduction)
			throws IOException, URISyntaxException {

		ProductRepositoryDescriptorImpl desc = new ProductRepositoryDescriptorImpl();
		// The location is normalized from its string form rather than stored as given.
		desc.setLocation(Utils.normalizeAsUri(uriLocation.toString()));
		desc.setName(strName);
		desc.setPlatform(strPlatform);
		desc.setRemote(isRemote);
		desc.setSagRepository(isSagRepo);
		desc.setProduction(isProduction);

		Map<String, String> props = new HashMap<>();
		// Without a platform the property is still added with a null value, which HashMap allows;
		// the two-argument overload yields {supportedPlatforms=null}.
		props.put("supportedPlatforms", strPlatform);
		desc.setProperties(props);

		return desc;
	}
}
