package com.zallador.fixinstall.sum.credentials.helper.encryption;

import com.zallador.fixinstall.sum.credentials.helper.encryption.internal.encode.BASE64Encoder;

/**
 * Encrypted data, Base64 encoded, with the initialisation vector it was encrypted with.
 */
public class SensDataWrapper {

	/**
	 * data stays Base64 encoded while iv holds raw bytes. Both arrays are kept as given.
	 */
	private final char[] data;
	private final byte[] iv;

	public SensDataWrapper(char[] data, byte[] iv) {
		this.data = data;
		this.iv = iv;
	}

	public char[] getData() {
		return data;
	}

	/**
	 * @return the initialisation vector, Base64 encoded
	 */
	public char[] getIV() {
		// The IV is encoded again on each call, so every caller gets its own array.
		return BASE64Encoder.encoder().encodeFromBytes(iv);
	}
}
