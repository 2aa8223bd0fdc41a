package com.zallador.platform.tomcat;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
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
 * When the settings "org.osgi.service.http.port.secure" and "com.zallador.platform.tomcat.keystore" (a PKCS12
 * or JKS key store, password in "com.zallador.platform.tomcat.keystorePassword") are given, an HTTPS connector
 * listens too.
 */
@Component(immediate = true)
public class EmbeddedTomcatService {

	/** the setting that holds the HTTP port */
	public static final String PORT = "org.osgi.service.http.port";
	/** the setting that holds the HTTPS port */
	public static final String SECURE_PORT = "org.osgi.service.http.port.secure";
	/** the setting that names the key store of the HTTPS connector */
	public static final String KEYSTORE = "com.zallador.platform.tomcat.keystore";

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
		String securePort = context.getProperty(SECURE_PORT);
		String keystore = context.getProperty(KEYSTORE);
		if (securePort != null && keystore != null) {
			tomcat.getService().addConnector(secureConnector(Integer.parseInt(securePort.trim()), keystore,
					context.getProperty(KEYSTORE + "Password")));
		}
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

	private static Connector secureConnector(int port, String keystore, String password) {
		Connector connector = new Connector();
		connector.setPort(port);
		connector.setScheme("https");
		connector.setSecure(true);
		connector.setProperty("SSLEnabled", "true");
		SSLHostConfig sslHostConfig = new SSLHostConfig();
		SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
		certificate.setCertificateKeystoreFile(keystore);
		certificate.setCertificateKeystorePassword(password);
		sslHostConfig.addCertificate(certificate);
		connector.addSslHostConfig(sslHostConfig);
		return connector;
	}
}
