package com.zallador.plm.sd.common;

import com.zallador.plm.sd.common.api.FunctionThrow;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.wm.distman.install.DistManUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Tools for checksum validation.
 * 
 *
 */
public final class ChecksumValidator {
	
	private static final String PLUGIN_ID = ChecksumValidator.class.getName();
	
	private static final String ERROR_MSG = "Source reported checksum '%s' for file '%s' but got '%s' after download";
	private static final String ERROR_MSG_STREAM = "Source reported checksum '%s' does not match '%s' after download";
	
	private static final Logger logger = LoggerFactory.getLogger(ChecksumValidator.class);
	
	/**
	 * Read once when the class loads, so later changes to the setting do not affect this class.
	 */
	private static final boolean isMD5Preffered = Settings.isMD5Preffered();
	
	public static final int CHECKSUM_FAILED = 187;
	 
	private ChecksumValidator() {
		// Private constructor to enforce static class usage
	}
	
	/**
	 * Tries to verify the checksum of a file against the provided SHA256 and MD5.
	 * If SHA256 is present and MD5 is not preferred, {@link #calculateSHA256(File, String)} is called, 
	 * otherwise {@link #calculateMD5(File, String)}. 
	 * 
	 * In case the method tries to calculate only MD5 (reason: No SHA256 present or MD5 preferred) and 
	 * there is no MD5 set, OK Status is returned.
	 * 
	 * @param file
	 * @param sha256
	 * @param md5
	 * @return
	 */
	public static IStatus verifyFileChecksum( File file, String sha256, String md5) {
		
		IStatus result = Status.OK_STATUS;
		
		// With validation off, the file is never read.
		if ( !Settings.isChecksumValidationEnabled() ) {
			return result;
		}
		try {		
			
			// When MD5 is preferred, a supplied SHA-256 is ignored. If md5 is then empty, the
			// result is OK.
			if ( StringUtils.isNotNullAndEmpty(sha256) && !isMD5Preffered ) {
				result = calculateSHA256(file, sha256);			
			}
			else if (StringUtils.isNotNullAndEmpty(md5)) {
				result = calculateMD5(file, md5); 							
			}
			else {
					result = new Status(IStatus.OK, PLUGIN_ID, "Neither sha256, neither md5 is provided");		
			}
		}
		catch( IOException io ) {
			// I/O failures become an ERROR status and are not rethrown.
			result = new Status(IStatus.ERROR, PLUGIN_ID, "Cannot calculate checksum for " + io.getMessage(), io );
		}
		
		return result;
	}

	/**
	 * Common checksum validation for any file by comparing a source checksum against the 
	 * checksum of the file on the file system.
	 * 
	 * @param file
	 * @param md5
	 * @return
	 * @throws IOException
	 */
	public static IStatus calculateMD5(File file, String md5)
			throws IOException {
		IStatus result;
		String fileMD5 = null;
		
		result = Status.OK_STATUS;
	
		// The suffix check is case-sensitive, so ".JAR" gets the whole-file MD5. For archives the
		// digest covers the entry metadata rather than the raw bytes. A repacked archive with the
		// same entries therefore still matches.
		if (file.getName().endsWith(".jar") || file.getName().endsWith(".zip")) {
			 fileMD5 = calcMD5(file, true);			
		}
		// If fileMD5 is not calculated because 
		// the file is not an archive or the archive has no entries, 
		// use the standard algorithm.
		if ( fileMD5 == null ) {
			fileMD5 = calcMD5(file, false);
		}
	
		// md5 must be non-null. The comparison is exact and case-sensitive.
		if (!md5.equals(fileMD5)) {
			result = new Status(IStatus.ERROR, PLUGIN_ID,
					String.format(ERROR_MSG, md5, file, fileMD5));
		}
		return result;
	}
	
