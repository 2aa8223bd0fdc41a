/*
 * Implements the p2 ITouchpointType contract with a no-argument constructor; getId and getVersion
 * return null for every instance.
 */
package com.zallador.plm.sd.repository.internal.data;

import org.eclipse.equinox.p2.metadata.ITouchpointType;
import org.eclipse.equinox.p2.metadata.Version;

public class TouchpointType implements ITouchpointType {

	public TouchpointType() {
		super();
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public Version getVersion() {
		return null;
	}

}
