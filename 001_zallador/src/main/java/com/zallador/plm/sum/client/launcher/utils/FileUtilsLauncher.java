package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.CountingInputStream;

/**
 * This class contains utility methods for files and directories.
 * 
 *
 */
public final class FileUtilsLauncher {
    /**
     * Matched against the end of a destination's absolute path, so the leading separator keeps a
     * name like "myclasses.jsa" from matching.
     */
    private static final String FILES_FILTER_CLASSES_JSA = File.separator + "classes.jsa";
    /** Filename of the lock file which prevents several processes from running
     * at the same time. */
    public static final String LOCK_FILENAME = "launcher.lock";

    /**
     * Mutated only in the static initializer; after class loading it is only read by
     * isFileFilterActive.
     */
    private static List<String> fileFilterList = new ArrayList<>();

    static {
        /* will useally skip the following files */
        fileFilterList.add(FILES_FILTER_CLASSES_JSA);
        // Comma-separated suffixes; entries are not trimmed, so a space after a comma becomes part
        // of the suffix. An empty entry would match every path, since every string ends with "".
        String fileFilterEnv = System.getenv("JAVA_OPTIONS_SUM_V11_FILES_FILTER");
        Optional<String> fileFilterOptional = Optional.ofNullable(fileFilterEnv);
        if (fileFilterOptional.isPresent()) {
            List<String> filterList = Arrays.asList(fileFilterEnv.split(","));
            fileFilterList.addAll(filterList);
        }
    }

    private FileUtilsLauncher() {
        // private constructor to avoid instantiation
    }

