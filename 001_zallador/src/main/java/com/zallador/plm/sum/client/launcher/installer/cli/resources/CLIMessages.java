/*
 * Loads one resource bundle when the class initializes and looks up messages in it; a missing key
 * prints its stack trace and returns the key itself as the message text.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CLIMessages {
	
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.zallador.plm.sum.client.launcher.installer.cli_messages");

	public static ResourceBundle getBundle() {
		return BUNDLE;
	}
	
	public static String getResource(String key) {
		String msg;
		try {
			msg = getBundle().getString(key);
		} catch (MissingResourceException mre) {
			msg = key; // returns the name of the key
			mre.printStackTrace();
		}
		return msg;
	}
	
	
}
