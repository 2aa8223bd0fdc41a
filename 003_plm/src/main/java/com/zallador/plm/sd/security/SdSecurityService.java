/*
 * Declares the security contract for a repository domain identified by a URI. Logging in yields a
 * SecurityToken, and most other operations take that token back: checking download requests,
 * exporting it as bytes, attaching keyed data, and adding, fetching or removing client sessions.
 * Logout, token lookup, assertion issuing and login-data retrieval work from the domain URI
 * instead.
 */
package com.zallador.plm.sd.security;

import com.zallador.plm.sd.common.ClientSession;
import com.zallador.plm.sd.common.DownloadToolRequestParams;
import com.zallador.plm.status.LoginStatus;

import java.net.URI;

public interface SdSecurityService {
	
	/**
	 * Spells out this interface's own fully qualified name.
	 */
	String SERVICE_NAME = "com.zallador.plm.sd.security.SdSecurityService";
	
	public SecurityToken login(URI domain, String user, char[] pass) throws SdSecurityException;
	public SecurityToken login(URI domain, UserCredentials credentials) throws SdSecurityException;
	
	public LoginStatus authenticate(DownloadToolRequestParams pars, SecurityToken token);
	
	public byte[] export(SecurityToken token) throws SdSecurityException;
	
	public void associate(SecurityToken token, String key, Object object) throws SdSecurityException;
	
	public Object getAssociatedData(SecurityToken token, String key) throws SdSecurityException;
	
	public SecurityToken getSecurityToken(URI domain);
	
	public void logout(URI domain);
	void logout(URI domain, String assertion);
	LoginStatus validateCredentials(URI domain, SecurityToken token);
	String issueAssertion() throws SdSecurityException;
	
	public ClientSession getClientSession(SecurityToken token, String id) throws SdSecurityException;
	public void associateClientSession(SecurityToken token, ClientSession clientSession) throws SdSecurityException;
	public void removeClientSession(SecurityToken token, String id) throws SdSecurityException;
	SdLoginData getSdLoginData(URI repositoryUri) throws SdSecurityException;
}
