package com.wm.distman.install;

/**
 * Stand-in for the installer framework's RepositoryType: the kind of a repository location.
 */
public enum RepositoryType {
	Local, Sandbox, CommandCentral, Unknown
}
