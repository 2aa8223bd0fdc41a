package com.zallador.plm.sd.repository;

import java.net.URI;
import java.util.Map;

/**
 * Describes a product repository before it is loaded: its name, location, platform and
 * properties.
 */
public interface ProductRepositoryDescriptor {

	String getName();

	URI getLocation();

	/**
	 * @return the platform the repository is used for, or null for the current platform
	 */
	String getPlatform();

	/**
	 * May be null. The descriptor implementation keeps null until setProperties is called.
	 */
	Map<String, String> getProperties();

	/**
	 * @return true when the descriptor points at the installation directory itself
	 */
	boolean isSagRepository();
}
