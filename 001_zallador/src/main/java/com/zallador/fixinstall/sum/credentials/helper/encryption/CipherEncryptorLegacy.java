package com.zallador.fixinstall.sum.credentials.helper.encryption;

import com.zallador.fixinstall.sum.credentials.helper.encryption.internal.encode.BASE64Encoder;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads secrets of the old format that configuration files (proxy.cnf, the SUM_SSL_CONF file) may
 * still hold: a Base64 text of three lines, the encrypted data, the IV and the master password,
 * each Base64 encoded, encrypted with AES/CBC/PKCS5Padding as {@link CipherEncryptor} does. Old
 * values carry their own key material; no key is derived from anything else.
 */
public class CipherEncryptorLegacy {

	/**
	 * Padding and block size failures are rethrown unchanged, so a caller can tell a wrong key or
	 * damaged data from a value that is not in the old format. Every other failure becomes an
	 * EncryptionException.
	 */
	public String decrypt(String value) throws IllegalBlockSizeException, BadPaddingException, EncryptionException {
		String[] parts;
		try {
			// The outer Base64 wraps three lines split on "\n", and any lines after the third are
			// ignored. split drops trailing empty strings, so an empty last line also leaves fewer
			// than three parts.
			parts = new String(BASE64Encoder.encoder().decodeToBytes(value.toCharArray()), StandardCharsets.UTF_8)
					.split("\n");
		} catch (IllegalArgumentException e) {
			throw new EncryptionException(e);
		}
		if (parts.length < 3) {
			throw new EncryptionException("The encrypted value has not the old format");
		}
		try {
			BASE64Encoder base64 = BASE64Encoder.encoder();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The key is the SHA-256 of the decoded third line, which gives 32 bytes and so
			// AES-256. This is the same derivation as DefaultEncryptor uses.
			byte[] key = MessageDigest.getInstance("SHA-256").digest(base64.decodeToBytes(parts[2].toCharArray()));
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new IvParameterSpec(base64.decodeToBytes(parts[1].toCharArray())));
			return new String(cipher.doFinal(base64.decodeToBytes(parts[0].toCharArray())), StandardCharsets.UTF_8);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			throw e;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new EncryptionException(e);
		}
	}

	/**
	 * Decrypts an old-format secret kept in a configuration file of the installation at sumHome.
	 * The value carries its own key material, so nothing of the installation is read for it.
	 */
	public String decryptAndStore(String sumHome, String value) throws GeneralSecurityException, EncryptionException {
		return decrypt(value);
	}
}
