/*
 * Tests ChecksumValidator.verifyFileChecksum against digests computed here with MessageDigest. A
 * matching SHA-256 passes and an altered one gives ERROR. For a zip archive, the MD5 that passes
 * is the one calcMD5 gives with its flag set, while the plain MD5 of the file bytes is rejected.
 */
package com.zallador.plm.sd.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksumValidatorTest {

	@TempDir
	Path dir;

	/**
	 * Lower-case hex of the digest over all bytes of the file, using the given algorithm name.
	 */
	private static String digest(String algorithm, File file) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file.toPath())));
	}

	@Test
	void validatesSha256AndRejectsWrongChecksum() throws Exception {
		File file = Files.write(dir.resolve("content.txt"), "some content".getBytes(StandardCharsets.UTF_8)).toFile();
		String sha256 = digest("SHA-256", file);

		assertTrue(ChecksumValidator.verifyFileChecksum(file, sha256, null).isOK());

		// Replaces every occurrence of the first hex digit with 'a', or with 'b' when it already
		// is 'a', so the value always differs; for example "3f3c" becomes "afac".
		IStatus wrong = ChecksumValidator.verifyFileChecksum(file, sha256.replace(sha256.charAt(0), sha256.charAt(0) == 'a' ? 'b' : 'a'), null);
		assertEquals(IStatus.ERROR, wrong.getSeverity());
	}

	@Test
	void archiveMd5IsTakenOverItsEntries() throws Exception {
		File zip = dir.resolve("bundle.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write("a".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		// The value computed with the flag set is the one the next assertion expects
		// verifyFileChecksum to accept for the archive.
		String entriesMd5 = ChecksumValidator.calcMD5(zip, true);

		assertTrue(ChecksumValidator.verifyFileChecksum(zip, null, entriesMd5).isOK());
		assertEquals(IStatus.ERROR, ChecksumValidator.verifyFileChecksum(zip, null, digest("MD5", zip)).getSeverity());
	}
}
