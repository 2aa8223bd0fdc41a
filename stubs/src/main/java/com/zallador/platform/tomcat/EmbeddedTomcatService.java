package com.zallador.platform.tomcat;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.Service;
import org.apache.catalina.startup.Tomcat;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * Stand-in for the platform's web server: starts an embedded Tomcat 9 and registers its Catalina
 * Service as the OSGi service org.apache.catalina.Service, where the web repository service finds it.
 * The HTTP connector listens on the port of the setting "org.osgi.service.http.port" (8080 when unset);
 * Tomcat's base directory is the setting "catalina.base" (Tomcat's own default when unset).
 */
@Component(immediate = true)
public class EmbeddedTomcatService {

	/** the setting that holds the HTTP port */
	public static final String PORT = "org.osgi.service.http.port";

	private Tomcat tomcat;
	private ServiceRegistration<Service> registration;

	@Activate
	void activate(BundleContext context) throws LifecycleException {
		tomcat = new Tomcat();
		String base = context.getProperty("catalina.base");
		if (base != null) {
			tomcat.setBaseDir(base);
		}
		String port = context.getProperty(PORT);
		tomcat.setPort(port == null ? 8080 : Integer.parseInt(port.trim()));
		// web contexts load the classes they name (e.g. filters) through this bundle
		tomcat.getServer().setParentClassLoader(getClass().getClassLoader());
		tomcat.getConnector();
		tomcat.getHost();
		tomcat.start();
		registration = context.registerService(Service.class, tomcat.getService(), null);
	}

	@Deactivate
	void deactivate() throws LifecycleException {
		registration.unregister();
		tomcat.stop();
		tomcat.destroy();
	}
}
