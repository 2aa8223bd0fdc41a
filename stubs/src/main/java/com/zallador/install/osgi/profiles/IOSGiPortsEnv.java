package com.zallador.install.osgi.profiles;

/**
 * Stand-in for the installer's IOSGiPortsEnv: the ports of a profile. A port set with
 * {@link #setPort} (e.g. taken from the environment) counts as changed; one added with
 * {@link #addPort} does not.
 */
public interface IOSGiPortsEnv {

	enum Ports {
		CONSOLE
	}

	void addPort(Ports port, int value);

	/** @return the port's value, 0 when it has none */
	int getPort(Ports port);

	void setPort(Ports port, int value);

	boolean isChanged(Ports port);
}
