package com.wm.distman.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the installer framework's DistManUtils: checksums, the platform codes the
 * installer knows, the current platform and message formatting.
 */
public final class DistManUtils {

	/** Platform codes and their readable names. */
	private static final Map<String, String> PLATFORMS = new LinkedHashMap<>();
	static {
		PLATFORMS.put("AIX", "IBM AIX");
		PLATFORMS.put("HP11IT", "HP HP-UX Intel Itanium");
		PLATFORMS.put("LNX", "Linux x86");
		PLATFORMS.put("LNXAMD64", "Linux RHEL and SLES x86-64");
		PLATFORMS.put("LNXS390X", "Linux RHEL and SLES IBM System z");
		PLATFORMS.put("OSX", "Apple Mac OSX");
		PLATFORMS.put("SOL", "Sun Solaris SPARC");
		PLATFORMS.put("SOLAMD64", "Sun Solaris x86-64");
		PLATFORMS.put("W64", "Microsoft Windows x86-64");
		PLATFORMS.put("WNT", "Microsoft Windows x86");
	}

	private DistManUtils() {
	}

	/** @return the codes of all platforms the installer supports */
	public static String[] supportedPlatforms() {
		return PLATFORMS.keySet().toArray(new String[0]);
	}

	/** @return the readable name of a platform code, null for an unknown code */
	public static String getPlatformDescription(String platform) {
		return platform == null ? null : PLATFORMS.get(platform);
	}

	/** @return the platform code of this machine, e.g. LNXAMD64 */
	public static String pkgString() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.US);
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.US);
		boolean is64 = arch.contains("64");
		if (os.startsWith("windows")) {
			return is64 ? "W64" : "WNT";
		} else if (os.startsWith("mac")) {
			return "OSX";
		} else if (os.startsWith("aix")) {
			return "AIX";
		} else if (os.startsWith("hp-ux")) {
			return "HP11IT";
		} else if (os.startsWith("sunos") || os.startsWith("solaris")) {
			return arch.contains("sparc") ? "SOL" : "SOLAMD64";
		} else if (os.startsWith("linux")) {
			if (arch.startsWith("s390")) {
				return "LNXS390X";
			}
			return is64 || "x86".equals(arch) ? "LNXAMD64" : "LNX";
		}
		return null;
	}

	/**
	 * @return the platform code of an image entry that is a package (a build module zip named
	 *         "e2ei,11,&lt;build&gt;,&lt;module&gt;-&lt;platform&gt;-&lt;part&gt;.zip"), e.g. LNXAMD64, ALL or
	 *         UNIX; null for any other entry
	 */
	public static String pkgOS(String entry) {
		String name = entry.substring(entry.lastIndexOf('/') + 1);
		if (!name.endsWith(".zip")) {
			return null;
		}
		String[] parts = name.substring(name.lastIndexOf(',') + 1, name.length() - 4).split("-");
		return parts.length > 2 ? parts[parts.length - 2] : null;
	}

	public static boolean isAnyWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.US).startsWith("windows");
	}

	public static boolean isAIX() {
		return "AIX".equals(pkgString());
	}

	public static boolean isLinuxS390X() {
		return "LNXS390X".equals(pkgString());
	}

	/**
	 * Formats the message under key of the bundle with the arguments; the key itself stands in
	 * for a missing bundle or message.
	 */
	public static String msg(ResourceBundle rb, String key, Object... args) {
		String pattern = key;
		if (rb != null) {
			try {
				pattern = rb.getString(key);
			} catch (MissingResourceException e) {
				pattern = key;
			}
		}
		return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
	}

	/** @return the lower-case hex MD5 of the file */
	public static String calcMD5(File file) throws IOException {
		return digest(file, "MD5");
	}

	/** @return the lower-case hex MD5 of the file, or of its sorted entry list when calcEntries is set (null for an empty archive) */
	public static String calcMD5(File file, boolean calcEntries) throws IOException {
		if (!calcEntries) {
			return calcMD5(file);
		}
		List<String> entries = new ArrayList<>();
		try (ZipFile zf = new ZipFile(file)) {
			if (zf.size() == 0) {
				return null;
			}
			for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
				ZipEntry ze = e.nextElement();
				entries.add(ze.getSize() + "," + ze.getCompressedSize() + ","
						+ String.format("%08x", ze.getCrc()) + ","
						+ ze.getName().replaceAll("[^\\p{ASCII}]", "?") + "\n");
			}
		}
		Collections.sort(entries);
		MessageDigest md = newDigest("MD5");
		for (String entry : entries) {
			md.update(entry.getBytes());
		}
		return hex(md.digest());
	}

	/** @return the lower-case hex SHA-256 of the file */
	public static String calcSHA256(File file) throws IOException {
		return digest(file, "SHA-256");
	}

	private static String digest(File file, String algorithm) throws IOException {
		MessageDigest md = newDigest(algorithm);
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
		}
		return hex(md.digest());
	}

	private static MessageDigest newDigest(String algorithm) throws IOException {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
