/*
 * Wraps a local file as a provisioning endpoint that needs no login and stores no properties.
 */
package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.security.SecurityToken;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.net.URI;

/**
 * An endpoint representing a {@link File}.
 */
public class FileEndpoint extends ProvisioningEndpointBase {
	/**
	 * Never null, because the constructor rejects null.
	 */
	File location;

	public FileEndpoint(File location) {
		if( location == null )
			throw new IllegalArgumentException("location cannot be null");
		this.location = location;
	}

	
	public File getFile() { return location; }
	
	@Override
	public URI toURI() { return location.toURI(); }
	
	@Override
	public boolean isLocal() { return true; }
	
	@Override
	public boolean requiresAuthentication() { return false; }
	
	@Override
	public SecurityToken login(String user, char[] pass) {
		return null;
	}

	/**
	 * Returns null even when failIfMissing is true; setProperty discards values, so hasProperty is
	 * always false.
	 */
	@Override
	public <T> T getProperty(String name, Class<T> klass, boolean failIfMissing)
			throws ProvisioningException {
		return null;
	}

	@Override
	public void setProperty(String name, Object val) {
	}

	@Override
	public boolean hasProperty(String name) {
		return false;
	}

	@Override
	public void removeProperty(String name) throws ProvisioningException {
	}
}
