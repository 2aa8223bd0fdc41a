/*
 * Encrypts secrets with a master password and keeps them, one per key name, in a properties file,
 * and decrypts them again either from that file or from an encoded value passed in. Storing runs
 * encryptData, then joins ciphertext, IV and master password with newlines, XORs that text with
 * the key name's characters and writes it Base64-encoded as the property value. createTriad
 * reverses these steps into a Triad, which decryptAfterTriad consumes. With the no-argument
 * constructor there is no storage file, so only encryptData and the two decrypt overloads that
 * take data directly can be used.
 */
package com.zallador.fixinstall.sum.credentials.helper.encryption;

import com.zallador.fixinstall.sum.credentials.helper.encryption.internal.AesCbcP5MasterPassword;
import com.zallador.fixinstall.sum.credentials.helper.encryption.internal.DefaultEncryptor;
import com.zallador.fixinstall.sum.credentials.helper.encryption.internal.encode.BASE64Encoder;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.MissingPasswordFile;
import com.zallador.fixinstall.sum.credentials.helper.util.SensUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Properties;

public class CipherEncryptor {

	/**
	 * Plain mutable holder for three values; in this class it always carries ciphertext, IV and
	 * Base64 master key, in that order.
	 */
	public static class Triad<T1, T2, T3> {

		T1 first;
		T2 second;
		T3 third;

		Triad(T1 inFisrt, T2 inSecond, T3 inThird) {
			this.first = inFisrt;
			this.second = inSecond;
			this.third = inThird;
		} 
		
		Triad() {
		}

		public T1 getFirst() {
			return first;
		}

		public T2 getSecond() {
			return second;
		}

		public T3 getThird() {
			return third;
		}

		public void setFirst(T1 first) {
			this.first = first;
		}

		public void setSecond(T2 second) {
			this.second = second;
		}

		public void setThird(T3 third) {
			this.third = third;
		}
	}

	private static final String MSG_CANNOT_BE_CREATED = "' cannot be created.";
	private static final String MSG_FILE_STR = "File '";
	/**
	 * Fixed to "\n" rather than the platform separator, so a stored value splits the same way on
	 * any OS; createTriad also uses it as the regex for split.
	 */
	private static String lineSeparator = "\n";

	/**
	 * Properties file holding one encoded entry per key name; null when the no-argument
	 * constructor was used.
	 */
	private File sensStorageFile;

	public CipherEncryptor() {

	}

	/**
	 * Uses store/.shadow under the given root, creating the directory and an empty file if they
	 * are absent.
	 */
	public CipherEncryptor(String productRootDir) throws IOException {
		initialization(new File(productRootDir + "/store/.shadow"));
	}

	/**
	 * The file argument is appended to the root as-is, so it needs its own leading separator, e.g.
	 * "/x.props" gives "<root>/x.props".
	 */
	public CipherEncryptor(String productRootDir, String file) throws IOException {
		initialization(new File(productRootDir + file));
	}

	public char[] encryptAndStore(String propertyKeyName, char[] dataToEncrypt) throws MissingPasswordFile {

		// The master password comes as Base64 text, since encryptData decodes it; the same text is
		// stored with the ciphertext, so later decryption needs only the stored entry.
		AesCbcP5MasterPassword masterPassword = new AesCbcP5MasterPassword();
		char[] masterPasswordArray = masterPassword.getPassword();
		try {
			SensDataWrapper encryptedPassword = encryptData(dataToEncrypt, masterPasswordArray);
			Triad<char[], char[], char[]> dataToSave = new Triad<>(encryptedPassword.getData(),
					encryptedPassword.getIV(), masterPasswordArray);

			saveData(propertyKeyName, dataToSave);

			return encryptedPassword.getData();
		} catch (EncryptionException e) {
			// Encryption failures reach callers as MissingPasswordFile, the same type saveData
			// throws for I/O errors.
			throw new MissingPasswordFile(e);
		}
	}

