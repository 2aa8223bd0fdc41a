package com.zallador.security.jaas.login;

import javax.security.auth.callback.Callback;

/**
 * Stand-in for the security framework's SagCredentialCallback: the callback through which a login
 * module asks its handler for the user's credentials.
 */
public class SagCredentialCallback implements Callback {

	private SagCredentials credentials;

	public SagCredentials getSagCredential() {
		return credentials;
	}

	public void setSagCredential(SagCredentials credentials) {
		this.credentials = credentials;
	}
}
