package com.wm.distman.install;

/**
 * Stand-in for the installer framework's ISAGEnvironmentManager: the installations known on this
 * machine.
 */
public interface ISAGEnvironmentManager {

	/** @return the installation in the directory */
	ISAGEnvironment getEnvironment(String installDir);
}
