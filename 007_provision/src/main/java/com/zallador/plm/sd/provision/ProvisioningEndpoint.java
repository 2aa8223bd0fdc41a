package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.security.SecurityToken;

import java.net.URI;

/**
 * represents an access point, such as file system, IS server etc.
 *
 */
public interface ProvisioningEndpoint extends Configurable {

	/**
	 * Address of the endpoint; isLocal and requiresAuthentication tell whether login is needed
	 * before use.
	 */
	public URI toURI();
	
	public boolean isLocal();
	
	public boolean requiresAuthentication();
	
	public SecurityToken login(String username, char[] password);
}
