/*
 * Describes a feature by name and version; the version may be null.
 */
package com.zallador.plm.sd.agent.unit;

public interface Feature {

	public String getName();

	public String getVersion();
}
