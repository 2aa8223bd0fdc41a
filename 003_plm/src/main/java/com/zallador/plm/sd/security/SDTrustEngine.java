/*
 * Implements an Equinox trust engine on one keystore file whose certificate entries are the trust
 * anchors. The keystore is loaded on first use and then cached. Adding or removing an anchor
 * changes the cached store and then rewrites the whole file with the same type and password.
 * Looking up an anchor walks the given chain from its first certificate and matches either a
 * stored certificate itself or a stored certificate whose public key verifies the signature.
 * Writes are refused while the file is not writable.
 */
package com.zallador.plm.sd.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;

import org.eclipse.osgi.service.security.TrustEngine;

/**
 * A trust engine over a keystore file: its certificate entries are the trust anchors. Added and
 * removed anchors are written back to the file.
 */
public class SDTrustEngine extends TrustEngine {

	private final File keystoreFile;
	private final String keystoreType;
	private final char[] keystorePass;
	private final String name;
	/**
	 * Null until getKeyStore first loads the file; every later read and change goes to this one
	 * instance.
	 */
	private KeyStore keyStore;

	public SDTrustEngine(String keystorePath, String keystoreType, char[] keystorePass, String user) {
		this.keystoreFile = new File(keystorePath);
		this.keystoreType = keystoreType;
		this.keystorePass = keystorePass;
		this.name = "SD trust engine (" + user + "): " + keystorePath;
	}

	/**
	 * Synchronized so that concurrent first calls load the file only once; if the load fails the
	 * field stays null, so the next call tries again.
	 */
	private synchronized KeyStore getKeyStore() throws IOException, GeneralSecurityException {
		if (keyStore == null) {
			KeyStore ks = KeyStore.getInstance(keystoreType);
			try (InputStream in = new FileInputStream(keystoreFile)) {
				ks.load(in, keystorePass);
			}
			keyStore = ks;
		}
		return keyStore;
	}

	private void store() throws IOException, GeneralSecurityException {
		try (OutputStream out = new FileOutputStream(keystoreFile)) {
			// Writes the in-memory store, with every earlier change, over the file;
			// FileOutputStream truncates the file before writing.
			getKeyStore().store(out, keystorePass);
		}
	}

	/**
	 * @return the first certificate of the chain that is an anchor, or the anchor that signed it;
	 *         null when the chain has none
	 */
	@Override
	public Certificate findTrustAnchor(Certificate[] certChain) throws IOException {
		try {
			KeyStore ks = getKeyStore();
			// Each certificate is checked against all anchors before the next one, so for a chain
			// [leaf, intermediate] whose leaf a stored anchor signed, that anchor is returned and
			// the intermediate is never looked at.
			for (Certificate cert : certChain) {
				if (ks.getCertificateAlias(cert) != null) {
					return cert;
				}
				for (String alias : Collections.list(ks.aliases())) {
					Certificate anchor = ks.getCertificate(alias);
					// getCertificate may give null for an entry, which is skipped.
					if (anchor != null && signedBy(cert, anchor)) {
						return anchor;
					}
				}
			}
			return null;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Any verification failure, including a key mismatch or an unsupported algorithm, means not
	 * signed; only the signature is checked, not the validity dates.
	 */
	private static boolean signedBy(Certificate cert, Certificate anchor) {
		try {
			cert.verify(anchor.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	@Override
	protected String doAddTrustAnchor(Certificate anchor, String alias) throws IOException, GeneralSecurityException {
		if (isReadOnly()) {
			throw new IOException("The keystore " + keystoreFile + " is read only");
		}
		// Without an alias, the entry is named after the certificate's hash code in hex, so a
		// later anchor with the same hash code replaces that entry.
		String entry = alias != null ? alias : Integer.toHexString(anchor.hashCode());
		getKeyStore().setCertificateEntry(entry, anchor);
		store();
		return entry;
	}

	@Override
	protected void doRemoveTrustAnchor(Certificate anchor) throws IOException, GeneralSecurityException {
		// A certificate that is not in the store is ignored without an error.
		String alias = getKeyStore().getCertificateAlias(anchor);
		if (alias != null) {
			doRemoveTrustAnchor(alias);
		}
	}

	@Override
	protected void doRemoveTrustAnchor(String alias) throws IOException, GeneralSecurityException {
		if (isReadOnly()) {
			throw new IOException("The keystore " + keystoreFile + " is read only");
		}
		getKeyStore().deleteEntry(alias);
		store();
	}

	@Override
	public Certificate getTrustAnchor(String alias) throws IOException, GeneralSecurityException {
		return getKeyStore().getCertificate(alias);
	}

	@Override
	public String[] getAliases() throws IOException, GeneralSecurityException {
		return Collections.list(getKeyStore().aliases()).toArray(new String[0]);
	}

	@Override
	public boolean isReadOnly() {
		// Read from the file system permission on every call; a missing file also counts as read
		// only.
		return !keystoreFile.canWrite();
	}

	@Override
	public String getName() {
		return name;
	}
}
