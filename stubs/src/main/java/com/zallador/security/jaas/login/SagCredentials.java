package com.zallador.security.jaas.login;

/**
 * Stand-in for the security framework's SagCredentials: the user name, password and domain that a
 * callback handler hands to a login module.
 */
public class SagCredentials {

	private String userName;
	private char[] password;
	private String domainName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
}
