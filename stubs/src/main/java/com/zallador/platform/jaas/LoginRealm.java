package com.zallador.platform.jaas;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Stand-in for the platform's LoginRealm: an OSGi service, registered with the property "realm"
 * naming the JAAS realm, that creates login contexts over the realm's login modules.
 */
public interface LoginRealm {

	/**
	 * @param subject the subject to authenticate, null for a new one
	 */
	LoginContext createLoginContext(Subject subject, CallbackHandler handler) throws LoginException;
}
