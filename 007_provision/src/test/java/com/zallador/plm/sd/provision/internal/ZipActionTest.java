/*
 * Round-trips a small folder tree through ZipFolderAction and UnzipArchiveAction. The config
 * folder holds a file and a nested sub/deeper file and is zipped to backup/config.zip. It is then
 * unzipped into restored. The checks expect restored/a.properties, not
 * restored/config/a.properties, so the folder's own name must not appear in the restored paths.
 */
package com.zallador.plm.sd.provision.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A backup archive (ZipFolderAction / ZipFilesAction) unzipped by UnzipArchiveAction, as
 * GenericDeploymentOperation backs up and restores a folder, gives the folder's content back.
 */
class ZipActionTest {

	@TempDir
	Path tmp;

	@Test
	void archivedFolderContentIsRestoredByUnzip() throws Exception {
		Path src = Files.createDirectories(tmp.resolve("config/sub/deeper"));
		Files.writeString(tmp.resolve("config/a.properties"), "a=1");
		Files.writeString(src.resolve("b.xml"), "<b/>");
		// The backup folder does not exist yet, so the zip action has to create it.
		File zip = tmp.resolve("backup/config.zip").toFile();

		ZipFolderAction zipAction = new ZipFolderAction(tmp.resolve("config").toFile(), zip);
		zipAction.run();
		assertNull(zipAction.lastError());
		UnzipArchiveAction unzip = new UnzipArchiveAction(zip, tmp.resolve("restored").toFile());
		unzip.run();
		assertNull(unzip.lastError());

		assertEquals("a=1", Files.readString(tmp.resolve("restored/a.properties")));
		// The nested file proves that subfolders two levels deep are kept.
		assertEquals("<b/>", Files.readString(tmp.resolve("restored/sub/deeper/b.xml")));
	}
}
