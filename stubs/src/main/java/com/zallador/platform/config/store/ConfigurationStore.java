package com.zallador.platform.config.store;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * Stand-in for the platform's ConfigurationStore: the OSGi service that keeps the platform's
 * configurations, each under a URI.
 */
public interface ConfigurationStore {

	/**
	 * Stores a new configuration; with the property "service.factoryPid" it is a new configuration
	 * of that factory.
	 *
	 * @return the URI of the new configuration
	 */
	URI create(Map<String, Object> properties) throws IOException;

	/** @return the URIs of all configurations, each with its factory PID (or its PID) */
	Map<URI, String> list() throws IOException;

	/** @return the properties of the configuration, null when there is none under the URI */
	Map<String, Object> read(URI uri) throws IOException;
}
