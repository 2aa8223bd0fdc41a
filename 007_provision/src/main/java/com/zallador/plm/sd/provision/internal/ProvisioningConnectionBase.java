/*
 * Holds a connection's source endpoint, optional target endpoint and access token, and leaves
 * close to subclasses.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.provision.ProvisioningConnection;
import com.zallador.plm.sd.provision.ProvisioningEndpoint;
import com.zallador.plm.sd.security.SecurityToken;
import com.wm.distman.install.ProvisioningException;

public abstract class ProvisioningConnectionBase implements ProvisioningConnection
{
	ProvisioningEndpoint target;
	ProvisioningEndpoint source;
	SecurityToken access;
	
	/**
	 * Leaves target null; a null source throws IllegalArgumentException here, while the
	 * three-argument form relies on Utils.notNull.
	 */
	public ProvisioningConnectionBase(ProvisioningEndpoint source, SecurityToken access)
	{
		if (source == null) {
            throw new IllegalArgumentException("source cannot be null");
        }				

		this.source = source;
		this.access = access;
	}
	
	/**
	 * target and access may be null.
	 */
	public ProvisioningConnectionBase(ProvisioningEndpoint source, ProvisioningEndpoint target, SecurityToken access) {
		Utils.notNull(source, "source");

		this.source = source;
		this.target = target;
		this.access = access;
	}
	

	@Override
	public ProvisioningEndpoint getSource() {
		return source;
	}

	/**
	 * The setters skip the constructors' null check, so source can become null here.
	 */
	public void setSource(ProvisioningEndpoint val) {
		source = val;
	}
	
	@Override
	public ProvisioningEndpoint getTarget() {
		return target;
	}

	public void setTarget(ProvisioningEndpoint val) {
		target = val;
	}
	
	@Override
	public SecurityToken getAccess() {
		return access;
	}
	
	@Override
	public abstract void close() throws ProvisioningException;
}
