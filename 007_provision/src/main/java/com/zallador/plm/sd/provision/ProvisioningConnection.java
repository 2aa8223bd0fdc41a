/*
 * Exposes a source and target endpoint and a security token, with a close that may throw
 * ProvisioningException.
 */
package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.security.SecurityToken;
import com.wm.distman.install.ProvisioningException;

public interface ProvisioningConnection {

	public ProvisioningEndpoint getSource();
	
	public ProvisioningEndpoint getTarget();
	
	public SecurityToken getAccess();
	
	public void close() throws ProvisioningException;
}
