/*
 * Generates a master password from 32 SecureRandom bytes and keeps only their Base64 text, which
 * getPassword returns as the same array each time.
 */
package com.zallador.fixinstall.sum.credentials.helper.encryption.internal;

import com.zallador.fixinstall.sum.credentials.helper.encryption.internal.encode.BASE64Encoder;

import java.security.SecureRandom;

/**
 * A new random master password for one AES/CBC/PKCS5 encryption, Base64 encoded.
 */
public class AesCbcP5MasterPassword {

	/**
	 * 32 random bytes encode to 44 Base64 characters, the last one a padding '='.
	 */
	private static final int PASSWORD_BYTES = 32;

	private final char[] password;

	public AesCbcP5MasterPassword() {
		byte[] bytes = new byte[PASSWORD_BYTES];
		new SecureRandom().nextBytes(bytes);
		password = BASE64Encoder.encoder().encodeFromBytes(bytes);
	}

	public char[] getPassword() {
		return password;
	}
}
