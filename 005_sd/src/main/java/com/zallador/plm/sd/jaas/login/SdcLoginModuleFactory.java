/*
 * OSGi Declarative Services component that serves SdcLoginModule under the module property naming
 * that class. activate keeps the BundleContext, and each createLoginModule call builds a new
 * module with it.
 */
package com.zallador.plm.sd.jaas.login;

import com.zallador.platform.jaas.LoginModuleFactory;

import javax.security.auth.spi.LoginModule;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component(property = "module=com.zallador.plm.sd.jaas.login.SdcLoginModule")
public class SdcLoginModuleFactory implements LoginModuleFactory{

    private BundleContext bc;
    
    @Activate
    public void activate(BundleContext bc)
    {
        this.bc = bc;
    }
    
    @Override
    public LoginModule createLoginModule() {
        return new SdcLoginModule(bc);
    }

}