	/**
	 * Calculates digest of the input pipe and compares it with the provided source digest.
	 * If the source digest or the digest function is missing, the input is read and OK status is returned.
	 * 
	 * @param pis
	 * @param sourceDigest
	 * @param digest
	 * @return
	 * @throws IOException
	 */
	public static Callable<IStatus> verifyDigest(final PipedInputStream pis, final String sourceDigest, final FunctionThrow<InputStream, String, IOException> digest) throws IOException {

		// A piped stream must be read on a different thread from its writer, so the check is
		// returned as a task rather than run here.
		return new Callable<IStatus>() {

			@Override
			public IStatus call() throws IOException {

				IStatus result = Status.OK_STATUS;

				if (!Settings.isChecksumValidationEnabled()) {
					return result;
				}

				if (pis == null) {
					return result;
				}

				if (!StringUtils.isNullOrEmpty(sourceDigest) && digest != null) {
					String streamDigest = digest.apply(pis);

					if (!sourceDigest.equals(streamDigest)) {
						result = new Status(IStatus.ERROR, PLUGIN_ID, String.format(ERROR_MSG_STREAM, sourceDigest,
								streamDigest));
					}

				} else {
					// The pipe is drained even when there is nothing to compare, so the writing
					// side does not block on a full pipe.
					emptyDigest(pis);
					result = new Status(IStatus.OK, PLUGIN_ID, "MD5 is not provided");
				}

				return result;
			}

		};

	}
	
	private static void emptyDigest(PipedInputStream pis) throws IOException
	{
		logger.debug("Using empty digest.");
		byte[] buffer = new byte[8192];
		// Reads until end of stream, where read returns -1.
		while (pis.read(buffer, 0, buffer.length) > 0) {
			// do nothing
		}
	}

	/**
	 * Common checksum validation for any file by comparing a source checksum against the 
	 * checksum of the file on the file system.
	 * 
	 * @param file
	 * @param sha256
	 * @return
	 * @throws IOException
	 */
	public static IStatus calculateSHA256(File file, String sha256)
			throws IOException {
		IStatus result;
		String fileSha256 = null;
		result = Status.OK_STATUS;
		fileSha256 = DistManUtils.calcSHA256(file);

		if (!sha256.equals(fileSha256)) {
			result = new Status(IStatus.ERROR, PLUGIN_ID,
					String.format(ERROR_MSG, sha256, file, fileSha256));
		}
		return result;
	}
	
	/**
	 * Delegate for {@link DistManUtils#calcSHA256(File)}. Calculates SHA-256 for a file.
	 * 
	 *
	 */
	public static String calculateSHA256(File file) throws IOException {
		return DistManUtils.calcSHA256(file);
	}
	
	/**
	 * Common checksum calculation for any stream.
	 *  
	 * @param is
	 * @return - empty string if in some peculiar situation you don't have the algorithm
	 * @throws IOException
	 */
	public static String calcMD5( InputStream is) throws IOException {

		// Returns "" when MD5 is unavailable, so any real expected checksum will then mismatch.
		MessageDigest md5Digest;
		try {
			md5Digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			logger.error("No MD5 algorithm exists", e);
			return "";
		}

		byte[] buffer = new byte[16384]; // try with 16k buffer
		
		int bytesRead;
		// Reads to end of stream but does not close it; the caller owns the stream.
		while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
			md5Digest.update(buffer, 0, bytesRead);
		}
		
