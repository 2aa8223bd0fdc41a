package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Unzips component archives and images, zips directories and writes the empty p2 jars of an image.
 */
public class ZipTool {

	private static final String ARTIFACTS_XML = "artifacts.xml";

	/**
	 * An empty repository: size 0, no entries and an empty name.
	 */
	private static final String EMPTY_ARTIFACT_REPOSITORY = "<?xml version='1.0' encoding='UTF-8'?>\n"
			+ "<?artifactRepository version='1.1.0'?>\n"
			+ "<repository name='' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>\n"
			+ "  <artifacts size='0'/>\n</repository>\n";

	private static final String EMPTY_METADATA_REPOSITORY = "<?xml version='1.0' encoding='UTF-8'?>\n"
			+ "<?metadataRepository version='1.1.0'?>\n"
			+ "<repository name='' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>\n"
			+ "  <units size='0'/>\n</repository>\n";

	/** Files collected by generateFileList, relative to the source directory. */
	private final List<String> fileList = new ArrayList<>();

	/**
	 * Extracts zipFile into outputFolder, keeping the entry paths, and hands each extracted file to
	 * the modification helper. Each include filter is "" (every entry), "dir:" (the entries under
	 * dir) or "dir:file" (the entry dir/file); no filter at all extracts every entry.
	 */
	public static void unZipIt(String zipFile, String outputFolder, List<String> include,
			IFileModificationHelper helper) throws Exception {
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Filtered entries are skipped before any check and never touch the disk.
				if (!isIncluded(entry.getName(), include)) {
					continue;
				}
				File target = new File(outputFolder, entry.getName());
				// An entry such as "../x" that normalises outside outputFolder ends the whole
				// extraction with an IOException. Files written before it stay.
				if (!target.toPath().toAbsolutePath().normalize()
						.startsWith(new File(outputFolder).toPath().toAbsolutePath().normalize())) {
					throw new IOException("Entry is outside the output folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					// Directory entries are created but not passed to the helper.
					target.mkdirs();
					continue;
				}
				// Parents are created because entries may come without their directory entries.
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry)) {
					// Existing files are overwritten.
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				if (helper != null) {
					helper.performModification(target);
				}
			}
		}
	}

	private static boolean isIncluded(String entryName, List<String> include) {
		if (include == null || include.isEmpty()) {
			return true;
		}
		for (String filter : include) {
			int colon = filter.indexOf(':');
			// A filter without ":" matches only that exact entry name, e.g. "a/b.txt".
			if (filter.isEmpty() || (colon < 0 && entryName.equals(filter))) {
				return true;
			}
			if (colon >= 0) {
				// For example, "plugins:" matches every entry under plugins/, while
				// "plugins:x.jar" matches only plugins/x.jar. A second colon belongs to the file
				// part.
				String dir = filter.substring(0, colon) + "/";
				String file = filter.substring(colon + 1);
				if (file.isEmpty() ? entryName.startsWith(dir) : entryName.equals(dir + file)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects the files under node, as paths relative to source, for the next zipIt.
	 */
	public void generateFileList(File node, String source) {
		// Only files are listed, so empty directories never reach the zip. fileList is never
		// cleared, so each call adds to the earlier ones.
		if (node.isFile()) {
			String path = node.getAbsolutePath();
			fileList.add(path.substring(new File(source).getAbsolutePath().length() + 1));
		}
		File[] children = node.listFiles();
		if (children != null) {
			for (File child : children) {
				generateFileList(child, source);
			}
		}
	}

	/**
	 * Zips the files collected by generateFileList, read from source, into zipFile.
	 */
	public void zipIt(String zipFile, String source) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (String file : fileList) {
				SUMLogger.logDebug("File added: " + file);
				// Zip entry names use "/" whatever the platform separator.
				zos.putNextEntry(new ZipEntry(file.replace(File.separatorChar, '/')));
				Files.copy(new File(source, file).toPath(), zos);
				zos.closeEntry();
			}
		}
	}

	/**
	 * Writes a jar holding one empty p2 repository descriptor named entryName (artifacts.xml gets
	 * an artifact repository, any other name a metadata repository).
	 */
	public void createJar(String jarFile, String entryName) throws IOException {
		// Only the exact, case-sensitive name artifacts.xml selects the artifact form.
		String descriptor = ARTIFACTS_XML.equals(entryName) ? EMPTY_ARTIFACT_REPOSITORY : EMPTY_METADATA_REPOSITORY;
		// Resources close in reverse order, so the jar is finished before the file closes. The jar
		// gets no manifest.
		try (OutputStream out = new FileOutputStream(jarFile); JarOutputStream jar = new JarOutputStream(out)) {
			jar.putNextEntry(new ZipEntry(entryName));
			jar.write(descriptor.getBytes(StandardCharsets.UTF_8));
			jar.closeEntry();
		}
	}
}
