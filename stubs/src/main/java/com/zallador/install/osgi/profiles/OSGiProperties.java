package com.zallador.install.osgi.profiles;

import java.util.Properties;

/**
 * Stand-in implementation of IOSGiProperties, kept as the profile's
 * configuration/profile.properties.
 */
class OSGiProperties implements IOSGiProperties {

	final Properties props;

	OSGiProperties(Properties props) {
		this.props = props;
	}

	public void setProductName(String name) {
		props.setProperty("productName", name);
	}

	public void setProductDisplayName(String name) {
		props.setProperty("productDisplayName", name);
	}

	public void setInstallService(boolean install) {
		props.setProperty("installService", Boolean.toString(install));
	}

	public void setDefaultServiceName(String name) {
		props.setProperty("defaultServiceName", name);
	}

	public void setDefaultServiceDisplayName(String name) {
		props.setProperty("defaultServiceDisplayName", name);
	}

	public void setServiceDescription(String description) {
		props.setProperty("serviceDescription", description);
	}

	public void calculateServiceID(String prettyVersion, String version) {
		props.setProperty("serviceVersion", prettyVersion);
		props.setProperty("serviceID", getServiceName() + version);
	}

	public String getServiceName() {
		return props.getProperty("serviceName", props.getProperty("defaultServiceName"));
	}

	public String getServiceDisplayName() {
		return props.getProperty("serviceDisplayName", props.getProperty("defaultServiceDisplayName"));
	}

	public void setConsolePort(String port) {
		props.setProperty("consolePort", port);
	}

	public Properties getDefaultTomcatHTTPProperties(String httpPort, String httpsPort) {
		Properties result = new Properties();
		result.setProperty("port", httpPort);
		result.setProperty("protocol", "HTTP/1.1");
		result.setProperty("redirectPort", httpsPort);
		return result;
	}

	public Properties getDefaultTomcatHTTPSProperties(String httpsPort) {
		Properties result = new Properties();
		result.setProperty("port", httpsPort);
		result.setProperty("protocol", "HTTP/1.1");
		result.setProperty("scheme", "https");
		result.setProperty("secure", "true");
		result.setProperty("SSLEnabled", "true");
		return result;
	}
}
