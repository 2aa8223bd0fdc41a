package com.zallador.platform.jaas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Stand-in for the platform's JAAS realms in the OSGi runtime: one {@link LoginRealm} service per
 * configuration of the factory PID "com.zallador.jaas.realm.pid", registered with the configuration's
 * properties (so with "realm"). The configuration names the realm's modules as "&lt;n&gt;.module",
 * "&lt;n&gt;.flag" (required, requisite, sufficient or optional) and "&lt;n&gt;.option.&lt;name&gt;", n = 1, 2, ...;
 * each module is created by the {@link LoginModuleFactory} service whose "module" property names it.
 */
@Component(service = LoginRealm.class, configurationPid = "com.zallador.jaas.realm.pid", configurationPolicy = ConfigurationPolicy.REQUIRE)
public class JaasLoginRealm implements LoginRealm {

	private final Map<String, LoginModuleFactory> factories = new ConcurrentHashMap<>();
	private String realm;
	private Map<String, Object> config;

	@Activate
	void activate(Map<String, Object> properties) {
		this.config = properties;
		this.realm = (String) properties.get("realm");
	}

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	void addLoginModuleFactory(LoginModuleFactory factory, Map<String, Object> properties) {
		factories.put((String) properties.get("module"), factory);
	}

	void removeLoginModuleFactory(LoginModuleFactory factory, Map<String, Object> properties) {
		factories.remove(properties.get("module"), factory);
	}

	@Override
	public LoginContext createLoginContext(Subject subject, CallbackHandler handler) throws LoginException {
		List<AppConfigurationEntry> entries = new ArrayList<>();
		for (int n = 1; config.containsKey(n + ".module"); n++) {
			String module = (String) config.get(n + ".module");
			LoginModuleFactory factory = factories.get(module);
			if (factory == null) {
				throw new LoginException("No login module factory for " + module + " in realm " + realm);
			}
			Map<String, Object> options = new HashMap<>();
			String prefix = n + ".option.";
			config.forEach((key, value) -> {
				if (key.startsWith(prefix)) {
					options.put(key.substring(prefix.length()), value);
				}
			});
			options.put(FactoryLoginModule.FACTORY, factory);
			entries.add(new AppConfigurationEntry(FactoryLoginModule.class.getName(), flag((String) config.get(n + ".flag")), options));
		}
		AppConfigurationEntry[] realmEntries = entries.toArray(new AppConfigurationEntry[0]);
		Configuration configuration = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return realm.equals(name) ? realmEntries : null;
			}
		};
		// JAAS loads the module class through the context class loader it finds here
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(FactoryLoginModule.class.getClassLoader());
		try {
			return new LoginContext(realm, subject != null ? subject : new Subject(), handler, configuration);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	private static LoginModuleControlFlag flag(String flag) throws LoginException {
		switch (flag == null ? "required" : flag.trim().toLowerCase()) {
		case "required":
			return LoginModuleControlFlag.REQUIRED;
		case "requisite":
			return LoginModuleControlFlag.REQUISITE;
		case "sufficient":
			return LoginModuleControlFlag.SUFFICIENT;
		case "optional":
			return LoginModuleControlFlag.OPTIONAL;
		default:
			throw new LoginException("Unknown login module flag " + flag);
		}
	}
}
