package com.zallador.fixinstall.sum.credentials.helper.encryption.internal.encode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 between bytes and the char arrays the secret store keeps.
 */
public final class BASE64Encoder {

	/**
	 * Stateless, so one shared instance serves all callers.
	 */
	private static final BASE64Encoder INSTANCE = new BASE64Encoder();

	private BASE64Encoder() {
	}

	public static BASE64Encoder encoder() {
		return INSTANCE;
	}

	public char[] encodeFromBytes(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes).toCharArray();
	}

	/**
	 * @throws IllegalArgumentException if the text is no Base64
	 */
	public byte[] decodeToBytes(char[] encoded) {
		// A non-ASCII char turns into '?', which the basic decoder rejects, as it does line
		// breaks.
		return Base64.getDecoder().decode(new String(encoded).getBytes(StandardCharsets.US_ASCII));
	}
}
