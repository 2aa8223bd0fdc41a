package com.wm.distman.install;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the installer framework's InstallImageValidator: a thread that reads every entry of
 * an installation image (the zip CRC check fails on damaged entries) and reports a problem.
 */
public class InstallImageValidator extends Thread {

	private final File image;
	private volatile boolean problem;
	private volatile String finalText = "";

	public InstallImageValidator(File image) {
		this.image = image;
	}

	@Override
	public void run() {
		byte[] buf = new byte[16384];
		try (ZipFile zip = new ZipFile(image)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				try (InputStream in = zip.getInputStream(entry)) {
					while (in.read(buf) != -1) {
						// reading checks the CRC
					}
				}
			}
			finalText = "Image " + image + " is valid.";
		} catch (IOException e) {
			problem = true;
			finalText = "Image " + image + " is damaged: " + e.getMessage();
		}
	}

	public boolean getProblem() {
		return problem;
	}

	public String getFinalText() {
		return finalText;
	}
}
