/*
 * Opens a provisioning connection whose endpoints are file locations on the local machine and
 * hands them to the base class with an optional security token. The File constructor and the
 * two-argument URI constructor delegate with a null token, and close releases nothing.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.provision.FileEndpoint;
import com.zallador.plm.sd.provision.ProvisioningEndpoint;
import com.zallador.plm.sd.security.SecurityToken;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.net.URI;

public class LocalProvisioningConnection extends ProvisioningConnectionBase {
    
    public LocalProvisioningConnection(ProvisioningEndpoint local, File target) {
        this(local, target.toURI(), null);
    }
    
    public LocalProvisioningConnection(ProvisioningEndpoint local, URI target) {
        this(local, target, null);
    }
    
    public LocalProvisioningConnection(ProvisioningEndpoint local, URI target, SecurityToken token) {
        // new File(URI) rejects a URI that is not an absolute file URI, so such a target fails
        // here with IllegalArgumentException.
        super(new FileEndpoint(new File(target)), new FileEndpoint(new File(target)), token);
    }

    public LocalProvisioningConnection(ProvisioningEndpoint local, File source, SecurityToken token) {
        super(local, new FileEndpoint(source), token);
    }

    @Override
    public void close() throws ProvisioningException {
    }
    
}
