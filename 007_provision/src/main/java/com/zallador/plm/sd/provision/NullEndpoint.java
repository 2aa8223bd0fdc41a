package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.security.SecurityToken;

import java.net.URI;

/**
 * An endpoint that points nowhere: it is not local and requires no
 * authentication.
 * 
 */
public class NullEndpoint extends ProvisioningEndpointBase
{

    @Override
    public URI toURI()
    {
        // "null" is parsed as a relative URI with no scheme.
        return URI.create( "null" );
    }

    @Override
    public boolean isLocal()
    {
        return false;
    }

    @Override
    public boolean requiresAuthentication()
    {
        return false;
    }

    @Override
    public SecurityToken login( String tenant, char[] creds )
    {
        // No authentication is needed, so no token is returned.
        return null;
    }

}
