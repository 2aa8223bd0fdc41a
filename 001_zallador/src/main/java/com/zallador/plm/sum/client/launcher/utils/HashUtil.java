/*
 * Turns bytes into lowercase hex digests. Each computeHash overload feeds data (a stream, a file
 * opened as a stream, or a string) into a MessageDigest, then digestAsHexString finishes the
 * digest and encodes it. Callers may pass their own digest or use getMessageDigest, which gives
 * SHA-256. MessageDigest.digest() resets the digest, so it can be reused for a new hash
 * afterwards.
 */
package com.zallador.plm.sum.client.launcher.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {
	/**
	 *private constructor to avoid instantiations on the class
	 */
	private HashUtil() {
	}

	static char []HEX_DIGITS = "0123456789abcdef".toCharArray();

	static String HASH_ALGORITHM = "SHA-256";
	static int READ_BUFFER_LENGTH = 65535;

	public static final String HASH_PROP_KEY = "download.sha256";

	public static String computeHash(InputStream is,
                                  MessageDigest digest)
			throws IOException {
		byte[] rBuffer = new byte[READ_BUFFER_LENGTH];
		// The loop stops only at end of stream (-1). A read of zero bytes just repeats, and update
		// with length zero adds nothing.
		for (int read = is.read(rBuffer, 0, READ_BUFFER_LENGTH); read > -1; read = is.read(
                rBuffer, 0, READ_BUFFER_LENGTH)) {
			digest.update(rBuffer, 0, read);
		}
		return digestAsHexString(digest);
	}

	public static String computeHash(final String str,
                                  MessageDigest digest) {
		// getBytes() uses the platform default charset, so the same text can hash differently on
		// different systems.
		digest.update(str.getBytes());
		return digestAsHexString(digest);
	}

	private static String digestAsHexString(final MessageDigest digest) {
		byte[] hashBytes = digest.digest();
		int hashLength = hashBytes.length;
		// Two hex characters per byte: a 32-byte SHA-256 digest becomes 64 characters.
		char []result = new char[hashLength << 1];
		int index = 0;
		for (int i = 0; i < hashLength; i++) {
			// The mask drops the sign bits of the widened byte. For 0xA7, (0xF0 & b) >>> 4 is 10,
			// giving 'a', and the next line gives '7'.
			result[index++] = HashUtil.HEX_DIGITS[(0xF0 & hashBytes[i]) >>> 4];
			result[index++] = HashUtil.HEX_DIGITS[0x0F & hashBytes[i]];
		}
		return new String(result);
	}

	public static String computeHash(InputStream is) throws
	IOException, NoSuchAlgorithmException {
		return computeHash(is, getMessageDigest());
	}

    public static MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(HASH_ALGORITHM);
    }

	public static String computeHash(final File file,
                                  MessageDigest digest)
			throws IOException {
		try(InputStream inputStream = Files.newInputStream(file.toPath());) {
            return computeHash(inputStream, digest);
        }
	}

}
