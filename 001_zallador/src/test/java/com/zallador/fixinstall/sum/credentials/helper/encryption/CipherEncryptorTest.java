/*
 * Tests CipherEncryptor on a fresh temporary SUM home per test. A value stored by one instance
 * must be readable by a new instance on the same UpdateManager path. It must not appear as plain
 * text in the store file. A key that was never stored must fail with an EncryptionException caused
 * by MissingPasswordFile.
 */
package com.zallador.fixinstall.sum.credentials.helper.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.MissingPasswordFile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherEncryptorTest {

	@TempDir
	Path sumHome;

	@Test
	void storedSecretIsReadBackByANewEncryptorAndNotKeptInPlainText() throws Exception {
		String updateManager = sumHome.resolve("UpdateManager").toString();
		new CipherEncryptor(updateManager).encryptAndStore("proxy", "pr0xy-s3cret".toCharArray());

		// The test expects the store at UpdateManager/store/.shadow, so moving that file breaks
		// this check.
		Path shadow = sumHome.resolve("UpdateManager/store/.shadow");
		assertFalse(new String(Files.readAllBytes(shadow), StandardCharsets.UTF_8).contains("pr0xy-s3cret"));
		// A second instance reads the value, so the check covers what was written to disk, not
		// state held by the first one.
		assertArrayEquals("pr0xy-s3cret".toCharArray(), new CipherEncryptor(updateManager).decrypt("proxy"));
	}

	@Test
	void unknownKeyIsAnEncryptionError() throws Exception {
		String updateManager = sumHome.resolve("UpdateManager").toString();
		// Storing another key first means decrypt meets an existing store that lacks the requested
		// key.
		new CipherEncryptor(updateManager).encryptAndStore("empower.user", "someone".toCharArray());

		EncryptionException e = assertThrows(EncryptionException.class,
				() -> new CipherEncryptor(updateManager).decrypt("empower.pass"));
		assertInstanceOf(MissingPasswordFile.class, e.getCause());
	}
}
