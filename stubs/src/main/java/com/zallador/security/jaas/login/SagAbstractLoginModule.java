package com.zallador.security.jaas.login;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Stand-in for the security framework's SagAbstractLoginModule: the base of login modules that
 * authenticate the credentials a {@link SagCredentialCallback} returns. A subclass reads its options in
 * initConfiguration and checks the credentials in authenticate.
 */
public abstract class SagAbstractLoginModule implements LoginModule {

	protected Subject subject;
	protected CallbackHandler callbackHandler;
	protected Map<String, ?> sharedState;
	protected Map<String, ?> options;
	private boolean succeeded;

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;
		initConfiguration();
	}

	/** Reads the module's options. */
	protected abstract void initConfiguration();

	/** @return true when the credentials are accepted */
	protected abstract boolean authenticate(SagCredentials credentials) throws LoginException;

	@Override
	public boolean login() throws LoginException {
		if (callbackHandler == null) {
			throw new LoginException("No callback handler to ask for credentials");
		}
		SagCredentialCallback callback = new SagCredentialCallback();
		try {
			callbackHandler.handle(new Callback[] { callback });
		} catch (IOException | UnsupportedCallbackException e) {
			throw (LoginException) new LoginException("Cannot get credentials: " + e).initCause(e);
		}
		if (callback.getSagCredential() == null) {
			throw new LoginException("No credentials given");
		}
		succeeded = authenticate(callback.getSagCredential());
		return succeeded;
	}

	@Override
	public boolean commit() throws LoginException {
		return succeeded;
	}
}
