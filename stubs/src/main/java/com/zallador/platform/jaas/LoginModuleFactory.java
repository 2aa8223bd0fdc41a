package com.zallador.platform.jaas;

import javax.security.auth.spi.LoginModule;

/**
 * Stand-in for the platform's LoginModuleFactory: an OSGi service, registered with the property
 * "module" naming the login module class, that creates the login modules of a JAAS realm.
 */
public interface LoginModuleFactory {

	LoginModule createLoginModule();
}
