/*
 * Satisfies the p2 ITouchpointData contract with no content; the keyed lookup and the full
 * instruction map both return null.
 */
package com.zallador.plm.sd.repository.internal.data;

import java.util.Map;

import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;

public class TouchpointData implements ITouchpointData {

	public ITouchpointInstruction getInstruction(String key) {
		return null;
	}

	@Override
	public Map<String, ITouchpointInstruction> getInstructions() {
		return null;
	}

}
