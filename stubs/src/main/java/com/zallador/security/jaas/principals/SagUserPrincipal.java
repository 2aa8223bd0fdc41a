package com.zallador.security.jaas.principals;

import java.io.Serializable;
import java.security.Principal;

/**
 * Stand-in for the security framework's SagUserPrincipal: the user a login module puts on the subject.
 */
public class SagUserPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private boolean authenticated;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
}
