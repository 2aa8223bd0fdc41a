package com.zallador.plm.sd.repository.manager.internal;

import ch.enterag.utils.zip.EntryInputStream;
import ch.enterag.utils.zip.Zip64File;

import com.zallador.plm.sd.repository.manager.utils.RepoManUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ImageImporterHelper {

	/**
	 * A line matches when it starts with at least three digits and one whitespace; group 2 is the
	 * rest, e.g. "123 plugins/a.jar" gives "plugins/a.jar".
	 */
	private static final String					FILENAME_EXTRACTOR_REGEX	= "(^\\d{3,}\\s)(.*)";	// \\s means any whitespace character
	private static final Pattern 				FILENAME_EXTRACTOR_PATTERN	= Pattern.compile(FILENAME_EXTRACTOR_REGEX);
	
	public ImageImporterHelper() {
	}

	/**
	 * Indicates, if the given build module is P2 or not.
	 * 
	 * @param commentBlock
	 * @return <code>true</code>, if the file names listed in the comment block indicate P2 content
	 * @throws IOException
	 */
	public boolean isP2BuildModule(InputStream commentBlock) throws IOException {
		try (InputStreamReader inputReader = new InputStreamReader(commentBlock)) {

			try (BufferedReader reader = new BufferedReader(inputReader)) {
				String line = null;
				// One chooser for all lines, so files from different lines are compared by
				// directory.
				P2_BuildModuleChooser p2Chooser = new P2_BuildModuleChooser();
				
				while ((line = reader.readLine()) != null) {
					Matcher matcher = FILENAME_EXTRACTOR_PATTERN.matcher(line);
					if (matcher.find() || matcher.groupCount() > 2) {
						String fileName = matcher.group(2);
						p2Chooser.addFile(fileName);

						if (p2Chooser.isP2())
							return true;
					}

				}
			}
		}
		return false;
	}
	
	/**
	 * <p>Indicates, if the given build module is P2 or not.</p>
	 * 
	 * @param buildModule
	 * @return <code>true</code>, if the comment block, the entries or a nested zip file indicate P2 content
	 * @throws ZipException
	 * @throws IOException
	 */
	public boolean isP2BuildModule(File buildModule) throws ZipException, IOException {
		try (ZipFile zip = new ZipFile(buildModule)) {
			ZipEntry commentBlock = zip.getEntry("___comment_block");
			if (commentBlock == null) // build modules without commentblock aren't p2
				return false;
			
			// The comment block is checked first; the entries are scanned only when it does not
			// show P2 content.
			if (isP2BuildModule(zip.getInputStream(commentBlock))) {
				return true;
			}
			Enumeration<? extends ZipEntry> zipEntries = zip.entries();
			P2_BuildModuleChooser p2Chooser = new P2_BuildModuleChooser();
			while (zipEntries.hasMoreElements()) {
				ZipEntry zipEntry = zipEntries.nextElement();
				// is nested zip file
				if (zipEntry.getName().endsWith(".zip")) {
					// A fresh chooser per nested zip keeps its directories apart from the outer
					// entries and from other nested zips.
					P2_BuildModuleChooser innerP2Chooser = new P2_BuildModuleChooser();
					try (ZipInputStream zis = new ZipInputStream(zip.getInputStream(zipEntry))) {
						ZipEntry innerZipEntry = zis.getNextEntry();
						
						while (innerZipEntry != null) {
							innerP2Chooser.addFile(innerZipEntry.getName());
							if (innerP2Chooser.isP2())
								return true;
							innerZipEntry = zis.getNextEntry();
						}
					}
				}
				// The nested zip's own name is also recorded in the outer chooser.
				p2Chooser.addFile(zipEntry.getName());
				if (p2Chooser.isP2())  // returns true, if a directory holds two repository files with the same extension
					return true;
			}
		}
		return false;
	}
	
	
	
	/**
	 * Extract the file with the given <code>strEntryFileName</code> from the 
	 * <code>zip64File</code> to the <code>fileTarget</code>.
	 * 
	 * @param strEntryFileName
	 * @param zip64File
	 * @param fileTarget
	 * @throws FileNotFoundException
	 * @throws ZipException
	 * @throws IOException
	 */
	public void extractFileFromImage(String strEntryFileName, Zip64File zip64File, File fileTarget) throws FileNotFoundException, ZipException, IOException {
		try (EntryInputStream in = zip64File.openEntryInputStream(strEntryFileName)) {
			// An existing target file is truncated and overwritten.
			try (FileOutputStream fos = new FileOutputStream(fileTarget)) {
				int iReadBytes = 0;
				byte[] arrbBuffer = new byte[4096];
				// Copying stops as soon as read returns 0 or -1.
				while ((iReadBytes = in.read(arrbBuffer)) > 0) {
					fos.write(arrbBuffer, 0, iReadBytes);
				}
			}
		}
	}
	
	
	
	/**
	 * Marks P2 once two repository files in the same directory share an extension; the flag never
	 * resets.
	 */
	private static class P2_BuildModuleChooser{
		Map<String,String> dirExtMapping = new HashMap<>();
		private boolean isP2;
		
		public void addFile(String fileName) {
			if (RepoManUtils.isRepoContent(fileName)) {
				// Files without a "/" in their name are grouped under the empty directory name.
				String directoryName = "";
				String fileExt = RepoManUtils.getFileExtension(fileName);
				String[] splitted = fileName.split("/");
				if (splitted.length > 1)
					directoryName = splitted[splitted.length -2];
				// Only the extension most recently stored for the directory is compared, so
				// "a/x.jar", "a/y.xml", "a/z.jar" does not set the flag.
				if (dirExtMapping.containsKey(directoryName) && dirExtMapping.get(directoryName).equals(fileExt)) {
					// found two files with the same extension in one directory
					isP2 = true;
				}
				dirExtMapping.put(directoryName, fileExt);
			}
		}
		
		public boolean isP2(){
			return isP2;
		}
	}

}
