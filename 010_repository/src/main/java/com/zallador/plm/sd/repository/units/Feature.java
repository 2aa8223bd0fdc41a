/*
 * Describes a feature by its id and version strings, the p2 installable unit behind it, and the
 * products it targets.
 */
package com.zallador.plm.sd.repository.units;

import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public interface Feature {
	public String getId();

	public String getVersion();

	public IInstallableUnit getUnit();

	public Set<String> getTargetProducts();
}
