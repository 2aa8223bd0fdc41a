/*
 * Wraps a fixed, non-null URI as an endpoint that reports itself as remote, needs no
 * authentication, and returns a null token from login.
 */
package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.security.SecurityToken;

import java.net.URI;

public class URIEndpoint extends ProvisioningEndpointBase {
    URI location;

    public URIEndpoint(URI location) {
        if (location == null)
            throw new IllegalArgumentException("location cannot be null");
        this.location = location;
    }
    
    @Override
    public URI toURI() {
        return location;
    }
    
    /**
     * Returns false even for file-scheme URIs; ProvisioningUtil.isLocal decides by scheme instead.
     */
    @Override
    public boolean isLocal() {
        return false;
    }
    
    @Override
    public boolean requiresAuthentication() {
        return false;
    }
    
    @Override
    public SecurityToken login(String user, char[] pass) {
        return null;
    }
    
    @Override
    public String toString() {
        return "URIEndpoint: " + location.toString();
    }
}
