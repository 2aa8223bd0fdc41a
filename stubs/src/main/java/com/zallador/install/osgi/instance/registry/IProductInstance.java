package com.zallador.install.osgi.instance.registry;

/**
 * Stand-in for the installer's IProductInstance: one registered instance of a product and the
 * OSGi profile it runs in.
 */
public interface IProductInstance {

	String getProfileName();
}
