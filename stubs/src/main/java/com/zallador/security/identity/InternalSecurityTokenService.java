package com.zallador.security.identity;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;

import java.util.Map;

/**
 * Stand-in for the platform's InternalSecurityTokenService: the OSGi service that issues trusted
 * assertions for the platform's own users.
 */
public interface InternalSecurityTokenService {

	/**
	 * @param roles role name -> its permissions
	 * @return the assertion (an XML document) that names the user, its groups and roles
	 */
	String issueAssertion(String username, String[] groups, Map<String, String> roles) throws SagGeneralSecurityException;
}
