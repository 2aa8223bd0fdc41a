/*
 * Decides whether a file is executable by comparing its first 32 bytes with hex-string signatures
 * chosen by platform name; each platform's list is the shared script prefixes followed by its
 * native binary headers. The platform comes from the static override that main sets from
 * -fakePlatform, otherwise from the constructor string, and an unmatched name yields the
 * configurable default. main walks directory trees and either sets the execute bit on matching
 * files that lack it or prints OS-executable files that match no signature. readBytes reuses one
 * buffer, so each returned array is overwritten by the next read.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MagicNumbers
{
	/**
	 * Number of leading bytes read and compared; the longest signature here is 9 bytes, so 32
	 * covers every entry.
	 */
	private static final int MAGIC_BYTES = 32;
	/**
	 * Counts scanned non-empty files across all recursive calls and drives the progress line
	 * printed every 1000 files.
	 */
	private int scanCount = 0;
	
	/**
	 * Path prefixes the scan never descends into; the test is a plain startsWith on the absolute
	 * path.
	 */
	private static final String[] SKIP_DIRS = {"/home","/net","/active","/proc","/sys","/usr/bin/X11"};
	
	// shebang
	private static final String[] MN_ALL_SCRIPTS = { "23", "2020", "0a" };
	
	// ELF Linux 32-bit
	private static final String[] MN_LNX32_BIN = { "7f454c46", "4d5a90" };
	/**
	 * Per-platform signature lists are built in initMnArrays and stay null until it runs.
	 */
	private String[] mnLNX32;
	// ELF Linux 64-bit
	private static final String[] MN_LNXAMD64_BIN = { "7f454c46" };
	private String[] mnLNXAMD64;
	// Mac OS X
	// cafebabe "Universal" =Mach Fat File with Mach-O binary format within
	// cffaedfe "little-endian 64-bit" x86_64 Mach-O executable
	// cefaedfe "little-endian 32-bit" (32-bit Mach-O executable)
	private static final String[] MN_MACOSX_BIN = { "cafebabe", "cffaedfe07", "cefaedfe07" };
	private String[] mnMACOSX;	
	// ELF Solaris 64-bit
	private static final String[] MN_SOLAMD64_BIN = { "7f454c46" };
	private String[] mnSOLAMD64;	
	// AIX
	private static final String[] MN_AIX_BIN = { "01df", "01f7" };
	private String[] mnAIX;
	// AS400
	private static final String[] MN_AS400_BIN = { "01df", "01f7" };
	private String[] mnAS400;	
	// HP-UX 11 and 7f454c46 = ELF
	private static final String[] MN_HP11_BIN = { "021001", "021401", "020b01", "7f454c46" };
	private String[] mnHP11;	
	// HP-UX 11 on IT
	private static final String[] MN_HP11IT_BIN = { "7f454c460102010101", "7f454c460202010101", "02100108051240",
			"0210010e051240", "02140107051240", "02140108051240", "0214010e051240", "020b010e051240" };
	private String[] mnHP11IT;	
	// IBM LINUX zSeries 390
	private static final String[] MN_LNXS390X_BIN = { "7f454c46010201", "7f454c46020201", "4d5a90" };
	private String[] mnLNXS390X;	
	// Solaris ELF
	private static final String[] MN_SOL_BIN =  
	{ 
		"7f454c46010201",
		"7f454c46020201"
	};
	private String[] mnSOL;
	
	/**
	 * Shared read buffer that readBytes returns directly, so an earlier result changes when
	 * another file is read.
	 */
	private byte[] buf = new byte[MAGIC_BYTES];
	
	private boolean defaultExecutable = true;
	
	/**
	 * Static, so one -fakePlatform value applies to every instance, and it is checked before
	 * platformString.
	 */
	private static String fakePlatform;
	
	/**
	 * Null when the no-arg constructor is used; only fakePlatform or the default then decides.
	 */
	private String platformString;
	
	public MagicNumbers( String platform )
	{
		this.platformString = platform;
		initMnArrays();
	}
	
	public MagicNumbers()
	{
		initMnArrays();
	}

	/**
	 * Both constructors call this; without it every signature list is null.
	 */
	void initMnArrays()
	{
		mnLNX32 = concatArrays(MN_ALL_SCRIPTS,MN_LNX32_BIN);
		mnLNXAMD64 = concatArrays(MN_ALL_SCRIPTS,MN_LNXAMD64_BIN);
		mnMACOSX = concatArrays(MN_ALL_SCRIPTS,MN_MACOSX_BIN);
		mnSOLAMD64 = concatArrays(MN_ALL_SCRIPTS,MN_SOLAMD64_BIN);
		
		mnAS400 = concatArrays(MN_ALL_SCRIPTS,MN_AS400_BIN);
		mnAIX = concatArrays(MN_ALL_SCRIPTS,MN_AIX_BIN);
		
		mnHP11IT = concatArrays(MN_ALL_SCRIPTS,MN_HP11IT_BIN);
		mnHP11 = concatArrays(MN_ALL_SCRIPTS,MN_HP11_BIN);
		mnLNXS390X = concatArrays(MN_ALL_SCRIPTS,MN_LNXS390X_BIN);
		mnSOL = concatArrays(MN_ALL_SCRIPTS,MN_SOL_BIN);
	}
	
	/**
	 * Returns a new array holding anArray1's elements and then anArray2's; for example, 3 script
	 * prefixes plus 2 headers gives 5 entries.
	 */
	static <T> T[] concatArrays(T[] anArray1, T[] anArray2) {
		T[] result = Arrays.copyOf(anArray1, anArray1.length + anArray2.length);
		System.arraycopy(anArray2, 0, result, anArray1.length, anArray2.length);
		return result;
	}
	
	/**
	 * An unrecognised fakePlatform is ignored and the decision falls through to platformString;
	 * AIX and AS400 use identical lists.
	 */
	boolean isExecutable( byte[] byteArray )
	{
		if (fakePlatform != null)
		{
			if ("AS400".equals(fakePlatform))
				return isExecutable(byteArray,mnAS400);
			else if ("AIX".equals(fakePlatform))
				return isExecutable(byteArray,mnAIX);
			else if ("HP11".equals(fakePlatform))
				return isExecutable(byteArray,mnHP11);
			else if ("HP11IT".equals(fakePlatform))
				return isExecutable(byteArray,mnHP11IT);
			else if ("LNX".equals(fakePlatform))
				return isExecutable(byteArray,mnLNX32);
			else if ("LNXAMD64".equals(fakePlatform))
				return isExecutable(byteArray,mnLNXAMD64);
			else if ("LNXS390X".equals(fakePlatform))
				return isExecutable(byteArray,mnLNXS390X);
			else if ("OSX".equals(fakePlatform))
				return isExecutable(byteArray,mnMACOSX);
			else if ("SOL".equals(fakePlatform))
				return isExecutable(byteArray,mnSOL);
			else if ("SOLAMD64".equals(fakePlatform))
				return isExecutable(byteArray,mnSOLAMD64);
		}
		
		if ("AS400".equals(platformString))
			return isExecutable(byteArray,mnAS400);
		else if ("AIX".equals(platformString))
			return isExecutable(byteArray,mnAIX);
		else if ("HP11".equals(platformString))
			return isExecutable(byteArray,mnHP11);
		else if ("HP11IT".equals(platformString))
			return isExecutable(byteArray,mnHP11IT);
		else if ("LNX".equals(platformString))
			return isExecutable(byteArray,mnLNX32);
		else if ("LNXAMD64".equals(platformString))
			return isExecutable(byteArray,mnLNXAMD64);
		else if ("LNXS390X".equals(platformString))
			return isExecutable(byteArray,mnLNXS390X);
		else if ("OSX".equals(platformString))
			return isExecutable(byteArray,mnMACOSX);
		else if ("SOL".equals(platformString))
			return isExecutable(byteArray,mnSOL);
		else if ("SOLAMD64".equals(platformString))
			return isExecutable(byteArray,mnSOLAMD64);
		else 
			return defaultExecutable;
	}
 
	public void setDefaultExecutable( boolean defaultExecutable ) 
	{
		this.defaultExecutable = defaultExecutable;
	}
	
	public boolean getDefaultExecutable()
	{
		return this.defaultExecutable;
	}

	/**
	 * A signature matches when each hex pair equals the byte at the same position. For example,
	 * "7f454c46" checks bytes 0 to 3; at j=6, 6+2>=8 marks the last pair, so it matches. The first
	 * matching entry returns true. A signature longer than byteArray stops at the array end
	 * without matching, and an empty signature never matches.
	 */
	private boolean isExecutable(byte[] byteArray, String[] mnArray) {
		for (int i = 0; i < mnArray.length; i++) {
			boolean match = false;
			// j advances two hex characters per byte, so j/2 is the byte index.
			for (int j = 0; j < mnArray[i].length() && j / 2 < byteArray.length; j++, j++) {
				// Masking turns the signed byte into 0-255 so it can equal the parsed hex value;
				// for example, -1 becomes 255 and matches "ff".
				int byteInt = byteArray[j / 2] & 0xff; 
				int mnInt = Integer.parseInt(mnArray[i].substring(j, j + 2), 16); 
				if (byteInt != mnInt)
					break;
				else if (j + 2 >= mnArray[i].length()) {
					match = true;
					break;
				}
			}
			if (match)
				return true;
		}
		return false;
	}
	
	public byte[] readBytes( File file ) throws IOException
	{
		int bytesTotal = 0;
		FileInputStream fis = new FileInputStream(file);
		int bytesRead;
		// read may return fewer bytes than requested, so the loop continues until 32 bytes or end
		// of file; breaking at 32 avoids asking for zero bytes.
		while((bytesRead = fis.read(buf, bytesTotal, MAGIC_BYTES-bytesTotal)) != -1) {
			bytesTotal += bytesRead;
			if (bytesTotal >= MAGIC_BYTES)
				break;
		}
		fis.close();
		
		// zero remaining bytes in array
		for(int i=bytesTotal; i<MAGIC_BYTES; i++)
			buf[i] = 0;
		return buf;
	}
	
	/**
	 * Returns false for null, non-regular or unreadable files without opening them; otherwise it
	 * classifies the first 32 bytes, with short files padded by zeros.
	 */
	public boolean isExecutable( File file ) throws IOException
	{
		if (file == null) {
			SUMLogger.logDebug("File has null value");
			return false;
		}
		
		if (!file.isFile())
			return false;
		
		if(!file.canRead())
			return false;
		
		return isExecutable(readBytes(file));
	}
	
	/**
	 * Recurses depth-first and returns at once for a non-directory or an unlistable directory;
	 * unreadable entries and empty files are skipped.
	 */
	private void scanExecutables( File dir, boolean setExec ) throws IOException
	{
		if (!dir.isDirectory())
			return;
		
		File[] children = dir.listFiles();
		if (children == null)
			return;
		
		for(int i=0; i<children.length; i++) {
			File file = children[i];
			if(!file.canRead())
				continue;
			else if(file.isDirectory()) {
				String absPath = file.getAbsolutePath();
				boolean skipDir = false;
				for(int j=0; j<SKIP_DIRS.length; j++) {
					if (absPath.startsWith(SKIP_DIRS[j])) {
						skipDir = true;
						break;
					}
				}
				if (!skipDir)
					scanExecutables(file, setExec);
			} else if(file.length() == 0)
				continue;
			else {
				scanCount++;
				if (scanCount % 1000 == 0)
					System.out.println("Scanning " + file.getAbsolutePath());
				boolean mnExec = isExecutable(file);
				boolean osExec = file.canExecute();
				// In -chmod mode only matching files without the execute bit change;
				// setExecutable(true, false) grants execute to all users, not just the owner.
				if (setExec && mnExec && !osExec) {
					file.setExecutable(true, false);
					System.out.print("chmod +x ");
					System.out.println(file.getAbsolutePath());
				} else if (!setExec && mnExec != osExec && osExec) {
					byte[] byteArray = readBytes(file);
					System.out.print("FILE: ");
					System.out.print(file.getAbsolutePath());
					System.out.print(" OS: ");
					System.out.print(osExec);
					System.out.print(" MN: ");
					System.out.print(mnExec);
					System.out.print(" BYTES:");
					// Printing stops at the first zero byte, which is either padding from
					// readBytes or a real zero in the file.
					for (int j = 0; j < byteArray.length && byteArray[j] != 0; j++)
					{
						System.out.print(" ");
						System.out.print(String.format("%02x", byteArray[j]));
					}
					System.out.println("");
				}
			}
		}
	}

	/**
	 * Unknown platforms count as not executable here. The no-arg constructor leaves platformString
	 * null, so without -fakePlatform every file is classed as not executable and report mode lists
	 * every OS-executable file it reaches.
	 */
	public static void main ( String[] argv )
	{
		MagicNumbers mn = new MagicNumbers();
		mn.setDefaultExecutable(false);
		
		File[] dirs = null;
		boolean chmod = false;
		if (argv != null && argv.length > 0) {
			List<File> dirList = new ArrayList<File>();
			for (int i = 0; i < argv.length; i++) {
				// Any other argument is taken as a directory to scan; if -fakePlatform is the last
				// argument, argv[++i] throws ArrayIndexOutOfBoundsException.
				if ("-chmod".equals(argv[i]))
					chmod = true;
				else if ("-fakePlatform".equals(argv[i]))
					// consume the platform value so it is not taken as a directory
					fakePlatform = argv[++i];
				else
					dirList.add(new File(argv[i]));
			}
			if (!dirList.isEmpty())
				dirs = dirList.toArray(new File[0]);
		}

		// With no directory arguments the scan starts at the working directory.
		if (dirs == null) {
			dirs = new File[1];
			dirs[0] = new File(System.getProperty("user.dir"));
		}

		// An IOException is printed, and the rest of that tree is abandoned in favour of the next
		// top-level directory.
		for (int i = 0; i < dirs.length; i++) {
			try {
				mn.scanExecutables(dirs[i], chmod);
			} catch (IOException ioe) {
				System.out.println("IOEXCEPTION: " + ioe);
			}
		}
	}
}
