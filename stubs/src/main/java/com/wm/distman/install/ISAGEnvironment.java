package com.wm.distman.install;

/**
 * Stand-in for the installer framework's ISAGEnvironment: one installation known on this machine.
 */
public interface ISAGEnvironment {

	/** @return the installation's number, which tells installations on one machine apart */
	int getID();
}
