package com.zallador.platform.jaas;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Stand-in part of the platform's JAAS realms: the login module class a realm's configuration names
 * to JAAS. It creates the real module through the {@link LoginModuleFactory} found in its options
 * and passes every call on to it.
 */
public class FactoryLoginModule implements LoginModule {

	/** Option that holds the {@link LoginModuleFactory}. */
	static final String FACTORY = FactoryLoginModule.class.getName() + ".factory";

	private LoginModule delegate;

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		Map<String, Object> moduleOptions = new HashMap<>(options);
		LoginModuleFactory factory = (LoginModuleFactory) moduleOptions.remove(FACTORY);
		delegate = factory.createLoginModule();
		delegate.initialize(subject, callbackHandler, sharedState, moduleOptions);
	}

	@Override
	public boolean login() throws LoginException {
		return delegate.login();
	}

	@Override
	public boolean commit() throws LoginException {
		return delegate.commit();
	}

	@Override
	public boolean abort() throws LoginException {
		return delegate.abort();
	}

	@Override
	public boolean logout() throws LoginException {
		return delegate.logout();
	}
}