	/**
	 *
	 * @param propKeyName
	 * @return decrypted value for the password
	 * @throws EncryptionException
	 */
	public char[] decrypt(String propKeyName) throws EncryptionException {
		Triad<char[], char[], char[]> sensTriad = null;
		try {
			sensTriad = loadObjectsFromFile(propKeyName);
		} catch (MissingPasswordFile e) {
			throw new EncryptionException(e);
		}
		return decryptAfterTriad(sensTriad);
	}

	/**
	 * The second argument is an encoded property value in the form saveData writes (Base64 of the
	 * XOR-masked triple), not raw ciphertext; no file is read.
	 */
	public char[] decrypt(final String propKeyName, final char[] sensEncryptedDataString) throws EncryptionException {
		Triad<char[], char[], char[]> sensTriad;
		try {
			sensTriad = createTriad(propKeyName,sensEncryptedDataString);
		} catch (MissingPasswordFile e) {
			throw new EncryptionException(e);
		}
		final char[] returnValue = decryptAfterTriad(sensTriad);
		return returnValue;
	}

	public char[] decrypt(final char[] encryptedData, final char[] iv, final char[] masterpassword) throws EncryptionException {
		final Triad<char[], char[], char[]> sensTriad = new Triad<>(encryptedData, iv, masterpassword);
		final char[] returnValue = decryptAfterTriad(sensTriad);
		return returnValue;
	}

