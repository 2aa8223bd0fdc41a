/*
 * Downloads a local file artifact through a file: URI, using the downloader given for the LNXAMD64
 * platform. The first test checks that the bytes arrive unchanged when the expected MD5 matches.
 * The second checks that a wrong expected MD5 gives an ERROR status whose message names that
 * expected value.
 */
package com.zallador.plm.sd.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloaderTest {

	@TempDir
	Path dir;

	private File artifact() throws Exception {
		// 85 000 bytes: the 17-character text repeated 5000 times.
		byte[] content = "artifact content ".repeat(5000).getBytes(StandardCharsets.UTF_8);
		return Files.write(dir.resolve("plugins-a_1.0.0.jar"), content).toFile();
	}

	@Test
	void downloadsFileArtifactAndChecksItsDigest() throws Exception {
		File file = artifact();
		ArtifactDownloader downloader = Downloader.getInstance("LNXAMD64");
		// The expected value comes from the same calcMD5 over the file, with the flag off, so the
		// check must pass.
		downloader.setDigestCalculater(ChecksumValidator::calcMD5, ChecksumValidator.calcMD5(file, false));
		ByteArrayOutputStream target = new ByteArrayOutputStream();

		IStatus status = downloader.download(file.toURI(), (int) file.length(), target, new NullProgressMonitor());

		assertTrue(status.isOK(), status.toString());
		assertArrayEquals(Files.readAllBytes(file.toPath()), target.toByteArray());
	}

	@Test
	void downloadWithWrongDigestFails() throws Exception {
		File file = artifact();
		ArtifactDownloader downloader = Downloader.getInstance("LNXAMD64");
		downloader.setDigestCalculater(ChecksumValidator::calcMD5, "0123456789abcdef0123456789abcdef");

		// Here a null progress monitor is passed instead of a NullProgressMonitor.
		IStatus status = downloader.download(file.toURI(), (int) file.length(), new ByteArrayOutputStream(), null);

		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getMessage().contains("0123456789abcdef0123456789abcdef"), status.getMessage());
	}
}
