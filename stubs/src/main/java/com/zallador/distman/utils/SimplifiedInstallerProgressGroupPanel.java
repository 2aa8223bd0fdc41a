package com.zallador.distman.utils;

/**
 * Stand-in for the installer framework's SimplifiedInstallerProgressGroupPanel: a group of
 * install (or uninstall) steps. The installer calls beginPanel, which returns the number of work
 * units, then executePanel once per unit with the number of units left, counting down to 1.
 */
public abstract class SimplifiedInstallerProgressGroupPanel extends SimplifiedInstallerPanel {

	/** @return the number of work units, 0 for none */
	public abstract int beginPanel(boolean install);

	public abstract void executePanel(boolean install, int workUnitsLeft);

	/** Shows or hides the busy cursor; the console has none. */
	public void setBusyCursor(boolean busy) {
	}
}
