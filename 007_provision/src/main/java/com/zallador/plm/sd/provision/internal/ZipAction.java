package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 *
 * Zips the files and folders a subclass collects into a target archive. A folder is archived with all
 * its content; each entry is named relative to the parent of its source, so unzipping the archive into
 * a folder gives every source back under its own name. Sources that do not exist are skipped.
 *
 */
public abstract class ZipAction extends ProvisioningActionBase {

	File dstFile;

	/**
	 *
	 * @param dstFile
	 *            the File instance of the target archive
	 */
	protected ZipAction(File dstFile) {
		Utils.notNull(dstFile, "dstFile");
		this.dstFile = dstFile;
	}

	/**
	 * @return the files and folders to archive
	 */
	protected abstract Set<File> collectInitialSources();

	@Override
	protected void doRun() throws ProvisioningException {
		// A relative target such as "config.zip" has no parent File; the absolute form always has
		// one, so its folder can be created.
		File dstDir = dstFile.getAbsoluteFile().getParentFile();
		dstDir.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dstFile))) {
			// Each source gets an entry under its own name, so unzipping into a folder puts it
			// directly in that folder.
			for (File source : collectInitialSources()) {
				add(zip, source, source.getName());
			}
		} catch (IOException e) {
			throw new ProvisioningException(String.format("Failed to zip into %s", dstFile.getAbsolutePath()), e);
		}
	}

	private static void add(ZipOutputStream zip, File file, String name) throws IOException {
		if (file.isDirectory()) {
			// The trailing slash marks a folder entry, which keeps empty folders in the archive.
			zip.putNextEntry(new ZipEntry(name + '/'));
			zip.closeEntry();
			File[] children = file.listFiles();
			// listFiles gives null when the folder cannot be read; such a folder is archived
			// empty, not failed.
			for (int i = 0; children != null && i < children.length; i++) {
				add(zip, children[i], name + '/' + children[i].getName());
			}
		} else if (file.exists()) {
			zip.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), zip);
			zip.closeEntry();
		}
	}
}
