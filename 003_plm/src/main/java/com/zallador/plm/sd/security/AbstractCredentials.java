/*
 * Keeps a user name and a password for subclasses; the password char array is stored and handed
 * back as the same reference.
 */
package com.zallador.plm.sd.security;

/**
 * A user name and its password.
 */
public abstract class AbstractCredentials {

	protected String user;

	protected char[] pass;

	protected AbstractCredentials() {
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public char[] getPass() {
		return pass;
	}

	public void setPass(char[] pass) {
		this.pass = pass;
	}
}
