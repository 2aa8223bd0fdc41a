package com.zallador.plm.sd.common.internal;

import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.api.IFileModificationHelper;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.wm.distman.install.MagicNumbers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Class implementing the {@link IFileModificationHelper} interface.
 */
public class FileModificationHelper implements IFileModificationHelper {

  private static final int OP_CHANGE_LINE_ENDING = 0b1;
  private static final int OP_CHANGE_EXECUTION = 0b10000;

  /**
   * This is evaluated once per JVM. On file systems without POSIX support, every permission change
   * in this class is skipped.
   */
  private static final boolean isPosix =  FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
  /**
   * This field is static, so the helper passed to the most recently constructed instance is used
   * by all instances.
   */
  private static volatile MagicNumbers magicNumbers;

  private FilenameFilter fileFilter;

  private Map<File, String> permissionMapping;
  private LinuxPermissionConverter linuxPermConverter;

  private Pattern doNotModifyPattern;
  private Set<String> modifyOnlyExtensions = new HashSet<String>();

  /**
   * Save the target dir to remove it from the {@link File} absolute path when filtering files eligible for line ending normalization.
   * @see #isFileEligible(File)
   */
  private File targetDir;

  /**
   * Matches three or four leading digits, whitespace, then the rest of the line as the file name.
   * For example, "0644   bin/run.sh" gives "0644" and "bin/run.sh".
   */
  private static final Pattern commentBlockPattern = Pattern.compile("^([0-9][0-9][0-9][0-9]?)\\s+(.*)");

  private static Logger logger = LoggerFactory.getLogger(FileModificationHelper.class);

  /**
   * Creates a new instance of this object and initializes the {@link LinuxPermissionConverter}.
   *
   * @param magicNumberHelper - the provided {@link MagicNumbers}
   */
  public FileModificationHelper(MagicNumbers magicNumberHelper) {

    magicNumbers = magicNumberHelper;
    linuxPermConverter = new LinuxPermissionConverter();
    permissionMapping = new HashMap<>();
  }

  @Override
  public void addFileFilter(FilenameFilter fileFilter) {

    this.fileFilter = fileFilter;
  }

  @Override
  public FilenameFilter getFileFilter() {

    return fileFilter;
  }

  @Override
  public void setPermissionMapping(Map<File, String> permissionMapping) {

    this.permissionMapping = permissionMapping;
  }

  @Override
  public void performModification(File file)  throws IOException {

    // The lookup uses File equality, so the key must be built the same way as in setCommentBlock
    // (targetDir plus name) to be found.
    String filePermissions = permissionMapping.get(file);
    Set<PosixFilePermission> permissionsToSet = null;

    if (filePermissions != null) {
      // Throws IllegalArgumentException for strings that are not 3 or 4 digits long or that
      // contain 8 or 9.
      String stringPermissions = linuxPermConverter.getPermissionsFromDigit(filePermissions);
      permissionsToSet = PosixFilePermissions.fromString(stringPermissions);
    }

    modifyFile(file, permissionsToSet, null);
  }

  /**
   * Implementation of {@link IFileModificationHelper#setCommentBlock(String, File)}. Each line holding
   * permission digits followed by a file name is added to the permission mapping; 0755 entries are skipped.
   */
  @Override
  public void setCommentBlock(String commentBlock, File targetDir) {

    if (commentBlock == null || commentBlock.isEmpty()) {
      return;
    }

    this.targetDir = targetDir;

    try (Scanner scanner = new Scanner(commentBlock)) {
      while (scanner.hasNextLine()) {
        // NOTE: The currently passed string looks like
        // 0655    CurrentFileName
        String line = scanner.nextLine();
        Matcher matcher = commentBlockPattern.matcher(line);

        // The pattern has exactly two groups, so the groupCount check always passes once find()
        // succeeds.
        if (matcher.find() && matcher.groupCount() == 2) {

          String permissions = matcher.group(1);
          // Only the exact string "0755" is skipped; "755" is still added to the mapping.
          if("0755".equals(permissions)) {
              continue;
          }

          String fileName = matcher.group(2);
          File file;

          if (targetDir != null) {
            file = new File(targetDir, fileName);
          }
          else {
            file = new File(fileName);
          }
          permissionMapping.put(file, permissions);
        }
      }
    }
  }

  /**
   * <p>Performs the filter actions on the provided {@link File}</p>
   * Executable files get their permission set; text files get their line ending normalized.
   * Finally the provided permissions are applied.
   *
   * @param file - the {@link File} to filter
   * @param filePermissions - the file permissions to apply, may be null
   * @param lineEndingTypes - the line ending to normalize to, the system default when null
   */
  public void modifyFile(File file, Set<PosixFilePermission> filePermissions, LineEndingTypes lineEndingTypes) throws IOException {

    FileTypes fileType = FileTypes.forName(file);
    if(fileType != null) {
        // Operations are bit flags; SH combines the line ending and execution bits.
        int operation = fileType.getOperation();
        if ((operation & OP_CHANGE_EXECUTION) == OP_CHANGE_EXECUTION) {
          FileUtils.setFilePermission(file.toPath());
        }
        // Extensions registered through setTextExtensions are excluded here, so the next check
        // normalizes them exactly once. That check also covers extensions unknown to FileTypes.
        if ((operation & OP_CHANGE_LINE_ENDING) == OP_CHANGE_LINE_ENDING && !modifyOnlyExtensions.contains(fileType.fileType)) {
          normalizeFileLineEnding(file, lineEndingTypes);
        }
    }

    if(modifyOnlyExtensions.contains(getFileExtension(file))) {
      normalizeFileLineEnding(file, lineEndingTypes);
    }

    // Executable detection by content runs for every file, including files whose extension is
    // unknown.
    if (magicNumbers != null && magicNumbers.isExecutable(file)) {

      FileUtils.setFilePermission(file.toPath());
    }

    // Explicit permissions are applied last, so they override the executable permission set above.
    setFilePermission(file, filePermissions);
  }

