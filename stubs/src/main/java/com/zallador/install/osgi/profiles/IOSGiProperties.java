package com.zallador.install.osgi.profiles;

import java.util.Properties;

/**
 * Stand-in for the installer's IOSGiProperties: the configuration of an OSGi profile (product,
 * service and console settings).
 */
public interface IOSGiProperties {

	void setProductName(String name);

	void setProductDisplayName(String name);

	void setInstallService(boolean install);

	/** Sets the service name used while no other one is configured. */
	void setDefaultServiceName(String name);

	void setDefaultServiceDisplayName(String name);

	void setServiceDescription(String description);

	/** Derives the service ID from the service name and the version. */
	void calculateServiceID(String prettyVersion, String version);

	String getServiceName();

	String getServiceDisplayName();

	void setConsolePort(String port);

	/** @return Tomcat HTTP connector settings for the ports */
	Properties getDefaultTomcatHTTPProperties(String httpPort, String httpsPort);

	/** @return Tomcat HTTPS connector settings for the port */
	Properties getDefaultTomcatHTTPSProperties(String httpsPort);
}
