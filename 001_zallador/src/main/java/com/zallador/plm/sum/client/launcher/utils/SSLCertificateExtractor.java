package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Diagnostic for a failed TLS handshake: connects to the SUM server, reads the certificate chain it
 * presents and prints each certificate in PEM form, so that it can be added to the Java trust
 * store. Nothing is sent over the connection.
 */
public class SSLCertificateExtractor {

	private static final int HTTPS_PORT = 443;

	public void run() {
		URL server = Utils.getFixRepo().getBaseUrl();
		String host = server.getHost();
		// A URL without an explicit port reports -1, and then 443 is used.
		int port = server.getPort() > 0 ? server.getPort() : HTTPS_PORT;
		List<X509Certificate> chain = new ArrayList<>();
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// There are no key managers, and the recorder is the only trust manager. The handshake
			// therefore gets past the certificate check, and the chain can be read.
			context.init(null, new TrustManager[] { new ChainRecorder(chain) }, null);
			try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
				socket.startHandshake();
			}
		} catch (Exception e) {
			// Any failure prints only this line, even one after the chain was recorded.
			print("Cannot read the certificates of " + host + ":" + port + ": " + e);
			return;
		}
		print("The server " + host + ":" + port + " presents " + chain.size() + " certificate(s):");
		for (X509Certificate cert : chain) {
			try {
				// Base64 in 64-character lines, joined by the platform line separator, between the
				// PEM markers.
				print("Subject: " + cert.getSubjectX500Principal() + System.lineSeparator() + "Issuer: "
						+ cert.getIssuerX500Principal() + System.lineSeparator() + "-----BEGIN CERTIFICATE-----"
						+ System.lineSeparator()
						+ Base64.getMimeEncoder(64, System.lineSeparator().getBytes()).encodeToString(cert.getEncoded())
						+ System.lineSeparator() + "-----END CERTIFICATE-----");
			} catch (GeneralSecurityException e) {
				// An unencodable certificate is reported, and the others still print.
				print("Cannot encode certificate " + cert.getSubjectX500Principal() + ": " + e);
			}
		}
	}

	private static void print(String message) {
		// Goes to the console and to the debug log alike.
		System.out.println(message);
		SUMLogger.logDebug(message);
	}

	/**
	 * Keeps the server chain instead of judging it.
	 */
	private static final class ChainRecorder implements X509TrustManager {
		private final List<X509Certificate> chain;

		ChainRecorder(List<X509Certificate> chain) {
			this.chain = chain;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) {
			// only servers are read
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) {
			// Keeps the certificates in the order the server sends them, leaf first.
			chain.addAll(List.of(certs));
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Announces no certificate authorities.
			return new X509Certificate[0];
		}
	}
}