		byte[] md5Bytes = md5Digest.digest();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < md5Bytes.length; i++) {
			// The 0xFF mask turns the signed byte into 0..255, and single digits are zero-padded.
			// Example: byte 0x0A gives "0a". The result is always 32 lowercase hex characters.
			String hex = Integer.toHexString(0xFF & md5Bytes[i]);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}

		return sb.toString();
	}
	
	/**
	 * Calculates the MD5 of a file. If the boolean calcEntries is specified, only the entries
	 * in the file will be used for the calculation.
	 * 
	 * @param zipFilename
	 * @param calcEntries - the boolean specifies if only the entries of the ZIP archive to be used.
	 * @return - null if the ZIP archive has no entries
	 * @throws IOException
	 */
	public static String calcMD5(File zipFilename, boolean calcEntries)
			throws IOException {
		
		logger.trace("calcMD5 on {} only entries {}", zipFilename, String.valueOf(calcEntries));
		
		if ( !calcEntries ) {
			return DistManUtils.calcMD5(zipFilename);
		}
		
		String md5 = null;
		File tmpFile = File.createTempFile("zipentries", ".txt");
		// Early returns and exceptions skip the delete below, so the temp file is also marked for
		// removal at JVM exit.
		tmpFile.deleteOnExit();
		
		List<String> entryVec = new ArrayList<String>();
		
		try (ZipFile zf = new ZipFile(zipFilename)) {
			// An empty archive returns null, and calculateMD5 then falls back to the whole-file
			// MD5.
			if (0 == zf.size()) {
				return null;
			}
			
			for ( Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); ) {
				ZipEntry ze = e.nextElement();
				
				String entryName = ze.getName();
				
				boolean ascii = true;
				
				for ( int i = 0; i < entryName.length(); i++ ) {
					char ch = entryName.charAt(i);
					int ich = (int)ch;
					
					// Any char above 127 is non-ASCII.
					if ( ich >> 7 != 0 ) {
						ascii = false;
						break;
					}				
				}
				
				if ( !ascii ) {
					StringBuilder debugBuf = new StringBuilder();
					debugBuf.append("DMU> MD5: entry ");
					debugBuf.append(entryName);
					debugBuf.append(" contains non-ASCII characters, encode");
					logger.debug(debugBuf.toString());
					
					// The greedy first group makes each pass replace the last remaining non-ASCII
					// char. The loop ends when none are left. Example: "café.txt" becomes
					// "caf?.txt".
					do {
						// pattern looks for a non-ASCII char and replaces it with ?
						Pattern p = Pattern.compile("(.*)([^\\p{ASCII}])(.*)");
						Matcher m = p.matcher(entryName);
						
						if ( m.matches() ) {
							logger.debug("DMU> replace 1 non-ASCII char with ?");
							StringBuilder replaceBuf = new StringBuilder();
							replaceBuf.append(m.group(1));
							replaceBuf.append("?");
							replaceBuf.append(m.group(3));
							entryName = replaceBuf.toString();
						} else {
							ascii = true;
						}
					} while ( !ascii );
					debugBuf = new StringBuilder();
					debugBuf.append("DMU> encoded entry name is ");
					debugBuf.append(entryName);
					logger.debug(debugBuf.toString());
				}
				
				
				/*
				 * Each entry string holds size, compressed size, CRC and name,
				 * which is sufficient to determine that the zip file has been modified.
				 */
				String entryString = Long.toString(ze.getSize())
					+ "," + Long.toString(ze.getCompressedSize())
					+ "," + StringUtils.padString( Long.toHexString(ze.getCrc()), 8 )
					+ "," + entryName;

				// The newline is part of the sorted string. Sorting is lexicographic, so "10,..."
				// sorts before "9,...". Only a deterministic order is needed.
				entryVec.add(entryString + "\n");
			}
		}

		/*
		 * The entries are sorted so that archives containing the same set of
		 * entries in a different order produce the same MD5.
		 */
		Collections.sort(entryVec);
		
		// Names were reduced to ASCII above. With an ASCII-compatible default charset, the bytes
		// written, and so the MD5, do not depend on the platform.
		try(FileWriter fw = new FileWriter(tmpFile)) {
			for (String string : entryVec) {
				fw.write(string);
			}						
		}
		
		md5 = DistManUtils.calcMD5(tmpFile);
		
		// A failed delete is only logged and does not change the result.
		if ( ! tmpFile.delete() ) {
			logger.info("DMU> cannot delete file {}", tmpFile.getAbsolutePath());
		}
		
		return md5; 
		
	}
}
