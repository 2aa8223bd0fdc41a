package com.zallador.install.osgi.profiles;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in implementation of IOSGiPortsEnv.
 */
class OSGiPortsEnv implements IOSGiPortsEnv {

	private final Map<Ports, Integer> ports = new EnumMap<>(Ports.class);
	private final Set<Ports> changed = EnumSet.noneOf(Ports.class);

	public void addPort(Ports port, int value) {
		ports.put(port, value);
	}

	public int getPort(Ports port) {
		return ports.getOrDefault(port, 0);
	}

	public void setPort(Ports port, int value) {
		ports.put(port, value);
		changed.add(port);
	}

	public boolean isChanged(Ports port) {
		return changed.contains(port);
	}
}
