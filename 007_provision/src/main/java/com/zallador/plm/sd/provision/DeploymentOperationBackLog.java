/*
 * Receives deployment backlog records of three kinds, events, operations and comments, and exposes
 * the format that renders them.
 */
package com.zallador.plm.sd.provision;

import java.io.Closeable;
import java.io.IOException;

public interface DeploymentOperationBackLog extends Closeable {

	void event( String text ) throws IOException;
	void operation( String id, String[] prop_names, Object[] prop_vals ) throws IOException;
	void comment(String text) throws IOException;
	
	DeploymentOperationBacklogFormat getFormat();
}