    /**
     * Copies a directory.
     *
     * @param src
     *            the source directory
     * @param dst
     *            the destination directory
     * @param excludeFileList
     *            the list of files that should not be copied
     * @throws IOException
     *             in case of any error during the copy
     */
    public static void copyDirectory(Path src, Path dst, Collection<File> excludeFileList) throws IOException {
        SUMLogger.logDebug(String.format("Copy '%s' directory to '%s' directory.", src, dst));
        // The destination root must already exist; only subdirectories below it are created during
        // the walk.
        if (!Files.isDirectory(src) || !Files.isDirectory(dst)) {
            String msg = String.format("Both '%s' and '%s' must be directories.", src, dst);
            SUMLogger.logError(msg);
            throw new IllegalArgumentException(msg);
        }

        Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // The exclude list holds File objects and is compared with File.equals, so entries
                // must use the same path form as the walk produces from src (for example both
                // relative or both absolute). An excluded directory is skipped together with its
                // children.
                if (excludeFileList.contains(dir.toFile())) {
                    String msg = String.format(
                            "Directory '%s' is part of the exclude list so it will not be copied into the SUM home.",
                            dir);
                    SUMLogger.logDebug(msg);
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // For src itself, relativize gives an empty path, so the root maps onto dst, which
                // already exists.
                Path targetPath = dst.resolve(src.relativize(dir));
                if (!Files.exists(targetPath)) {
                    SUMLogger.logDebug(String.format("Will create '%s' directory.", targetPath));
                    Files.createDirectory(targetPath);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if (excludeFileList.contains(file.toFile())) {
                    String msg = String.format(
                            "File '%s' is part of the exclude list so it will not be copied into the SUM home.", file);
                    SUMLogger.logDebug(msg);
                    return FileVisitResult.CONTINUE;
                }
                Path resolvedPath = dst.resolve(src.relativize(file));
                SUMLogger.logDebug(String.format("Will copy '%s' file to the new %s file.", file, resolvedPath));
                // Existing target files are overwritten.
                copyFile(file, resolvedPath);
                return FileVisitResult.CONTINUE;
            }

        });
    }

    /**
     * Copies a file. No checks are done eg whether destination file already
     * exists!
     *
     * @param src
     *            the source file
     * @param dst
     *            the destination file
     * @throws IOException
     *             in case any error occurs during the copy
     */
    public static void copyFile(Path src, Path dst) throws IOException {
        Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies a file. No checks are done eg whether destination file already
     * exists!
     *
     * @param srcIS
     *            the source file input stream
     * @param destPath
     *            the destination file path
     * @throws IOException
     *             in case any error occurs during the copy
     */
    public static void copyFile(InputStream srcIS, Path destPath) throws IOException {
        // If Files.copy fails after reading part of the stream, the error is rethrown, since the
        // bytes already consumed cannot be read again by the fallback.
        CountingInputStream countingIS = new CountingInputStream(srcIS);
        try {
            Files.copy(countingIS, destPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            if (countingIS.getByteCount() > 0) {
                throw e;
            }
            SUMLogger.logError("Cannot copy the file. Fallback to our implementation of copy operation. Destination path is " + destPath, e);
            // deleteExisting is true, so the partially written destination is removed before the
            // retry.
            copyFileStream(srcIS, destPath, true);
        }
    }

    /**
     * With deleteExisting false, an existing destination makes this throw
     * FileAlreadyExistsException before anything is written.
     */
    private static void copyFileStream(final InputStream fis, final Path destPath, boolean deleteExisting)
            throws IOException {

        SUMLogger.logDebug("Copy file fallback method: Invoked. Destination path is " + destPath);
        File fileDest = destPath.toFile();

        checkDestAndDelete(fileDest, deleteExisting);

        // A failed createFile is only logged; newOutputStream below creates the file anyway, and
        // it is the real test of whether the destination can be written.
        try {
            Files.createFile(destPath);
        } catch (IOException e) {
            SUMLogger.logError("Copy file fallback method: There was a problem creating file from path: " + destPath, e);
            SUMLogger.logWarn(
                    "Copy file fallback method: Will try pure stream copy, so no specific platform libs are used.");
        }

        try (OutputStream fos = Files.newOutputStream(destPath);) {
            copyStreamToStream(fis, fos, destPath);
        } catch (IOException e) {
            // Copy errors on paths whose suffix is in the filter list are swallowed, leaving a
            // partial or empty file with no exception to the caller.
            if (!isFileFilterActive(destPath)) {
                SUMLogger.logWarn(
                        "Copy file fallback method: Following destination has file copy issues. Skip is NOT activated for: "
                                + destPath);
                throw e;
            } else {
                SUMLogger.logWarn(
                        "Copy file fallback method: Following destination has file copy issues. Skip is activated for: "
                                + destPath);
            }
        }
    }

    /**
     * Copy the file with standard buffer size.
     * 
     * The file will be delted if existing and {@param deleteExisting} is set to
     * {@code true}.
     * 
     * 
     * @param fileSrc
     * @param fileDest
     * @param deleteExisting
     * @throws IOException
     *             in case any error occurs during the copy
     */
    public static void copyFile(final File fileSrc, final File fileDest, boolean deleteExisting) throws IOException {
        // Deletes or rejects an existing destination first, then streams the bytes; filtered
        // destinations may end up partially written without an error.
        SUMLogger.logDebug("Copy file.");

        checkDestAndDelete(fileDest, deleteExisting);
        
        try (InputStream fis = Files.newInputStream(fileSrc.toPath());
                OutputStream fos = Files.newOutputStream(fileDest.toPath());) {
            copyStreamToStream(fis, fos, fileDest.toPath());
        }
    }

    private static void copyStreamToStream(final InputStream fis, final OutputStream ous, final Path destPath)
            throws IOException {
        SUMLogger.logDebug("Fallback Copy Stream to Stream.");
        // read returns 0 only when the buffer length is 0, so with this 8192-byte buffer the "> 0"
        // test stops only at end of stream (-1).
        byte[] buffer = new byte[8192];
        int bytesRead;
        try {
            while ((bytesRead = fis.read(buffer)) > 0) {
                ous.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            SUMLogger.logError("Fallback Copy Stream to Stream operation failed.");
            if (!isFileFilterActive(destPath)) {
                throw e;
            } else {
                return;
            }
        }
    }

    /**
     * Checks suffixes against the absolute path string, so a filter entry must match the path's
     * trailing characters exactly, including case and separators.
     */
    private static final boolean isFileFilterActive(final Path filePath) {
        boolean isFileFiltered = false;

        if (fileFilterList.stream()
                .anyMatch(suffix -> filePath.toAbsolutePath().toString().endsWith(suffix))) {
            SUMLogger.logWarn("File copy filter is activate for: " + filePath);
            isFileFiltered = true;
        } else {
            SUMLogger.logWarn("File copy filter is NOT activate for: " + filePath);
        }

        return isFileFiltered;
    }

    private static void checkDestAndDelete(final File fileDest, boolean deleteExisting)
            throws IOException, FileAlreadyExistsException {
        // With deleteExisting true, a missing file is fine; with false, an existing file is an
        // error.
        if (!deleteExisting && fileDest.exists()) {
            throw new FileAlreadyExistsException(String.format(
                    "The file destination exists %s, but deletion was not requested for it before being replaced.",
                    fileDest.getAbsolutePath()));
        }

        if (deleteExisting) {
            Files.deleteIfExists(fileDest.toPath());
        }

    }

    /**
     * Reads the content of a small file, ie, whose size is at most 1000000
     * bytes.
     *
     * @param path
     *            the path to the file to be read
     * @param encoding
     *            the encoding of the file
     * @return the content of the file as a String object
     * @throws IOException
     *             in case of any error when processing the file
     */
    public static String readSmallFile(Path path, Charset encoding) throws IOException {
        // Only existence is checked here; a directory passes and then fails in Files.size or
        // readAllBytes with an IOException.
        if (path == null || !path.toFile().exists()) {
            String msg = String.format("File '%s' does NOT exist.", path != null ? path.toString() : null);
            SUMLogger.logError(msg);
            throw new IllegalArgumentException(msg);
        }
        long size = Files.size(path);
        // The limit is 1,000,000 bytes (decimal), not 1 MiB; a file of exactly 1,000,000 bytes is
        // still accepted.
        if (size > 1000000) {
            String msg = String.format(
                    "File '%s' size '%s' is not small. You should use another method to read the content of this one.",
                    path.toString(), size);
            SUMLogger.logError(msg);
            throw new IllegalArgumentException(msg);
        }
        byte[] encoded = Files.readAllBytes(path);
        return new String(encoded, encoding);
    }

    /**
     * Compute and return SHA256 checksum
     *
     * @param currentLauncher
     *            the file for which checksum is computed
     * @return SHA256 checksum in text format
     * @throws NoSuchAlgorithmException
     *             in case of computing failure
     * @throws IOException
     *             in case of any error when processing the file
     */
    public static String generateSHA256(File currentLauncher) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Loads the whole file into memory; HashUtil.computeHash(File, MessageDigest) streams the
        // file instead.
        byte[] hash = digest.digest(FileUtils.readFileToByteArray(currentLauncher));

        /* Change this to UPPER_CASE if needed. */
        return bytesToHex(hash);
    }

    /**
     * Converts byte array into hex
     *
     * @param bytes
     *            byte array to be converted
     * @return hex in text format
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // Adding 0x100 forces a three-digit hex value whose leading "1" is cut off, so every
            // byte gives two lowercase digits; for example 0x0a becomes 0x10a, printed "10a",
            // giving "0a".
            result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString();
    }

    /**
     * Deletes an array of files without throwing exceptions, but returning
     * information whether the deletion was successful or not.
     * <p>
     * Invoking {@link File#deleteOnExit()} for each file in the array for which
     * the deletion is not successful.
     *
     * @param files
     *            the array of files to be deleted
     * @return {@code true} if and only if all of the files were successfully
     *         deleted, otherwise {@code false}
     */
    public static boolean deleteFilesRelax(File[] files) {
        // Keeps going after a failure so that every file is tried; an empty array returns true.
        boolean deleted = true;
        for (File file : files) {
            if (!deleteFileRelax(file)) {
                deleted = false;
            }
        }
        return deleted;
    }

    /**
     * Deletes an array of files without throwing exceptions, but returning
     * information whether the deletion was successful or not.
     * <p>
     *
     *
     * @param files
     *            the array of files to be deleted
     * @return {@code true} if and only if all of the files were successfully
     *         deleted, otherwise {@code false}
     */
    public static boolean deleteFiles(File[] files) {
        boolean deleted = true;
        for (File file : files) {
            if (!deleteFile(file)) {
                deleted = false;
            }
        }
        return deleted;
    }

    /**
     * Force deletion of files.
     * 
     * An immediate cleanup must be performed. Failed deletion -> the status of
     * the failure is returned.
     * 
     * 
     * @param files
     * @return the first encountered status if deletion was NOT successfull
     */
    public static IStatus deleteFilesForce(File[] files) {
        // Stops at the first failure; the files after it are left untouched. Null means all were
        // deleted, including for an empty array.
        for (File file : files) {
            IStatus status = deleteFileForce(file);
            if (status != null) {
                return status;
            }
        }

        return null;
    }

    /**
     * Deletes a file properly without throwing exceptions, but returning
     * information whether the deletion was successful or not. If the operation
     * fails invokes {@link File#deleteOnExit()} on the given file.
     *
     * @param file
     *            the file to be deleted
     * @return {@code true} if and only if the file or directory is successfully
     *         deleted, otherwise {@code false}
     */
    public static boolean deleteFileRelax(File file) {
        boolean deleted = true;
        try {
            SUMLogger.logDebug("deleteFileRelax: Trying to delete: " + file.getAbsolutePath());
            FileUtils.forceDelete(file);
            SUMLogger.logDebug("deleteFileRelax: Delete was successful.");
        } catch (IOException e) {
            deleted = false;
            SUMLogger.logError("deleteFileRelax: Immediate delete was NOT successful. " + e.getMessage());
            SUMLogger.logError("deleteFileRelax: File will be registered for File.deleteOnExit(). Thus will try to delete it at JVM exit.");
            // Registering deleteOnExit on a non-empty directory only works at exit if the
            // directory is empty by then.
            file.deleteOnExit();
        }
        return deleted;
    }

    /**
     * Deletes a file properly without throwing exceptions, but returning
     * information whether the deletion was successful or not
     *
     * @param file
     *            the file to be deleted
     * @return {@code true} if and only if the file or directory is successfully
     *         deleted, otherwise {@code false}
     */
    public static boolean deleteFile(File file) {
        boolean deleted = true;
        try {
            SUMLogger.logDebug("Delete: Trying to delete: " + file.getAbsolutePath());
            FileUtils.forceDelete(file);
            SUMLogger.logDebug("Delete: Delete was successful.");
        } catch (IOException e) {
            deleted = false;
            SUMLogger.logError("Delete: Immediate delete was NOT successful. " + e.getMessage());
        }
        return deleted;
    }

    /**
     * Deletes a file properly without throwing exceptions, but returning
     * information whether the deletion was successful or not.
     * 
     * No fallback! An immediate cleanup must be performed. Failed deletion ->
     * return appropriate status with message.
     *
     * @param file
     *            the file to be deleted
     * @return an {@link IStatus} object if any error occurs during the
     *         deletion. Otherwise there is no status to report.
     */
    public static IStatus deleteFileForce(File file) {
        try {
            SUMLogger.logDebug("Delete: Trying to delete: " + file.getAbsolutePath());
            FileUtils.forceDelete(file);
            SUMLogger.logDebug("Delete: Delete was successful.");
        } catch (IOException e) {
            SUMLogger.logError("Delete: Immediate delete was NOT successful. " + e.getMessage());

            // Returning a status instead of null is the only failure signal; callers must treat
            // null as success.
            return new Status(FileUtilsLauncher.class.getSimpleName(), Code.ERROR_DELETING_TMP_FILE, e.getMessage(),
                    e);
        }
        return null;
    }

    /**
     * Deletes folder.
     * <p>
     * If a folder is not empty this method will clear the whole tree in it.
     * Thus be aware to perform a full backup if you really need to have it!
     *
     *
     *
     * @param folder
     *            the folder to be deleted
     * @return {@code true} if the operation is successful, otherwise
     *         {@code false}
     */
    public static final boolean deleteFolderRelax(File folder) {
        boolean deleted = true;
        try {
            SUMLogger.logDebug("deleteFolderRelax: Trying to delete: " + folder.getAbsolutePath());
            // A missing folder is not an error: FileUtils.deleteDirectory returns without doing
            // anything.
            FileUtils.deleteDirectory(folder);
            SUMLogger.logDebug("deleteFolderRelax: Delete was successful.");
        } catch (IOException e) {
            deleted = false;
            SUMLogger.logError("deleteFolderRelax: Immediate delete was NOT successful. " + e.getMessage());
            SUMLogger.logError("deleteFolderRelax: File will be registered for File.deleteOnExit(). Thus will try to delete it at JVM exit.");
            folder.deleteOnExit();
        }
        return deleted;
    }

    /**
     * Sets up the lock.
     *
     * @param contxt
     *            the step context
     * @param msgHandle
     *            the message handle
     */
    public static final void setupLock(StepContext contxt, Consumer<String> msgHandle) {
        /*
         * If another process is running in the same SUM (SUM_HOME) the
         * execution must be aborted!
         */
        String sumHome = StepContext.findSUMHome(contxt.getLauncherArgs(), contxt.getOSString());
        File binDir = new File(sumHome,
                "bin");
        // Nothing after this runs if the directory cannot be created, assuming ExitManager ends
        // the process.
        if (!binDir.exists()) {
            if (!binDir.mkdirs()) {
                SUMLogger.logDebug("There is a problem with creating of the 'bin' directory");
                ExitManager.exitWithoutWriteExitCode("Cannot create 'bin' directory by initilization phase: "
                        + binDir,
                        Code.ERROR_CREATING_BIN_DIR);
            }
        }

        File lockFile = new File(binDir,
                LOCK_FILENAME);
        SUMLogger.logDebug("Check if another process is started already");

        // Checking and then creating the file are two separate steps, so two processes starting at
        // the same time can both pass this check.
        if (lockFile.exists()) {
            String msg = "'" + LOCK_FILENAME + "' file is still existing in the '" + "bin" + "' directory. "
                    + "Another SUM process is started already!"
                    + " If you have checked that SUM is not running, but lock file exists you can delete it from here: "
                    + lockFile;

            msgHandle.accept(msg);

            ExitManager.exitWithoutWriteExitCode(msg, Code.ERROR_CHECK_FOR_LOCK_FILE);
        }
        SUMLogger.logDebug("There is no other processes started from this installation");
        SUMLogger.logDebug("Trying to create new '" + LOCK_FILENAME + "' file");
        try {
            // The boolean result is ignored; if another process created the file in the meantime,
            // this process still continues. deleteOnExit removes the lock only on a normal JVM
            // exit, so after a crash the file remains and blocks the next start.
            lockFile.createNewFile();
            lockFile.deleteOnExit();
        } catch (IOException e) {
            ExitManager.exitWithoutWriteExitCode("Cannot create '" + LOCK_FILENAME + "' file: " + e,
                    Code.ERROR_CREATING_LOCK_FILE);
        }
        SUMLogger.logDebug("'" + LOCK_FILENAME + "' file is created successfully");
    }

    /**
     * This method checks if the path is representing an existing executable
     * file.
     * <p>
     * Thus the provided path must be checked first if the path exists in the
     * file system.<br>
     * It must also be checked if the path is not a directory. Since this type
     * of files do not cane be executed properly:<br>
     * <code>boolean canExecute() </code><br>
     * Tests whether the application can execute the file denoted by this
     * abstract pathname. On some platforms it may be possible to start a
     * process that cannot read (or search) the file even though the operating
     * system has executed the file successfully. Consequently this method may
     * return {@code true} even though the file does not have read or search
     * permission.
     * 
     * 
     * @param path
     *            to be checked
     * @return {@code true} if and only if EXISTS and is a file that can be
     *         executed, otherwise {@code false}
     * 
     */
    public static final boolean isExisistingExecutable(final Path path) {
        boolean existingExecutable = false;
        if (path == null) {
            SUMLogger.logError("isExisistingExecutable: the file path provided is null -> " + path);
            return existingExecutable;
        }

        SUMLogger.logDebug("isExisistingExecutable: -> " + path);
        File javaExecutableFile = path.toFile();
        // A directory or a missing path returns false with no error logged; only a file that
        // exists but cannot be executed is logged as an error.
        if (javaExecutableFile.exists()) {
            SUMLogger.logDebug("isExisistingExecutable: Path exists -> " + path);
            if (!javaExecutableFile.isDirectory()) {
                SUMLogger.logDebug("isExisistingExecutable: Path is file -> " + path);
                if (javaExecutableFile.canExecute()) {
                    SUMLogger.logDebug("isExisistingExecutable: Path is executable file -> " + path);
                    existingExecutable = true;
                } else {
                    SUMLogger.logError("isExisistingExecutable: Path is NOT an executable file -> " + path);
                }
            }
        }
        return existingExecutable;
    }

    /**
     * This method checks if the directory is existing.
     * <p>
     * The method calls internal methods of the File and checks for:
     * <ul>
     * <li>
     * Exists: a file or directory denoted by this abstract pathname exists
     * <li>
     * Directory: If the file denoted by this abstract pathname exists and is a
     * directory
     * </ul>
     * 
     * 
     * @param path
     *            to be checked
     * @return {@code true} if and only if EXISTS and is a directory, otherwise
     *         {@code false}
     * 
     */
    public static final boolean isExistingDirectory(final File path) {
        boolean existingFolder = false;
        if (path == null) {
            SUMLogger.logError("isExistingFolder: the directory provided is null -> " + path);
            return existingFolder;
        }

        SUMLogger.logDebug("isExistingDirectory: -> " + path);
        if (path.exists()) {
            SUMLogger.logDebug("isExistingDirectory: Path exists -> " + path);
            if (path.isDirectory()) {
                SUMLogger.logDebug("isExistingDirectory: Path is directory -> " + path);
                existingFolder = true;
            }
        }
        return existingFolder;

    }

    /**
     * This method collects the file and checks if exists in a directory.
     * 
     * <p>
     * The provided directory is checked if it really is existing by means of
     * {@link #isExistingDirectory(File)} by the logic it also performs the
     * check of its existence. Thus if not existing appropriate error messages
     * will be placed in the logs.
     * 
     * <p>
     * The search in the given primary directory for the file to be found is
     * done by means of predicates.
     * <p>
     * The search for the file uses the by 2 criteria:
     * <ul>
     * <li><b>file name</b> equals a string, compared case insensitive<br>
     * <code>p.getFileName().toString().equalsIgnoreCase(fileName)</code>
     * <li><b> {@link #isExisistingExecutable(Path)} </b>check if exists and is
     * additionally checked whether the files is executable
     * </ul>
     * 
     * <p>
     * The Stream found by means of:
     * 
     * <pre>
     * {@link Files#list(Path)}
     * {@link Stream#filter(Predicate)}
     * {@link Stream#collect(java.util.stream.Collector)}
     * </pre>
     * 
     * is a {@link LinkedList}.
     * 
     * <p>
     * It is mandatory to close the stream which has reference to directory
     * handle. Therefore try-with-resources block is used whereas errors are
     * outputed as diagnostic info and null is returned.
     * 
     * 
     * @param dirSrc
     *            that must be searched for a file with name 'fileName'
     * @param fileName
     *            hear is used case insensitive!
     * @return {@link List} of all files reference by instances of {@link Path}
     *         whereas can be null if dirSrc is not existing.
     */
    public static final List<Path> collectFileByNameWithCheck(File dirSrc, String fileName) {

        // Only logs; the search below is still tried, and a missing directory ends in the catch
        // and returns null.
        if (!isExistingDirectory(dirSrc)) {
            SUMLogger.logError("[collectFileByName] The provided folder is not a valid one " + dirSrc);
        }

        List<Path> filesFound = null;

        SUMLogger.logDebug("[collectFileByName] Searching in folder " + dirSrc.getAbsolutePath());
        SUMLogger.logDebug("[collectFileByName] Searching for a file " + fileName);

        // Only the direct entries of the canonical directory are listed, with no recursion, and
        // the stream is closed to release the directory handle.
        try (Stream<Path> listSrcPaths = Files.list(Paths.get(dirSrc.getCanonicalPath()));) {

            filesFound = listSrcPaths.filter(path -> path.getFileName().toString().equalsIgnoreCase(fileName))
                    .filter(FileUtilsLauncher::isExisistingExecutable)
                    .collect(Collectors.toCollection(LinkedList::new));

        } catch (IOException e) {
            SUMLogger.logError("[collectFileByName] Problem searching for a file " + fileName);
        }

        return filesFound;
    }

    /**
     * Search for a file recursively under a given root directory.
     *
     *
     * Requirements:
     * <ul>
     * <li>the method must find the file recursively under the given
     * <code>pathSrc</code> (root ideally where installation files have been
     * extracted)</li>
     * <li>if file not found <code>null</code> is the result</li>
     * <li>if file is found, the complete path is returned</li>
     * </ul>
     * Stream for searching of the file is done in conjunction of lambda
     * expression for file name check. More in detail:
     * <ul>
     * <li><code>Files.find()</code> method starts with the <code>pathSrc</code>
     * </li>
     * <li><code>Integer.MAX_VALUE</code> is for indicating absolutely unlimited
     * recursive search</li>
     * <li>The lambda is built of 2 conditions
     * <ul>
     * <li>file name equality to the <code>fileNameToFind</code></li>
     * <li>file attributes must be <code>regular</code> which is also
     * implemented in the {@link #isExisistingExecutable(Path)}</li>
     * </ul>
     * </li>
     * </ul>
     *
     * <li>If the <code>FileNotFoundException, NoSuchFileException</code>,etc.
     * exist incase of <code>IO</code> operation it is transformed by the
     * try-with-resources with {@link IOException} and treated as such/li>
     *
     *
     * @param pathSrc
     *            the root path to start searching from
     * @param fileNameToFind
     *            the file name to be found
     * @return the path of the file found, otherwise <code>null</code>
     */
    public static final String findExecutableFileByName(String pathSrc, String fileNameToFind) {
        SUMLogger.logDebug("[findExecutableFileByName] Searching for file --> " + fileNameToFind + " under directory "
                + pathSrc);

        String filePathFound = null;

        // The walk has unlimited depth and stops at the first match in traversal order, which is
        // not sorted. An unreadable subdirectory during the walk can end the whole search with an
        // IOException, returning null.
        try (Stream<Path> pathSrcStream = Files.find(Paths.get(pathSrc), Integer.MAX_VALUE, (filePath,
                fileAttr) -> filePath.getFileName().toString().equalsIgnoreCase(fileNameToFind) &&
                        fileAttr.isRegularFile()
                        && isExisistingExecutable(filePath));) {
            Optional<Path> pathFound = pathSrcStream.findFirst();
            if (pathFound.isPresent()) {
                filePathFound = pathFound.get().toString();
                SUMLogger.logDebug("[findExecutableFileByName] Found the following file --> " + filePathFound);
            } else {
                SUMLogger.logError("[findExecutableFileByName] The file is not found --> " + fileNameToFind);
            }

        } catch (IOException e) {
            SUMLogger.logError("[findExecutableFileByName] Problem searching for a file --> " + fileNameToFind);
        }

        return filePathFound;
    }

    /**
     * Finds and filters the path of java executable located in
     * {@link Constants#TMP_JAVA_BIN_DIR}.
     * <p>
     * Validity check of the path found is done synchronously by means of
     * {@link #isExisistingExecutable(Path)}.
     * 
     * 
     * @return a {@link String} with path of java executable located in
     *         {@link Constants#TMP_JAVA_BIN_DIR}
     */
    public static String findSUMJavaPathTmp() {
        // Plain string concatenation, so Constants.TMP_JAVA_BIN_DIR must begin with a separator.
        String pathTmpDir = StepContext.getSumHome() + Constants.TMP_JAVA_BIN_DIR;
        String path = "";
        if (new OSDeterminer().isAnyWindows()) {
            path = findExecutableFileByName(pathTmpDir, "java.exe");
        } else {
            path = findExecutableFileByName(pathTmpDir, "java");
        }

        // findExecutableFileByName returns null when nothing is found, so the blank check must
        // accept null.
        if (StringUtility.isBlank(path)) {
            SUMLogger.logError(
                    "[findSUMJavaPathTmp] Cannot find the java. Seems a new major java version is released with a different path -> "
                            + path);
        }

        SUMLogger.logDebug("[findSUMJavaPathTmp] Finding the following file java -> " + path);

        return path;
    }

    /**
     * Finds and filters the path of java executable from 2 possible locations:
     * <ul>
     * <li>Environment variable <code>SUM_JAVA</code></li>
     * <li>Path indicated in {@link Constants#JAVA_BIN_DIR}</li>
     * </ul>
     * Both the <code>SUM_JAVA</code> value and the path found under
     * {@link Constants#JAVA_BIN_DIR} are checked with
     * {@link #isExisistingExecutable(Path)}.
     * 
     * 
     * @return a {@link String} with path of java executable
     */
    public static String findSUMJavaPath() {
        String pathTmpDir = StepContext.getSumHome() + Constants.JAVA_BIN_DIR;
        String path = "";
        // SUM_JAVA takes precedence only if it points to an existing executable file; otherwise
        // the search under the SUM home is used.
        if (System.getenv("SUM_JAVA") != null) {
            path = System.getenv("SUM_JAVA");
        }

        SUMLogger.logDebug("[findSUMJavaPath] Finding the following file java -> " + path);

        // If SUM_JAVA is unset, path is "" and Paths.get("") is the current directory, which is a
        // directory and so falls through to the search.
        if (!isExisistingExecutable(Paths.get(path))) {
            if (new OSDeterminer().isAnyWindows()) {
                path = findExecutableFileByName(pathTmpDir, "java.exe");
            } else {
                path = findExecutableFileByName(pathTmpDir, "java");
            }
        }

        if (StringUtility.isBlank(path)) {
            SUMLogger.logError(
                    "[findSUMJavaPath] Cannot find the java. Seems a new major java version is released with a different path -> "
                            + path);
        }

        SUMLogger.logDebug("[findSUMJavaPath] Finding the following file java -> " + path);

        return path;
    }

    public static Set<String> getFileNamesFromDirectory(final Path directory) throws IOException {
        // A missing directory gives an empty set instead of an exception.
        if (Files.notExists(directory)) {
            return new HashSet<>();
        }

        try (Stream<Path> stream = Files.list(directory);) {
            // The names are collected into a set, so their order is not preserved.
            return stream.map(Path::getFileName)//
                    .map(Path::toString)//
                    .collect(Collectors.toSet());
        }
    }

    public static void writeToFile(final Set<String> stringList, final Path filePath) throws IOException {
        // Delete if present
        Files.deleteIfExists(filePath);
        Files.createFile(filePath);
        for (String string : stringList) {
            // Each call opens the file again and writes one line with the platform line separator;
            // the order follows the set's iteration order.
            Files.write(filePath, Arrays.asList(string), StandardOpenOption.APPEND);
        }
    }

    public static void zipFolder(final Path sourceFolderPath, final Path zipPath) throws IOException {
        zipFolder(sourceFolderPath, zipPath, path -> true);
    }

    public static void zipFolder(final Path sourceFolderPath, final Path zipPath, Predicate<Path> fileFilter)
            throws IOException {
        // A missing source produces no zip file at all, not an empty one.
        if (Files.notExists(sourceFolderPath)) {
            return;
        }

        // Zip folder contents
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipPath.toFile().toPath()));
                Stream<Path> walk = Files.walk(sourceFolderPath);) {
            // Files.walk includes the root and its directories; only regular files get entries.
            walk.filter(fileFilter)//
                    .filter(path -> Files.isRegularFile(path))//
                    .forEach(file -> {
                        try {
                            // Entry names use '/' as separator, as the zip format requires.
                            String fileCopy = sourceFolderPath.relativize(file).toString()
                                    .replace(File.separatorChar, '/');
                            zos.putNextEntry(new ZipEntry(fileCopy));
                            Files.copy(file, zos);
                            zos.closeEntry();
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });

        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}
