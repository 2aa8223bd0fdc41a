package com.wm.distman.install;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the installer framework's InstallImageReader: reads an installation image (a zip
 * archive).
 */
public class InstallImageReader {

	private final File image;

	public InstallImageReader(File image) {
		this.image = image;
	}

	/** @return the size of the entry, -1 when the image has no such entry or cannot be read */
	public long getImageEntrySize(String entryName) {
		try (ZipFile zip = new ZipFile(image)) {
			ZipEntry entry = zip.getEntry(entryName);
			return entry == null ? -1 : entry.getSize();
		} catch (IOException e) {
			return -1;
		}
	}

	/** @return a validator thread, not yet started, that checks every entry of the image */
	public InstallImageValidator validateImage(Object owner) {
		return new InstallImageValidator(image);
	}
}