	private void initialization(File file) throws IOException {
		this.sensStorageFile = file;
		// An existing file must be a writable regular file; nothing is read from it here.
		if (file.exists()) {
			if (file.isDirectory()) {
				throw new IOException(MSG_FILE_STR + file.getCanonicalPath() + "' exists but is a directory");
			} else if (!file.canWrite()) {
				throw new IOException(MSG_FILE_STR + file.getCanonicalPath() + "' cannot be written to");
			}
		} else {
			File parent = file.getParentFile();
			// mkdirs returns false when the directory already exists, so the isDirectory check
			// keeps that case from being reported as a failure.
			if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
				throw new IOException("Directory '" + parent.getCanonicalPath() + MSG_CANNOT_BE_CREATED);
			}
			boolean success = file.createNewFile();
			if (!success) {
				throw new IOException(MSG_FILE_STR + file.getCanonicalPath() + MSG_CANNOT_BE_CREATED);
			}
		}
	}

	public SensDataWrapper encryptData(char[] data, char[] masterPassowrd) throws EncryptionException {

		DefaultEncryptor encryptor = new DefaultEncryptor();
		BASE64Encoder decoder = BASE64Encoder.encoder();
		// The Base64 master password becomes the raw key bytes; the plain text is encoded as UTF-8
		// before encryption.
		byte[] decodedMasterPassword = decoder.decodeToBytes(masterPassowrd);
		byte[] decodedData = new String(data).getBytes(Charset.forName("UTF-8"));
		SensDataWrapper returnValue = null;
		returnValue = encryptor.encrypt(decodedData, decodedMasterPassword);

		return returnValue;

	}

	private char[] decryptAfterTriad(final Triad<char[], char[], char[]> sensTriad) throws EncryptionException {
		final char[] sensData = sensTriad.getFirst();
		final char[] iv = sensTriad.getSecond();
		final char[] masterKey = sensTriad.getThird();
		final String ivStr = new String(iv);
		final String masterKeyStr = new String(masterKey);

		// Both strings are checked before decoding so malformed input fails as
		// EncryptionException; the ciphertext is not checked and goes into SensDataWrapper as
		// characters.
		if (!SensUtil.isValidBase64(ivStr) || !SensUtil.isValidBase64(masterKeyStr)) {
			throw new EncryptionException();
		}
		final byte[] decodedIV = BASE64Encoder.encoder().decodeToBytes(iv);

		final byte[] decodedKey = BASE64Encoder.encoder().decodeToBytes(masterKey);

		final SensDataWrapper wrapper = new SensDataWrapper(sensData, decodedIV);

		final DefaultEncryptor encryptor = new DefaultEncryptor();

		// The decrypted bytes are read back as UTF-8, matching the encoding encryptData applied.
		final char[] returnValue = new String(encryptor.decrypt(wrapper, decodedKey), Charset.forName("UTF-8"))
				.toCharArray();

		return returnValue;
	}

	private void saveData(String propertyKeyName, Triad<char[], char[], char[]> encryptedDataToSave)
			throws MissingPasswordFile {
		File shadowFile = this.sensStorageFile;
		Properties properties = new Properties();
		try {
			// None of the three parts may contain a newline, or createTriad's split would misplace
			// them.
			char[] shadowData = (new String(encryptedDataToSave.getFirst()) + lineSeparator
					+ new String(encryptedDataToSave.getSecond()) + lineSeparator
					+ new String(encryptedDataToSave.getThird())).toCharArray();
			String obfuscateData = encryptDecrypt(propertyKeyName.toCharArray(), shadowData);

			// Existing entries are loaded first so the rewrite keeps other keys; an entry with the
			// same key is overwritten.
			properties.load(new FileInputStream(shadowFile));
			properties.setProperty(propertyKeyName,
					new String(BASE64Encoder.encoder().encodeFromBytes(obfuscateData.getBytes(Charset.forName("UTF-8")))));
			properties.store(new FileOutputStream(shadowFile), null);
		} catch (IOException e) {
			throw new MissingPasswordFile(e);
		}

	}

	/**
	 * XORs each character with the key character at the same position modulo the key length; e.g.
	 * key "ab" and data "xyz" use a, b, a. Applying it twice with the same key restores the input,
	 * so it serves both directions. An empty key with non-empty data throws ArithmeticException.
	 */
	private static String encryptDecrypt(char[] key, char[] data) {

		StringBuilder output = new StringBuilder();

		for (int i = 0; i < data.length; ++i) {
			output.append((char) (data[i] ^ key[i % key.length]));
		}

		return output.toString();
	}


	private Triad<char[], char[], char[]> createTriad(String sensKeyName, char[] sensEncryptedDataString) throws MissingPasswordFile{
		Triad<char[], char[], char[]> data = new Triad<>();
		String readData = new String(BASE64Encoder.encoder().decodeToBytes(sensEncryptedDataString), Charset.forName("UTF-8"));
		String deobfuscateSensData = encryptDecrypt(sensKeyName.toCharArray(), readData.toCharArray());
		// split drops trailing empty strings, so an empty third part leaves fewer than three
		// entries and is reported as corrupted; parts beyond the third are ignored.
		String[] dataToUse = deobfuscateSensData.split(lineSeparator);
		if(dataToUse.length < 3) {
			throw new MissingPasswordFile("Password data has been corrupted!");
		}
		data.setFirst(dataToUse[0].toCharArray());
		data.setSecond(dataToUse[1].toCharArray());
		data.setThird(dataToUse[2].toCharArray());
		return data;
	}

	private Triad<char[], char[], char[]> loadObjectsFromFile(String sensKeyName) throws MissingPasswordFile {
		File sensDataFile = this.sensStorageFile;
		// A missing or zero-length file and an absent key both give MissingPasswordFile, which the
		// one-argument decrypt rewraps as EncryptionException.
		if (!sensDataFile.exists() || sensDataFile.length() == 0) {
			throw new MissingPasswordFile("No password file found since you have not connected SUM to Empower.");
		}

		Triad<char[], char[], char[]> data = new Triad<>();
		Properties properties = new Properties();
		try {
			properties.load(new FileInputStream(sensDataFile));
			if (!properties.containsKey(sensKeyName)) {
				throw new MissingPasswordFile("No password file found since you have not connected SUM to Empower.");
			}
			String sensEncryptedDataString = properties.getProperty(sensKeyName);
			data = createTriad(sensKeyName,sensEncryptedDataString.toCharArray());
		} catch (IOException e) {
			throw new MissingPasswordFile(e);
		}

		return data;
	}
}
