/*
 * Stores one named input value, with password and singleton flags fixed at construction and a
 * validated flag that every new value clears. Error messages are not stored, so getErrorMessage
 * always returns null.
 */
package com.zallador.plm.sum.client.launcher.installer.cli;

public class UserInput implements IUserInput {

	String name;
	String value;
	boolean validated;
	boolean password;
	boolean singleton;

	public UserInput(String name, boolean singleton) {
		super();
		this.name = name;
		this.singleton = singleton;
	}

	public UserInput(String name, boolean singleton, boolean password) {
		super();
		this.name = name;
		this.singleton = singleton;
		this.password = password;
	}

	public String getName() {
		return name;
		
	}

	/**
	 * Any new value, even one equal to the old, resets validated to false until setValidated is
	 * called again.
	 */
	public void setValue(String value) {
		this.value = value;
		validated = false;
	}

	public String getValue() {
		return value;
	}

	protected boolean isValidated() {
		return validated;
	}

	protected void setValidated(boolean validated) {
		this.validated = validated;
	}

	public boolean isPassword() {
		return password;
	}

	public boolean isSingleton() {
		return singleton;
	}
	
	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		return;
	}

	public String toString() {
		// The pass part prints the boolean flag itself and appears only for password inputs.
		return "name:" + name + " value: " + value + (isPassword() ? " pass: "+password : "");
	}

}
