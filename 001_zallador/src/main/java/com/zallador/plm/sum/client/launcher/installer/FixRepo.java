package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.utils.ProductionServers;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Holds the repository and SUM servers and the URLs derived from them; every setter that changes a
 * server rebuilds all URLs.
 */
public class FixRepo {

	public static final String CGI_PATH = Utils.getResource("FixRepo.cgi.path");
	public static final String EMERGENCY_CGI_PATH = Utils.getResource("FixRepo.emergency.cgi.path");
	private URL empowerAuthURL;
	private String repoServer;
	private URL baseUrl;
	private URL staticAuthURL;
	private String sumServer;
	private String sumRepoName;
	boolean sslEnabled = true;
	private int empowerAuthPort = -1;
	private URL pingUrl;
	private URL updateUrl;
	public static final String BASE_ENDPOINT = "/services/sum-repository-service";
	public static final String PING_ENDPOINT = "/actuator/health";
	public static final String UPDATE_ENDPOINT = "/components/updates/";
	public static final String PATH_VALIDATE_CREDS = "/api/validatecreds";
	public static final String STATIC_AUTH_ENDPOINT = "/services/auth";

	/**
	 * Creates new repository configuration instance with the default servers and repository.
	 * 
	 * @throws MalformedURLException
	 *             Thrown if URL parsing failed.
	 */
	public FixRepo() throws MalformedURLException, URISyntaxException {
		repoServer = "sdc.webmethods.io";
		sumServer = "sdc.webmethods.io";
		sumRepoName = "prodRepo_WM";
		refreshRemoteURLs();
	}

	private void refreshRemoteURLs() throws MalformedURLException {
		normalizeServers();
		String protocol = getProtocol();
		String repoServer = getRepoServer();
		// A port is only added when positive, and only to the auth URLs, not to the SUM service
		// URLs.
		if (empowerAuthPort > 0) {
			repoServer = repoServer + ":" + empowerAuthPort;
		}

		StringBuilder empowerURLString = new StringBuilder(protocol).append("://").append(repoServer);

		// The port is already appended at this point, so a set port always selects CGI_PATH.
		if (repoServer.equals("sdc.webmethods.io")) {
			empowerURLString.append(EMERGENCY_CGI_PATH);
		} else {
			empowerURLString.append(CGI_PATH);
		}

		empowerAuthURL = new URL(empowerURLString.toString());

		String baseUrlStr = protocol + "://" + sumServer + BASE_ENDPOINT;
		baseUrl = new URL(baseUrlStr);
		pingUrl = new URL(baseUrlStr + PING_ENDPOINT);
		// Repository name is read here, but setRemoteRepoForV2 does not rebuild, so a new name
		// applies only after the next refresh.
		updateUrl = new URL(baseUrlStr + UPDATE_ENDPOINT + sumRepoName);
		staticAuthURL = new URL(protocol + "://" + repoServer + STATIC_AUTH_ENDPOINT);

	}


	// a SUM server left at the default follows a changed repository server
	private void normalizeServers() {
		if(getRepoServer().equals(getSumServer())) {
			return;
		}

		// Once copied, the SUM server no longer equals the default, so later repository changes
		// are not followed.
		if("sdc.webmethods.io".equals(getSumServer())) {
			sumServer = repoServer;
		} 
	}

	public void setEmpowerAuthPort(int port) {
		empowerAuthPort = port;
	}

	/**
	 * Sets the repository server and refreshes the remote URLs.
	 * 
	 * @param sumServer
	 *            New server address or empty string if the server is not being changed.
	 * @param sumRepoName
	 *            Repository name, not used
	 * @throws MalformedURLException
	 */
	public void setRemoteRepo(String sumServer, String sumRepoName) throws MalformedURLException {
		// Empty string keeps the current server; the repository name argument is ignored.
		if (!"".equals(sumServer)) {
			this.repoServer = sumServer;
		}

		refreshRemoteURLs();
	}


	public String getSumServer() {
		return this.sumServer;
	}
	
	public String getRepoServer() {
		return this.repoServer;
	}

	/**
	 * Sets the SUM repository service server and refreshes the remote URLs.
	 * 
	 * @param repoServer
	 *            New SUM server address or empty string if the server is not being changed.
	 * @throws MalformedURLException
	 */
	public void setRemoteServerForRepoService(String repoServer) throws MalformedURLException {
		if (!"".equals(repoServer)) {
			this.sumServer = repoServer;
		}

		refreshRemoteURLs();
	}


	/**
	 * Changes the name without rebuilding the update URL.
	 */
	public void setRemoteRepoForV2(String repoName) {
		if (!"".equals(repoName)) {
			this.sumRepoName = repoName;
		}
	}

	/**
	 * Gets Empower authentication URL.
	 * 
	 * @return Empower authentication URL. Never <code>null</code>.
	 */
	public URL getEmpowerAuthURL() {
		return empowerAuthURL;
	}

	/**
	 * Gets UM base URL.
	 * 
	 * @return UM base URL. Never <code>null</code>.
	 *
	 */
	public URL getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Gets UM login URL.
	 * 
	 * @return UM login URL. Never <code>null</code>.
	 * 
	 */
	public URL getUrlStaticAuth() {
		return staticAuthURL;
	}

	public String getProtocol() {
		return sslEnabled ? "https" : "http";
	}


	public boolean isProductionServer() {
		return ProductionServers.isProductionServerDomain(getRepoServer());
	}

	public String getSumRepoName() {
		return sumRepoName;
	}

	public URL getPingUrl() {
		return pingUrl;
	}

	public URL getUpdateUrl() {
		return updateUrl;
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}
}
