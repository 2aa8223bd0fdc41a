/*
 * Combines several X509 trust managers so that a chain passes when any one of them accepts it.
 * Both checks ask the managers in list order and stop at the first that returns without throwing.
 * When every manager rejects the chain, the exception of the last one asked is rethrown. The
 * accepted issuers are the issuers of all managers put together.
 */
package com.zallador.plm.sum.client.launcher.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate chain when any of the wrapped trust managers trusts it.
 */
public class CompositeX509TrustManager implements X509TrustManager {

	/**
	 * The list is stored as given, and its order decides which manager is asked first.
	 */
	private final List<X509TrustManager> trustManagers;

	public CompositeX509TrustManager(List<X509TrustManager> trustManagers) {
		this.trustManagers = trustManagers;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// This seeded exception is thrown only for an empty list; otherwise each failure replaces
		// it.
		CertificateException last = new CertificateException("No trust manager trusts this client");
		for (X509TrustManager trustManager : trustManagers) {
			try {
				trustManager.checkClientTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				last = e;
			}
		}
		throw last;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		CertificateException last = new CertificateException("No trust manager trusts this server");
		for (X509TrustManager trustManager : trustManagers) {
			try {
				trustManager.checkServerTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				last = e;
			}
		}
		throw last;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		List<X509Certificate> issuers = new ArrayList<>();
		for (X509TrustManager trustManager : trustManagers) {
			// Issuers that several managers accept appear once per manager, since duplicates are
			// not removed.
			issuers.addAll(List.of(trustManager.getAcceptedIssuers()));
		}
		return issuers.toArray(new X509Certificate[0]);
	}
}
