/*
 * Holds a single private constant naming a resource bundle base path in this package.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.resources;

public class Messages {
	private static final String BUNDLE = "com.zallador.plm.sum.client.launcher.installer.cli.resources.messages";
}
