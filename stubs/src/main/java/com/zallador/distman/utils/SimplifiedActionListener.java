package com.zallador.distman.utils;

/**
 * Stand-in for the installer framework's SimplifiedActionListener: told when the user changes a
 * field of an installer page.
 */
public interface SimplifiedActionListener {

	/**
	 * @param id the field that changed
	 * @param event what the user entered
	 * @param install install or uninstall
	 * @param done true when the page is being left
	 * @return whether the action was processed
	 */
	boolean actionPerformed(String id, Object event, boolean install, boolean done);
}