  /**
   * Method returns the {@link String} extension of the provided {@link File}.
   *
   * @param file - the provided {@link File}
   * @return - the {@link String} extension.
   */
  private static String getFileExtension(File file) {

    String fName = file.getName();
    int    idx   = fName.lastIndexOf('.');

    if (idx == -1) {
      return "";
    }

    // Returns the text after the last dot. For "a.tar.gz" this gives "gz"; for "name." it gives
    // "".
    return fName.substring(idx + 1, fName.length());
  }

  /**
   * <p>Normalizes the end of line.
   * Rewrites every line of the file with the requested line ending, keeping the file permissions.
   * </p>
   *
   * @param f - the provided {@link File}
   * @param eolNormalizationType - the line ending to use, the system default when null
   * @throws IOException
   */
  public void normalizeFileLineEnding(File f, LineEndingTypes eolNormalizationType) throws IOException {

    if (eolNormalizationType == null) {
      eolNormalizationType = LineEndingTypes.SYSTEM_DEFAULT;
    }

    LineEndingTypes fileAccording = determineEOL(f);
    // Files with no line break at all (UNKNOWN_TYPE) and files already in the target form are left
    // untouched.
    if(!fileAccording.equals(eolNormalizationType) && !fileAccording.equals(LineEndingTypes.UNKNOWN_TYPE)) {

      if(!isFileEligible(f)) {
        return;
      }

      String lineEnding = eolNormalizationType.getLineEnding();
      File tempFile = new File(f.getAbsolutePath() + ".normalized");
      // createNewFile returns false and keeps going when a ".normalized" file already exists.
      // FileWriter then truncates that file.
      tempFile.createNewFile();

      Set<PosixFilePermission> posixPermissions = null;
      if (isPosix) {
        // Permissions are read before the rewrite because the moved temp file carries its own
        // default permissions.
        posixPermissions = Files.getPosixFilePermissions(f.toPath());
      }

      try (FileReader fr = new FileReader(f);
          BufferedReader inputReader = new BufferedReader(fr);) {
        try (FileWriter fw = new FileWriter(tempFile);
            BufferedWriter outputWriter = new BufferedWriter(fw)) {

          String line;
          // readLine strips LF, CRLF or CR alike, and every line is written back with the target
          // ending, so the result always ends with that ending, even if the source did not.
          while ((line = inputReader.readLine()) != null) {
            outputWriter.write(line);
            outputWriter.write(lineEnding);
          }
        }
      }

      try {
        // REPLACE_EXISTING overwrites the original with the rewritten copy.
        Files.move(tempFile.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (FileAlreadyExistsException fae) {

        logger.warn("Cannot move file. Fallback to our implementation of move operation");
        if(!FileUtils.moveFile(tempFile, f)) {
          logger.error("Cannot normalize line ending", fae);
        }
      }

      // Keep permissions
      if (posixPermissions != null) {
        Files.setPosixFilePermissions(f.toPath(), posixPermissions);
      }
    }
  }

  /**
   * <p>Verifies if the provided file matches the patterns set by {@link #setTextFileNoModify(String...)}.
   * If it does, then no operations are done for end of line.
   * </p>
   *
   * @param f the {@link File}
   * @return {@link boolean}
   */
  public boolean isFileInBlacklist(File f) {

    if (doNotModifyPattern == null) {
        return false;
    }

    String absPath = f.getAbsolutePath();

    // Match the patterns against the path relative to the target directory
    if (targetDir != null) {
        // Every occurrence of the target directory path is removed, and find() then matches
        // anywhere in the remaining path.
        absPath = absPath.replace(targetDir.getAbsolutePath(), "");
    }

    // Patterns use forward slashes
    absPath = absPath.replace('\\', '/');

    Matcher matcher = doNotModifyPattern.matcher(absPath);
    return matcher.find();
  }

  /**
   * Wrapper method for {@link #isFileInBlacklist(File)}.
   *
   * @param f - the {@link File}
   * @return {@link Boolean TRUE} when the file is eligible, otherwise {@link Boolean FALSE}
   */
  public boolean isFileEligible(File f) {

    return !isFileInBlacklist(f);
  }

  /**
   * Sets the provided POSIX permissions on the file when the file system supports them.
   *
   * @param f - the provided {@link File}.
   * @param filePermissions - the permissions to set, may be null
   *
   * @return {@link Boolean} - TRUE when the permissions were changed, otherwise set returns FALSE
   */
  public boolean setFilePermission(File f, Set<PosixFilePermission> filePermissions) throws IOException {

    if (isPosix && filePermissions != null) {

      Files.setPosixFilePermissions(f.toPath(), filePermissions);
      return true;
    }

    return false;
  }

  /**
   * Only the first line break is examined. A lone '\r' followed by another byte means CR. An empty
   * file, a file with no break, or a file whose only break is a trailing '\r' gives UNKNOWN_TYPE.
   */
  public LineEndingTypes determineEOL(File file) throws IOException {

    if (!file.exists()) {
      throw new IOException(String.format("File '%s' does not exists", file.getAbsolutePath()));
    }

    int previousCharacter = -1;
    int currentCharacter;

    try (FileInputStream is = new FileInputStream(file)) {
      try (BufferedInputStream bis = new BufferedInputStream(is)) {
        while ((currentCharacter = bis.read()) != -1) {
          if (currentCharacter == '\n') {
            return previousCharacter == '\r' ? LineEndingTypes.CRLF : LineEndingTypes.LF;
          }
          else if (previousCharacter == '\r') {
            return LineEndingTypes.CR;
          }

          previousCharacter = currentCharacter;
        }
      }
    }

    return LineEndingTypes.UNKNOWN_TYPE;
  }

  /**
   * <p>Enumeration for the different line endings
   * <ul>
   * <li>Unix/Linux = (LF) : 10</li>
   * <li>Windows    = (CRLF): 13, 10</li>
   * <li>Apple Mac  = (CR) : 13</li>
   * </ul>
   * </p>
   */
  public enum LineEndingTypes {

    LF("\n"),
    CRLF("\r\n"),
    CR("\r"),
    /**
     * The platform separator is captured once, when the enum class initializes.
     */
    SYSTEM_DEFAULT(System.lineSeparator()),
    /**
     * This is a marker, never a real ending; normalization skips files of this type.
     */
    UNKNOWN_TYPE("unknown");

    private String ending;

    private LineEndingTypes(String ending) {
      this.ending = ending;
    }

    public String getLineEnding() {
      return ending;
    }
  }

  /**
   * <p>Acts as a mapping between file types and their respective extension and if should be
   * verified for line ending normalization.</p>
   */
  public enum FileTypes {
    // regular text files
    TXT         ("txt", OP_CHANGE_LINE_ENDING),
    HTML        ("html", OP_CHANGE_LINE_ENDING),
    XML         ("xml", OP_CHANGE_LINE_ENDING),
    C           ("c", OP_CHANGE_LINE_ENDING),
    H           ("h", OP_CHANGE_LINE_ENDING),
    JAVA        ("java", OP_CHANGE_LINE_ENDING),
    BAT         ("bat", OP_CHANGE_LINE_ENDING),
    SQL         ("sql", OP_CHANGE_LINE_ENDING),
    SH          ("sh", OP_CHANGE_LINE_ENDING | OP_CHANGE_EXECUTION);



    private final String fileType;
    private final int operation;
    private static final FileTypes[] allEntries = FileTypes.values();

    private FileTypes(String fileType, int operation) {
      this.fileType = fileType;
      this.operation = operation;
    }

    /**
     * This overloads equals(Object) rather than overriding it, comparing the extension
     * case-sensitively, so "XML" does not match.
     */
    public boolean equals(String type) {
      return fileType.equals(type);
    }

    public static FileTypes forName(File name) {
      String ext = getFileExtension(name);
      for (FileTypes type : allEntries) {
        if (type.equals(ext)) {
          return type;
        }
      }
      return null;
    }

    public int getOperation() {
        return operation;
    }
  }

  @Override
  public void setTextExtensions(String... extensions) {
    modifyOnlyExtensions.addAll(Arrays.asList(extensions));
  }

  /** {@inheritDoc} */
  @Override
  public Set<String> setTextFileNoModify(String ... regexp) {
    Set<String> wrongRegExp = new HashSet<>();
    StringBuilder sb = new StringBuilder();
    // Each non-empty entry is converted from a wildcard: '?' becomes '.', '*' becomes '.*', and
    // other regex characters pass through. For example, "*.xsl" becomes "(.*.xsl)".
    for(int i = 0; i < regexp.length; i++) {
      String filter = regexp[i];
      if(!filter.isEmpty()) {
        sb.append('(');
        sb.append(filter.replace('?', '.').replace("*", ".*"));
        sb.append(")|");
      }
    }

    // An empty alternative would match every path
    if (sb.length() == 0) {
      doNotModifyPattern = null;
      return wrongRegExp;
    }
    // Drops the trailing '|' left after the last alternative.
    sb.setLength(sb.length() - 1);

    try {
      doNotModifyPattern = Pattern.compile(sb.toString());
    } catch (PatternSyntaxException pse) {
      // On a syntax error the previous pattern stays in effect, and the whole input array is
      // reported as one entry.
      wrongRegExp.add(Arrays.toString(regexp));
    }

    return wrongRegExp;
  }
}
