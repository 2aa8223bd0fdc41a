/*
 * Turns serialized login data and plain user/password pairs into credentials that java.net hands
 * out when a connection asks for a password. Byte input is read back through unpack, which
 * resolves only primitive array element types and classes under java. or com.zallador.plm. It is
 * then split into public and private UserCredentials. Each register variant ends by inserting an
 * SdLoginData at the front of the list held by the static instance, which
 * getPasswordAuthentication walks on every request. addAuthority instead logs in and puts the
 * private user and password into a URI's authority part.
 */
package com.zallador.plm.sd.security;

import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public final class SdAuthenticator extends Authenticator {
	
	/**
	 * Shared instance: every static register call writes to its logins list, and
	 * getPasswordAuthentication reads that same list.
	 */
	static SdAuthenticator inst = new SdAuthenticator();

	public static URI addAuthority(URI domain, String user, char[] pass, SdSecurityService security) throws SdSecurityException {
		if (domain == null) {
			throw new IllegalArgumentException("domain cannot be null");
		}
		if (security == null) {
			throw new IllegalArgumentException("security cannot be null");
		}
		
		SecurityToken token = security.login(domain, user, pass);
		byte[] data = security.export(token);
		StringBuilder domainText = new StringBuilder(domain.toString());
		SdLoginData loginData = unpack(data, SdLoginData.class);
		UserCredentials credentials = loginData.getPrivate();
		StringBuilder result = new StringBuilder();
		result.append(domain.getScheme()).append("://").append(encodeUserInfo(credentials.getUser())).append(':').append(encodeUserInfo(String.valueOf(credentials.getPass()))).append('@').append(domainText.substring(domain.getScheme().length() + 3));
		return URI.create(result.toString());
	}

	private static String encodeUserInfo(String value) {
		try {
			// URLEncoder uses form encoding, which turns a space into "+". Replacing it with %20
			// keeps spaces from reading as literal plus signs in userinfo.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ordered newest first because entries are inserted at index 0, so the earliest matching entry
	 * in iteration wins.
	 */
	ArrayList<SdLoginData> logins = new ArrayList<>();

	protected SdAuthenticator() {
	}
	
	public static void register() {
	}
	
	/**
	 * Keeps only one half of the unpacked data: the public pair when pub is set, else the private
	 * pair, rebound to the given domain. The other half stays null and metadata is dropped.
	 */
	public static void register(URI domain, byte[] data, boolean pub) throws SdSecurityException {
		SdLoginData login = unpack(data, SdLoginData.class);
		UserCredentials cred = new UserCredentials();
		cred.domain = domain;
		cred.user = pub ? login.pub.user : login.priv.user;
		cred.pass = pub ? login.pub.pass : login.priv.pass;
		SdLoginData newLogin = new SdLoginData();
		if (pub) {
			newLogin.pub = cred;
		} else {
			newLogin.priv = cred;
		}
		register(newLogin);
	}
	
	public static void register(SdLoginData loginData) {
		if (loginData == null) {
			throw new IllegalArgumentException("loginData cannot be null");
		}
		// Inserting at the front lets a later registration shadow an earlier one for the same
		// request.
		inst.logins.add(0, loginData);
 		register();
	}

	public static void register(byte[] loginData) throws SdSecurityException {
		if (loginData == null) {
			throw new IllegalArgumentException("loginData cannot be null");
		}
		SdLoginData login = unpack(loginData, SdLoginData.class);
		register(login);
	}

	public static void register(URI domain, String user, char[] password) throws SdSecurityException {
		if (domain == null) {
			throw new IllegalArgumentException("domain cannot be null");
		}
		if (password == null) {
			throw new IllegalArgumentException("password cannot be null");
		}
		if (user == null) {
			throw new IllegalArgumentException("user cannot be null");
		}
		UserCredentials credentials = new UserCredentials(user, password, domain);
		SdLoginData login = new SdLoginData(credentials, null);
		register(login);
	}
	
	public static void register(SecurityToken token, SdSecurityService security) throws SdSecurityException {
		if (token == null) {
			throw new IllegalArgumentException("token cannot be null");
		}
		if (security == null) {
			throw new IllegalArgumentException("security cannot be null");
		}
		// Goes through the exported byte form, so token data takes the same unpack path as other
		// byte input.
		byte[] data = security.export(token);
		register(data);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// With no requesting URL, control falls through to the base Authenticator, which returns
		// null.
		URL requestingUrl = getRequestingURL();
		if (requestingUrl != null) {
			URI requestUri;
			try {
				requestUri = requestingUrl.toURI();
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException(String.format("failed to convert %s to URI", requestingUrl), e);
			}
			// For each entry the private pair is tried first. It is used only when its domain
			// passes isUriSdcSandbox and appliesTo the request. A public pair whose domain
			// contains ".cgi" must also apply to the request. A public pair with a non-null domain
			// without ".cgi" is returned for any requesting URL.
			for (SdLoginData cLogin: inst.logins) {
				if (cLogin.priv != null && cLogin.priv.domain != null) {
					String strUrl = cLogin.priv.domain.toString();
					if (Utils.isUriSdcSandbox(strUrl)) {
						boolean applies = Utils.appliesTo(cLogin.priv.domain, requestUri);
						if (applies) {
							return new PasswordAuthentication(cLogin.priv.user, cLogin.priv.pass);
						}
					}
				}
				if (cLogin.pub != null && cLogin.pub.domain != null) {
					String strUrl = cLogin.pub.domain.toString();
					if (isCgi(strUrl)) {
						boolean applies = Utils.appliesTo(cLogin.pub.domain, requestUri);
						if (applies) {
							return new PasswordAuthentication(cLogin.pub.user, cLogin.pub.pass);
						} else {
							continue;
						}
					} else {
						return new PasswordAuthentication(cLogin.pub.user, cLogin.pub.pass);
					}
				}
			}
		}
		return super.getPasswordAuthentication();
	}
	
	static boolean isCgi(String url) {
		return url.indexOf(".cgi") >= 0;
	}
	
	/**
	 * The stream must hold a single Object[] at top level. Only SdLoginData is a supported target;
	 * any other type is rejected after the bytes are read.
	 */
	public static <T> T unpack(byte[] data, Class<T> type) throws SdSecurityException {
		Utils.notNull(data, "data");
		Utils.notNull(type, "type");
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		Object[] input;
		try {
			ObjectInputStream reader = new ObjectInputStream(stream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Checked before any class named in the stream is loaded, so a rejected name
					// ends the read with InvalidClassException, reported as "Invalid input data".
					if (!isPermittedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unsupported class");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					for (String name : interfaces) {
						if (!isPermittedClass(name)) {
							throw new InvalidClassException(name, "Unsupported class");
						}
					}
					return super.resolveProxyClass(interfaces);
				}
			};
			input = (Object[])reader.readObject(); 
		} catch (IOException e) {
			throw new SdSecurityException("Invalid input data", e);
		} catch (ClassNotFoundException e) {
			throw new SdSecurityException("Failed to unpack data", e);
		}
		
		if (SdLoginData.class.equals(type)) {
			return (T)unpackLoginData(input);
		}
		
		throw new SdSecurityException("Unsupported data or class");
	}

	/**
	 * Strips leading "[" array markers, then the "L...;" wrapper. "[[Ljava.net.URI;" becomes
	 * "java.net.URI" and passes. "[I" leaves "I", a single character after an array marker, so
	 * primitive arrays pass. A bare "I" goes on to the prefix test and fails.
	 */
	private static boolean isPermittedClass(String name) {
		String className = name;
		while (className.startsWith("[")) {
			className = className.substring(1);
		}
		if (className.startsWith("L") && className.endsWith(";")) {
			className = className.substring(1, className.length() - 1);
		} else if (className.length() == 1 && name.startsWith("[")) {
			return true;
		}
		return className.startsWith("java.") || className.startsWith("com.zallador.plm.");
	}
	
	
	/**
	 * Reads public credentials from slot 1, private from slot 2 and metadata from slot 3; slot 0
	 * is not read. An array that is too short maps to "Unsupported format". A slot of the wrong
	 * class maps to the ClassCastException message, although the HashMap type arguments are not
	 * checked here.
	 */
	static SdLoginData unpackLoginData(Object[] input) throws SdSecurityException {
		SdLoginData ret = new SdLoginData();
		int index = 1;
		try {
			ret.pub = unpackCredentials((Object[])input[index]);
			index = 2;
			ret.priv = unpackCredentials((Object[])input[index]);
			index = 3;
			@SuppressWarnings(value={"unchecked"}) HashMap<String, Object> metadata = (HashMap<String, Object>)input[index];
			ret.metadata = metadata;
			return ret;
		} catch (IndexOutOfBoundsException e) {
			throw new SdSecurityException("Unsupported format", e);
		} catch (ClassCastException e) {
			throw new SdSecurityException("Unsupported data for the type supplied", e);
		}
	}

	/**
	 * Works on a copy and reads user, char[] password, URI domain and auth type from slots 0 to 3.
	 * Index and cast failures propagate to the caller, which unpackLoginData converts into
	 * SdSecurityException.
	 */
	static UserCredentials unpackCredentials(Object[] input) {
		Object[] credData = CollectionUtils.getCopyOfArray(input);
		int index = 0;
		UserCredentials credentials = new UserCredentials();
		credentials.setUser((String)credData[index]);
		index = 1;
		credentials.setPass((char[])credData[index]);
		index = 2;
		credentials.setDomain((URI)credData[index]);
		index = 3;
		credentials.setType((UserCredentials.AuthType)credData[index]);
		return credentials;
	}

}
