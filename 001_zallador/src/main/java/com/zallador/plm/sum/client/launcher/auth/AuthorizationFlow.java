/*
 * Builds token requests against a stored token server URL and turns the server's HTTP response
 * into a Credential. Each request carries grant type "implicit" and client id "launcher". When the
 * config properties file exists under the home directory, the request also carries the "launcher"
 * property as client_version. The caller sets an HttpClient on the returned request, executes it,
 * and passes the response to createCredential.
 */
package com.zallador.plm.sum.client.launcher.auth;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.http.HttpResponse;

public class AuthorizationFlow {

	private final String tokenServerEncodedUrl;

	public AuthorizationFlow(String tokenServerUrl) {
		this(new Builder(tokenServerUrl));
	}

	protected AuthorizationFlow(Builder builder) {
		// The URL is copied once from the builder. A builder created with null keeps null, because
		// its setter ignores null.
		this.tokenServerEncodedUrl = builder.tokenServerUrl;
	}

	public TokenRequest newTokenRequest() {
		TokenRequest request = new TokenRequest(tokenServerEncodedUrl, "implicit");
		request.addParam("client_id", "launcher");
		File configProperties = new File(StepContext.getSumHome(), StepContext.CONFIG_PROPERTIES_FILE);
		Properties props = new Properties();
		// If the file is absent, the request is sent without client_version. If reading fails, the
		// error is logged and the request is still returned with the parameters added so far.
		if (configProperties.exists()) {
			try (FileInputStream fileStream = new FileInputStream(configProperties)) {
				props.load(fileStream);
				request.addParam("client_version", props.getProperty("launcher"));
			} catch (IOException e) {
				SUMLogger.logError(e.getMessage());
			}
		}
		return request;
	}

	/**
	 * Delegates to Credential, which reads the whole response body and decrypts it into the access
	 * token.
	 */
	public Credential createCredential(HttpResponse response) throws IOException {
		Credential credential = new Credential();
		credential.setFromTokenResponse(response);
		return credential;
	}

	public static class Builder {
		String tokenServerUrl;

		public Builder(String tokenServerUrl) {
			setTokenServerUrl(tokenServerUrl);
		}

		public AuthorizationFlow build() {
			return new AuthorizationFlow(this);
		}

		public final String getTokenServerUrl() {
			return tokenServerUrl;
		}

		/**
		 * A null argument leaves the current value unchanged, so this method can never clear the
		 * URL.
		 */
		public Builder setTokenServerUrl(String tokenServerUrl) {
			if (tokenServerUrl != null)
				this.tokenServerUrl = tokenServerUrl;
			return this;
		}

		public Path getSumHome() {
			return StepContext.getSumHomePath();
		}

	}

}
