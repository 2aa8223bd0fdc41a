/*
 * Extends AbstractCredentials with a domain URI, an authentication type and a metadata map. The
 * four-argument constructor normalizes its input: an explicit TRUSTED type, or a missing user with
 * no password, replaces both values with a fixed trusted value. The user and password setters
 * switch the type back to BASIC.
 */
package com.zallador.plm.sd.security;

import com.zallador.plm.sd.common.StringUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class UserCredentials extends AbstractCredentials {

	public enum AuthType {
		BASIC,
		TRUSTED;
	}
	
	private static final String TRUSTED = "trusted";

	private AuthType authType;
	
	URI domain;
	
	Map<String, Object> metadata = new HashMap<>();
	
	public UserCredentials() {
		super();
	}
	
	public UserCredentials(String user, char[] pass, URI domain) {
		this(user, pass, domain, AuthType.BASIC);
	}

	public UserCredentials(String user, char[] pass, URI domain, AuthType authType) {
		super();
		this.user = user;
		if (pass != null) {
			// Stores a copy, so later changes to the caller's array do not alter the stored
			// password.
			this.pass = pass.clone();
		}
		this.domain = domain;
		this.authType = authType;
		// Example: user "" with pass null, even when BASIC is requested, ends as user "trusted",
		// pass "trusted" and type TRUSTED; user "" with a non-empty pass stays BASIC.
		if (AuthType.TRUSTED.equals(authType) || (StringUtils.isNullOrEmpty(user) && (pass == null || pass.length == 0))) {
			this.user = TRUSTED;
			this.pass = TRUSTED.toCharArray();
			this.authType = AuthType.TRUSTED;
		}
	}
	
	
	public void addMetadata(String key, Object value) {
		metadata.put(key, value);
	}
	
	public Object getMetadata(String key) {
		if (key == null) {
			throw new IllegalArgumentException("Parameter must not be be null");
		}
		return metadata.get(key);
	}
	
	public Map<String, Object> getMetadata() {
		return metadata;
	}
	

	public URI getDomain() {
		return domain;
	}
	
	public void setDomain(URI domain) {
		this.domain = domain;
	}
	
	public AuthType getType() {
		return authType;
	}
	
	public void setType(AuthType type) {
		this.authType = type;
	}
	
	/**
	 * Any explicit user value resets the type to BASIC, even after a TRUSTED construction.
	 */
	@Override
	public void setUser(String user) {
		super.setUser(user);
		this.authType = AuthType.BASIC;
	}
	
	@Override
	public void setPass(char[] pass) {
		super.setPass(pass);
		this.authType = AuthType.BASIC;
	}
}
