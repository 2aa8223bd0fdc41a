package com.zallador.plm.sd.security.internal;

import com.zallador.plm.sd.common.ClientSession;
import com.zallador.plm.sd.common.DownloadTool;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.security.SdSecurityException;
import com.zallador.plm.sd.security.UserCredentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks whether the given credentials grant access to a server.
 */
public class CCEAuthChecker {

	/**
	 * Form parameter that carries the issued assertion in the trusted POST.
	 */
	private static final String SAML_RESPONSE = "SAMLResponse";
	private static final String POST = "POST";

	private CCEAuthChecker(){}

	/**
	 * @param sdCredentials "user" and "pass" must have an value unless type is TRUSTED
	 * @param securityService used to issue the assertion and to store the client session for trusted access
	 * @return true if user is authenticated
	 * @throws SdSecurityException when authentication fails
	 */
	public static boolean testConnection(URI domain, UserCredentials sdCredentials, SdSecurityServiceImpl securityService) throws SdSecurityException {
		try {
			// Test the connection via the sagProducts.xml-service
			URI uri = getSagProductXml(domain);
			DownloadTool downloader = new DownloadTool(uri.toString());
			// Trusted access posts an assertion instead of user and password, then keeps the
			// session the server hands out.
			if(UserCredentials.AuthType.TRUSTED.equals(sdCredentials.getType())){
				ByteArrayOutputStream baos;
				HttpURLConnection     conn;
				// Getting assertion to the server
			    downloader.addParameter(SAML_RESPONSE, securityService.issueAssertion());
			    // Connecting to the server
			    baos = new ByteArrayOutputStream();
				conn = downloader.download(baos, POST);
				// Getting sessions-cookie from server
				DownloadTool.getCookieManager().put(uri,conn.getHeaderFields());
				baos.close();
				// Requires a security token already registered for the domain. The session is then
				// bound to that token.
				securityService.associateClientSession(securityService.getSecurityToken(domain), new ClientSession(downloader.getSessionId(),"ALL"));
			} else{
				downloader.setUserName(sdCredentials.getUser());
				downloader.setUserPass(new String(sdCredentials.getPass()));
				// Only success or failure matters here, so the body is discarded.
				downloader.downloadPassProtected(uri, new OutputStream() {
					// Dummy Stream not storing any bytes
					@Override
					public void write(int b) throws IOException {}				
				});
			}
		} catch (IOException e) {
			final String message;
			if(UserCredentials.AuthType.TRUSTED.equals(sdCredentials.getType())){
				// The message names no user, because trusted access sends none.
				message = String.format("Cannot access '%s' with trusted credentials. Reason: '%s'", domain, e);
			} else{
				message = String.format("Cannot access '%s' with user '%s'. Reason: '%s'", domain, sdCredentials.getUser(), e);
			}
			Utils.logException(message, e);
			throw new SdSecurityException(message, e);
		} catch (URISyntaxException e) {
			Utils.logException(e.getMessage(), e);
			throw new SdSecurityException(e.toString(), e);
		}
		return true;
	}

	private static URI getSagProductXml(URI domain) throws URISyntaxException {
		StringBuilder strUrlBuilder = new StringBuilder(domain.toString());
		// Fails on an empty domain string, because there is no last character to check.
		if(strUrlBuilder.charAt(strUrlBuilder.length()-1) == '/'){
			strUrlBuilder.append("sagProducts.xml");
		}
		else{
			strUrlBuilder.append("/sagProducts.xml");
		}

		return new URI(strUrlBuilder.toString());
	}
}
