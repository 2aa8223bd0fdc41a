package com.wm.distman.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the installer framework's MagicNumbers: decides whether a file is executable by
 * comparing its first bytes with the hex signatures of scripts and of the platform's binaries.
 * An unknown platform counts every readable file as executable.
 */
public class MagicNumbers {

	private static final int MAGIC_BYTES = 32;

	// shebang
	private static final String[] SCRIPTS = { "23", "2020", "0a" };

	private static final Map<String, String[]> BINARIES = new HashMap<>();
	static {
		BINARIES.put("LNX", new String[] { "7f454c46", "4d5a90" });
		BINARIES.put("LNXAMD64", new String[] { "7f454c46" });
		BINARIES.put("OSX", new String[] { "cafebabe", "cffaedfe07", "cefaedfe07" });
		BINARIES.put("SOLAMD64", new String[] { "7f454c46" });
		BINARIES.put("AIX", new String[] { "01df", "01f7" });
		BINARIES.put("AS400", new String[] { "01df", "01f7" });
		BINARIES.put("HP11", new String[] { "021001", "021401", "020b01", "7f454c46" });
		BINARIES.put("HP11IT", new String[] { "7f454c460102010101", "7f454c460202010101", "02100108051240",
				"0210010e051240", "02140107051240", "02140108051240", "0214010e051240", "020b010e051240" });
		BINARIES.put("LNXS390X", new String[] { "7f454c46010201", "7f454c46020201", "4d5a90" });
		BINARIES.put("SOL", new String[] { "7f454c46010201", "7f454c46020201" });
	}

	private final String platform;

	public MagicNumbers(String platform) {
		this.platform = platform;
	}

	public MagicNumbers() {
		this(null);
	}

	public boolean isExecutable(File file) throws IOException {
		if (file == null || !file.isFile() || !file.canRead()) {
			return false;
		}
		String[] binaries = BINARIES.get(platform);
		if (binaries == null) {
			return true;
		}
		byte[] head = new byte[MAGIC_BYTES];
		try (InputStream in = new FileInputStream(file)) {
			int total = 0;
			int n;
			while (total < MAGIC_BYTES && (n = in.read(head, total, MAGIC_BYTES - total)) != -1) {
				total += n;
			}
		}
		return matches(head, SCRIPTS) || matches(head, binaries);
	}

	private static boolean matches(byte[] head, String[] signatures) {
		for (String signature : signatures) {
			boolean match = true;
			for (int i = 0; i < signature.length(); i += 2) {
				if ((head[i / 2] & 0xff) != Integer.parseInt(signature.substring(i, i + 2), 16)) {
					match = false;
					break;
				}
			}
			if (match) {
				return true;
			}
		}
		return false;
	}
}
