package com.zallador.platform.config.store;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Stand-in for the platform's configuration store in the OSGi runtime: keeps the configurations in
 * the runtime's ConfigurationAdmin, each under the URI "config:&lt;pid&gt;".
 */
@Component(service = ConfigurationStore.class)
public class ConfigAdminConfigurationStore implements ConfigurationStore {

	private static final String SCHEME = "config";

	@Reference
	private ConfigurationAdmin configurationAdmin;

	@Override
	public URI create(Map<String, Object> properties) throws IOException {
		Dictionary<String, Object> dictionary = new Hashtable<>(properties);
		String factoryPid = (String) dictionary.remove(ConfigurationAdmin.SERVICE_FACTORYPID);
		Configuration configuration;
		if (factoryPid != null) {
			configuration = configurationAdmin.createFactoryConfiguration(factoryPid, "?");
		} else {
			configuration = configurationAdmin.getConfiguration((String) properties.get(Constants.SERVICE_PID), "?");
		}
		configuration.update(dictionary);
		return toUri(configuration.getPid());
	}

	@Override
	public Map<URI, String> list() throws IOException {
		Map<URI, String> uris = new HashMap<>();
		for (Configuration configuration : configurations(null)) {
			String factoryPid = configuration.getFactoryPid();
			uris.put(toUri(configuration.getPid()), factoryPid != null ? factoryPid : configuration.getPid());
		}
		return uris;
	}

	@Override
	public Map<String, Object> read(URI uri) throws IOException {
		Configuration[] found = configurations("(" + Constants.SERVICE_PID + "=" + uri.getSchemeSpecificPart() + ")");
		if (found.length == 0) {
			return null;
		}
		Map<String, Object> properties = new HashMap<>();
		Dictionary<String, Object> dictionary = found[0].getProperties();
		for (String key : Collections.list(dictionary.keys())) {
			properties.put(key, dictionary.get(key));
		}
		return properties;
	}

	private Configuration[] configurations(String filter) throws IOException {
		try {
			Configuration[] configurations = configurationAdmin.listConfigurations(filter);
			return configurations != null ? configurations : new Configuration[0];
		} catch (InvalidSyntaxException e) {
			throw new IOException(e);
		}
	}

	private static URI toUri(String pid) {
		return URI.create(SCHEME + ":" + pid);
	}
}
