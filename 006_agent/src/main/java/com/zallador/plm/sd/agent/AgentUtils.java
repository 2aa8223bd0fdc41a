/*
 * Builds IStatus results tagged with the agent's plugin id: error statuses with a message and an
 * optional cause, and an OK status with no message. The class cannot be instantiated.
 */
package com.zallador.plm.sd.agent;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AgentUtils {
	public static final String PLUGIN_ID = "com.zallador.plm.sd.platform.agent";
	public static final String AGENT_SUBPATH = "install/agent";
	
	
	private AgentUtils(){
		super();
	}
	
	public static IStatus error(String message){
		return new Status(IStatus.ERROR, PLUGIN_ID, message);
	}
	
	public static IStatus error(String message, Throwable t){
		return new Status(IStatus.ERROR, PLUGIN_ID, message, t);
	}
	
	public static IStatus ok() {
		return new Status(IStatus.OK, PLUGIN_ID, null);
	}
}
