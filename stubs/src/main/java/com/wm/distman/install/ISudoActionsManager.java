package com.wm.distman.install;

/**
 * Stand-in for the installer framework's ISudoActionsManager: commands a product needs run as
 * root, collected by the installer for the administrator.
 */
public interface ISudoActionsManager {

	/** Adds a root command run after install (install true) or before uninstall (install false). */
	void addScript(String productId, boolean install, String[] command);

	/** Adds the commands that start and stop the product as a system daemon. */
	void addActionsPair(String productId, boolean install, String[] startCommand, String[] stopCommand);
}
