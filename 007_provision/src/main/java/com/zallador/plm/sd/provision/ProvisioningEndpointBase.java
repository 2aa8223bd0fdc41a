/*
 * Leaves all four endpoint methods abstract and adds property storage from ProvisioningObjectBase,
 * so subclasses supply the URI, locality, authentication and login behaviour.
 */
package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.security.SecurityToken;

import java.net.URI;

public abstract class ProvisioningEndpointBase extends ProvisioningObjectBase implements ProvisioningEndpoint {

	@Override
	abstract public URI toURI();
	
	@Override
	abstract public boolean isLocal();

	@Override
	abstract public boolean requiresAuthentication();

	@Override
	abstract public SecurityToken login(String username, char[] password);
}
