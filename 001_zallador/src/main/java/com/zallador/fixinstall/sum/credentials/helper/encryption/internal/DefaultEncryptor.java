/*
 * Encrypts and decrypts bytes with AES/CBC/PKCS5Padding under the key that key() makes from the
 * master password bytes. encrypt draws a fresh 16-byte IV and returns the Base64 ciphertext with
 * that IV in a SensDataWrapper. decrypt takes the Base64 IV and data back out of such a wrapper,
 * so both calls need the same password bytes.
 */
package com.zallador.fixinstall.sum.credentials.helper.encryption.internal;

import com.zallador.fixinstall.sum.credentials.helper.encryption.SensDataWrapper;
import com.zallador.fixinstall.sum.credentials.helper.encryption.internal.encode.BASE64Encoder;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a random IV per encryption. The AES-256 key is the SHA-256 of the
 * master password bytes, so a password of any length can be used.
 */
public class DefaultEncryptor {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_BYTES = 16;

	public SensDataWrapper encrypt(byte[] data, byte[] masterPassword) throws EncryptionException {
		byte[] iv = new byte[IV_BYTES];
		// A new IV on each call means the same data and password give a different ciphertext each
		// time.
		new SecureRandom().nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(masterPassword), new IvParameterSpec(iv));
			return new SensDataWrapper(BASE64Encoder.encoder().encodeFromBytes(cipher.doFinal(data)), iv);
		} catch (GeneralSecurityException e) {
			throw new EncryptionException(e);
		}
	}

	public byte[] decrypt(SensDataWrapper wrapper, byte[] masterPassword) throws EncryptionException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(masterPassword),
					new IvParameterSpec(BASE64Encoder.encoder().decodeToBytes(wrapper.getIV())));
			return cipher.doFinal(BASE64Encoder.encoder().decodeToBytes(wrapper.getData()));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new EncryptionException(e);
		}
	}

	private static SecretKeySpec key(byte[] masterPassword) throws GeneralSecurityException {
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(masterPassword), "AES");
	}
}
