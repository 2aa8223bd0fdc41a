/*
 * Renders operations, comments and log lines as text records; the three constants name record
 * types that implementations can use as tags.
 */
package com.zallador.plm.sd.provision;

public interface DeploymentOperationBacklogFormat {

	public static final String RECORD_TYPE_LOG = "LOG";
	public static final String RECORD_TYPE_COMMENT = "COMMENT";
	public static final String RECORD_TYPE_OPERATION = "OP";
	
	String operation( String id, String[] prop_names, Object[] prop_vals );
	String comment( String text );
	String log( String text );
}
