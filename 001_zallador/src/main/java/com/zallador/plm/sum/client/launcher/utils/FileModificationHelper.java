package com.zallador.plm.sum.client.launcher.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FileModificationHelper implements IFileModificationHelper {

	private static final int OP_CHANGE_LINE_ENDING = 0x1;

	private static final int OP_CHANGE_EXECUTION = 0x10;

	/**
	 * This condition checks if the current system is a POSIX compliant system. i.e.
	 * Unix based file systems and not windows based file system
	 */
	private static final boolean IS_POSIX = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");

	/**
	 * Helper object to determine whether a file is executable based on its magic
	 * number.
	 */
	private static MagicNumbers magicNumbers;

	/**
	 * Filter to find eligible files for modification within a directory.
	 */
	private FilenameFilter fileFilter;

	/**
	 * Mapping of files to their permissions.
	 */
	private Map<File, String> permissionMapping;

	/**
	 * Converter to trasform digit permissions to string permissions.
	 */
	private LinuxPermissionConverter linuxPermConverter;

	private Pattern[] doNotModifyPattern;

	private File targetDir;

	/**
	 * Creates an instance of FileModificationHelper taking the MagicNumbers as
	 * argument.
	 * 
	 * @param magicNumberHelper The Helper object to find the proper mapping of
	 *                          magic numbers. Can be <code>null</code>.
	 */
	public FileModificationHelper(MagicNumbers magicNumberHelper) {
		super();
		// The field is static, so each new instance replaces the helper for all instances.
		magicNumbers = magicNumberHelper;

		linuxPermConverter = new LinuxPermissionConverter();
		permissionMapping = new HashMap<File, String>();
	}

	@Override
	public void addFileFilter(FilenameFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

	@Override
	public FilenameFilter getFileFilter() {
		return fileFilter;
	}

	/**
	 * Save reference to a mapping of files and their permissions.
	 * 
	 * @param permissionMapping A mapping of files and their permission string
	 */
	@Override
	public void setPermissionMapping(Map<File, String> permissionMapping) {
		this.permissionMapping = permissionMapping;
	}

	/**
	 * Start file modification for a given file.
	 * 
	 * @param file the File instance referencing the file to modify.
	 */
	@Override
	public void performModification(File file) throws Exception {
		// A file missing from the mapping gets null and keeps its current permissions.
		String filePermissions = permissionMapping.get(file);

		Set<PosixFilePermission> permissionsToSet = null;

		if (filePermissions != null) {
			// The mapping holds digit permissions that are turned into the symbolic "rwxr-x---"
			// form before PosixFilePermissions can parse them.
			String stringPermissions = linuxPermConverter.getPermissionsFromDigit(filePermissions);
			permissionsToSet = PosixFilePermissions.fromString(stringPermissions);
		}

		modifyFile(file, permissionsToSet);
	}

	public void modifyFile(File file, Set<PosixFilePermission> filePermissions) throws Exception {

		/* See if we have a definite mapping for the file name. */
		FileTypes fileType = FileTypes.forName(file);
		if (fileType != null) {
			int operation = fileType.getOperation();

			if ((operation & OP_CHANGE_EXECUTION) == OP_CHANGE_EXECUTION) {
				file.setExecutable(true);
			}
		}

		if ((magicNumbers != null) && magicNumbers.isExecutable(file)) {
			file.setExecutable(true);
		}

		// Explicit permissions are applied last and replace the whole permission set, including
		// the executable bits set above.
		setFilePermission(file, filePermissions);
	}

	/**
	 * Helper method to extract the file extension of the given file.
	 * 
	 * @param file The File reference to get the extension for.
	 * @return The file extension.
	 */
	private static String getFileExtension(File file) {
		/* Determine the file extension. */
		String fName = file.getName();

		// Only the text after the last dot counts, so "a.tar.gz" gives "gz" and ".profile" gives
		// "profile".
		int idx = fName.lastIndexOf('.');

		if (idx == -1) {
			return "";
		}
		return fName.substring(idx + 1, fName.length());
	}

	public boolean isFileEligible(File f) {
		if (doNotModifyPattern == null)
			return true;
		String absPath = f.getAbsolutePath();
		if (targetDir != null) {
			// Strips every occurrence of the target path, not just a leading prefix, so the
			// patterns see the path relative to the target directory and start with a separator.
			absPath = absPath.replace(targetDir.getAbsolutePath(), "");
		}
		// Backslashes become forward slashes so one pattern set matches Windows and Unix paths;
		// setTextFileNoModify normalises the patterns the same way.
		absPath = absPath.replace('\\', '/');

		for (Pattern patternToTest : doNotModifyPattern) {
			if (patternToTest != null) {
				Matcher matcher = patternToTest.matcher(absPath);
				// find() matches anywhere in the path, so a pattern such as "bin/" excludes any
				// file whose relative path contains it.
				if (matcher.find()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Helper method to set POSIX file permissions like rwxrw.. for the given file
	 * 
	 * @param f               the File for which the permissions needs to be set
	 * @param filePermissions a set of all the permissions that needs to be set
	 * @return <code>true</code> if the permissions were set, <code>false</code>
	 *         otherwise.
	 * @throws IOException if setting the permissions fails
	 */
	public boolean setFilePermission(File f, Set<PosixFilePermission> filePermissions) throws IOException {

		// On non-POSIX file systems this does nothing and returns false, even when permissions are
		// given.
		if (IS_POSIX && filePermissions != null) {
			Files.setPosixFilePermissions(f.toPath(), filePermissions);
			return true;
		}

		return false;
	}

	/**
	 * An enumeration to define a suffix from a file. The enum is associated with
	 * the operations, that has to be performed on that data.
	 */
	public enum FileTypes {
		/**
		 * Operations are bit flags combined with OR. OP_CHANGE_LINE_ENDING is never read in this
		 * class.
		 */
		TXT("txt", OP_CHANGE_LINE_ENDING), HTML("html", OP_CHANGE_LINE_ENDING), XML("xml", OP_CHANGE_LINE_ENDING),
		C("c", OP_CHANGE_LINE_ENDING), H("h", OP_CHANGE_LINE_ENDING), JAVA("java", OP_CHANGE_LINE_ENDING),
		BAT("bat", OP_CHANGE_LINE_ENDING), SQL("sql", OP_CHANGE_LINE_ENDING),
		SH("sh", OP_CHANGE_LINE_ENDING | OP_CHANGE_EXECUTION);

		/**
		 * The fileType of the actual file.
		 */
		private final String fileType;

		/**
		 * The operations, that has to be performed during a modification.
		 */
		private final int operation;

		/**
		 * For better performance store the whole available enumeration here.
		 */
		private final static FileTypes[] allEntries = values();

		/**
		 * The constructor to set up the actual instance data.
		 * 
		 * @param inFileType  The file extension.
		 * @param inOperation The operation mask.
		 */
		private FileTypes(final String inFileType, final int inOperation) {
			this.fileType = inFileType;
			this.operation = inOperation;
		}

		/**
		 * Public available method to check, if there is a file type as a part of the
		 * enumeration.
		 * 
		 * @param fileType The suffix that is of interest.
		 * @return <code>true</code> if the file type is part of the enumeration,
		 *         <code>false</code> otherwise.
		 */
		public boolean equalsCheck(final String fileType) {
			return this.fileType.equals(fileType);
		}

		/**
		 * Get the mask for the specific file type.
		 * 
		 * @param name The file name for which <tt>null</tt> or an instance of the
		 *             FileTypes enumeration is returned, according to the type of the
		 *             file.
		 * @return A reference to an instance of this enumeration or <tt>null</tt> if no
		 *         operation should be performed.
		 */
		static public FileTypes forName(File name) {

			String ext = getFileExtension(name);
			for (FileTypes type : allEntries) {
				// The comparison is case-sensitive, so "RUN.SH" matches no type and the lookup
				// returns null.
				if (type.equalsCheck(ext)) {
					return type;
				}
			}
			return null;
		}

		/**
		 * Get the operation for the specific file type.
		 * 
		 * @return The operation mask represented as integer.
		 */
		public int getOperation() {
			return this.operation;
		}
	}

	@Override
	public Set<String> setTextFileNoModify(String... regexp) {
		// Each call replaces all earlier patterns. An empty argument list leaves an empty array,
		// which makes every file eligible, unlike never calling this method.
		doNotModifyPattern = new Pattern[regexp.length];
		Set<String> wrongRegExp = new HashSet<String>();

		for (int i = 0; i < regexp.length; i++) {
			String filter = regexp[i];
			// Empty entries and entries that fail to compile leave a null slot, which
			// isEFileEligible skips.
			if (filter.isEmpty()) {
				continue;
			}
			switch (filter) {
			// A bare "*" is not a valid regex, so it is rewritten to match every path.
			case "*":
				filter = ".*";
				break;

			default:
				break;
			}
			// An escaped backslash, a Windows separator, becomes a slash; other regex escapes such
			// as "\." stay.
			filter = filter.replace("\\\\", "/");
			try {
				doNotModifyPattern[i] = Pattern.compile(filter);
			} catch (PatternSyntaxException pse) {
				// The stored string is the one after rewriting and slash conversion, which can
				// differ from the caller's input.
				wrongRegExp.add(filter);
			}
		}

		return wrongRegExp;
	}

}
