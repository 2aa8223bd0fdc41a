/*
 * Holds repository-level settings: supported platforms, a release string, unsupported product ids
 * and temporary files. Setters ignore null or empty input, so earlier values or defaults stay, and
 * collection getters return copies. init loads the unsupported-products list from a class-path
 * resource.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ProductRepositoryProperties
{
	private static final String UNSUPPORTED_PRODUCTS = "unsupportedProducts";

	private static Logger logger = LoggerFactory.getLogger(ProductRepositoryProperties.class);

	private Set<String> supportedPlatforms = new HashSet<>();
	/**
	 * Starts empty and is only replaced by a non-empty value, so getRelease never returns null.
	 */
	private String release = "";
	private Set<String> unsupportedProducts = new HashSet<>();
	private List<File> tempFiles = new ArrayList<>();

	/**
	 * Initializes the {@code ProductRepositoryProperties} instance
	 * 
	 * Reads {@value #UNSUPPORTED_PRODUCTS} file from resources.
	 */
	void init()
	{
		// If the parsed set is null or empty, the default empty set stays.
		setUnsupportedProducts(StringUtils.convertCSVtoSet(readUnsupportedProductsResource()));
	}

	Set<String> getSupportedPlatforms()
	{
		return new HashSet<>(supportedPlatforms);
	}

	void setSupportedPlatforms(Set<String> supportedPlatforms)
	{
		// A null or empty set is ignored rather than clearing the platforms already held.
		if (CollectionUtils.isNotNullAndEmpty(supportedPlatforms))
		{
			this.supportedPlatforms = new HashSet<>(supportedPlatforms);
		}
	}

	String getRelease()
	{
		return release;
	}
	
	public void setRelease(String release)
	{
		if (StringUtils.isNotNullAndEmpty(release))
		{
			this.release = release;
		}
	}

	Set<String> getUnsupportedProducts()
	{
		return new HashSet<>(unsupportedProducts);
	}

	List<File> getTempFiles()
	{
		return new ArrayList<>(tempFiles);
	}

	void addTempFile(File f)
	{
		// Null files are ignored, so getTempFiles holds no null entries.
		if (f != null)
		{
			tempFiles.add(f);
		}
	}

	private void setUnsupportedProducts(Set<String> unsupportedProducts)
	{
		if (CollectionUtils.isNotNullAndEmpty(unsupportedProducts))
		{
			this.unsupportedProducts = new HashSet<>(unsupportedProducts);
		}
	}

	private String readUnsupportedProductsResource()
	{
		String unsupportedProductsAsString = null;
		// When the resource is missing, a warning is logged and the defaults are kept.
		if (this.getClass().getClassLoader().getResource(UNSUPPORTED_PRODUCTS) == null)
		{
			logger.warn("List with unsupported products doesn't present!");
			return null;
		}
		try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(UNSUPPORTED_PRODUCTS);
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader buffer = new BufferedReader(isr);)
		{
			// All lines are joined with newlines into one string, which init then splits as CSV.
			unsupportedProductsAsString = buffer.lines().collect(Collectors.joining("\n"));

			logger.debug("Unsupported products list:\n" + unsupportedProductsAsString);
		} catch (IOException e)
		{
			// A read failure is logged, and null is returned when nothing was read.
			logger.warn("List with unsupported products doesn't present!\n" + e.getMessage());
		}

		return unsupportedProductsAsString;
	}
}
