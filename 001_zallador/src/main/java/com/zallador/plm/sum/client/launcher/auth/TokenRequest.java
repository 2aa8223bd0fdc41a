/*
 * Collects query parameters for a token request and sends them as a single GET. setGrantType keeps
 * the grant_type parameter in step with the grantType field. execute needs a client set through
 * setClient first. It returns the response only on HTTP 200; any other status consumes the body
 * and throws JSONException.
 */
package com.zallador.plm.sum.client.launcher.auth;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class TokenRequest {

	private String tokenServerUrl;
	private HttpClient client;

	/**
	 * Keys are unique, so a later put replaces an earlier value. For example,
	 * addParam("grant_type", x) overrides the value from setGrantType.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	private String grantType;

	public TokenRequest(String tokenServerUrl, String grantType) {
		setTokenServerUrl(tokenServerUrl);
		setGrantType(grantType);
	}

	public final String getTokenServerUrl() {
		return tokenServerUrl;
	}

	public TokenRequest setTokenServerUrl(String tokenServerUrl) {
		this.tokenServerUrl = tokenServerUrl;
		return this;
	}

	public final String getGrantType() {
		return grantType;
	}

	public TokenRequest setGrantType(String grantType) {
		this.grantType = grantType;
		this.params.put("grant_type", grantType);
		return this;
	}

	public TokenRequest addParam(String key, String value) {
		this.params.put(key, value);
		return this;
	}

	/**
	 * Returns the raw response; the caller reads its entity, for example through
	 * AuthorizationFlow.createCredential.
	 */
	public HttpResponse execute() throws IOException, JSONException, URISyntaxException {
		HttpResponse tokenResponse = executeUnparsed();
		return tokenResponse;
	}

	private HttpResponse executeUnparsed() throws IOException, JSONException, URISyntaxException {
		URIBuilder uriBuilder = new URIBuilder(tokenServerUrl);
		// HashMap iteration order is unspecified, so the order of query parameters can vary.
		// addParameter appends to any query already in the URL.
		for (Map.Entry<String, String> entry : params.entrySet())
			uriBuilder.addParameter(entry.getKey(), entry.getValue());
		URI uri = uriBuilder.build();
		HttpGet request = new HttpGet(uri);
		HttpResponse response = client.execute(request);
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			return response;
		else {
			// The exception message is the entity object's toString value. Consuming the entity
			// then releases the connection before throwing.
			String message = response.getEntity().toString();
			EntityUtils.consume(response.getEntity());
			throw new JSONException(message);
		}
	}

	/**
	 * The client is not created here; the caller supplies and owns it.
	 */
	public TokenRequest setClient(HttpClient client) {
		this.client = client;
		return this;
	}

	public HttpClient getClient() {
		return client;
	}

}
