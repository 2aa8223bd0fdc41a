/*
 * Static file-system helpers for creating directories with retries, extracting zip and jar
 * archives into a folder, copying, moving and deleting files, walking directory trees, and reading
 * or writing UTF-8 text and properties files. The archive extractors call mkdirs before writing
 * each entry and copyStreamToStream to copy its bytes, and the copy helpers release their streams
 * through safeClose, which flushes before closing and logs instead of throwing. Failure handling
 * differs by method: mkdirs and deleteFile throw RuntimeException after retrying, the extractors
 * and URL download pass IOException on, and the text and properties helpers log and return what
 * they have. Temp-resource paths are built under the platform temp directory, and permission
 * setting depends on a POSIX flag computed once when the class loads.
 */
package com.zallador.plm.sd.common;

import com.zallador.plm.sd.common.api.IFileModificationHelper;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;

public final class FileUtils
{
    /**
     * Public prefix that constructTempResourceFileName puts before the jar name and version of
     * each temp resource file.
     */
    public static final String SAG_RESOURCE_PREFIX = "sagResource_";
    /**
     * Subfolder of the platform temp directory that holds the temp resource files.
     */
    private static final String SAG_RESOURCE_TEMP_DIR = "sagResourceTempDir";
    /**
     * Charset name passed to every reader and writer here, so text and properties files are read
     * and written as UTF-8 whatever the platform default is.
     */
    private static final String UTF_8 = "UTF-8";
    /**
     * Class-wide logger; getUsableSpace takes its own logger parameter, which hides this field
     * inside that method.
     */
    private static Logger logger = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Private so the class, which is final, is used only through its static methods.
     */
    private FileUtils()
    {
    }

    /**
     * Creates only the parent folder of the given file, so a file path can be passed just before
     * the file is written.
     */
    public static void mkdirs(File file)
    {
        mkdirs(file, false);
    }

    /**
     * With inclusive true the given path itself is created as a directory; with false only its
     * parent is. A null argument is logged and ignored rather than thrown.
     */
    public static void mkdirs(File file, boolean inclusive)
    {
        if (file == null)
        {
            logger.debug("WARNING: Why The file parameter IS NULL to: FileUtils.mkdirs(File) !?");
            return;
        }
        File dirs = inclusive ? file : file.getParentFile();
        final int timesToTry = 10;
        int attempts = timesToTry;
        // Each pass calls mkdirs before checking the counter, so after ten failed passes with a
        // one-second pause each, mkdirs has been tried eleven times, taking about ten seconds in
        // total.
        while (!dirs.exists() && !dirs.mkdirs() && attempts > 0)
        {
            // retries if the first creation attempt failed
            attempts--;
            Utils.safeSleep(1000L);
        }

        // One last check and attempt after the retries; only if this also fails does the method
        // throw.
        if (!dirs.exists() && !dirs.mkdirs())
        {
            String message = String.format(
                "Failed to create directory '%s'. This might be caused by lack of permissions or running antivirus. "
                + "Temporary disable antivirus system and try again!", file.getAbsolutePath());
            logger.error(message);
            throw new RuntimeException(message);
        }
        else
        {
            // The number logged is the count of failed tries before success: if the second call
            // succeeds, attempts is 9 and the log reports 1.
            if (attempts != timesToTry)
            {
                logger.debug("Directory '{}' was not created in the first attempt. It took {} attempt(s) to create it",
                    file.getAbsolutePath(),
                    Integer.valueOf(timesToTry - attempts));
            }
        }

    }

    /**
     * Extracts every entry unchanged, with no renaming, filtering or post-processing.
     */
    public static void unzip(File source, File target) throws IOException
    {
        unzip(source, target, null);
    }

    /**
     * For each entry the helper may rename it, then the name must resolve inside the target, then
     * the helper's file filter may reject it, and only then is it written and handed to
     * performModification. The source must be an existing file and the target must not be a file.
     */
    public static void unzip(File source, File target, IFileModificationHelper filter) throws IOException
    {
        Utils.notNull(source, "source");
        Utils.notNull(target, "target");

        Utils.trace("FileUtils.unzip() source = " + source.getAbsolutePath());
        Utils.trace("FileUtils.unzip() target = " + target.getAbsolutePath());

        if (!source.isFile())
        {
            throw new IllegalArgumentException(source.getAbsolutePath() + " should be a file");
        }
        if (target.isFile())
        {
            throw new IllegalArgumentException(target.getAbsolutePath() + " should be a folder");
        }

        // The target folder itself is created, not just its parent.
        mkdirs(target, true);

        ZipFile zipFile = new ZipFile(source);

        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        FilenameFilter fileFilter = null;
        if (filter != null)
        {
            fileFilter = filter.getFileFilter();
        }
        try
        {
            // The trailing separator keeps a sibling folder from passing the prefix test: with
            // target /tmp/out, an entry resolving to /tmp/out2/x starts with "/tmp/out" but not
            // with "/tmp/out/". An entry that resolves to the target folder itself also fails the
            // test and is skipped.
            String targetRoot = target.getCanonicalPath() + File.separator;
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                String dstName = entry.getName();
                if (filter != null)
                {
                    // The renamed destination, not the name stored in the archive, is what the
                    // containment check, the filter and the written file use.
                    dstName = filter.getDestinationName(entry.getName());
                }
                File destinationFilePath = new File(target, dstName);
                // entries resolving outside the target folder are skipped
                if (!destinationFilePath.getCanonicalPath().startsWith(targetRoot))
                {
                    logger.warn("Skipping entry outside of target folder: " + entry.getName());
                    continue;
                }
                // The filter receives the destination file and the renamed entry name.
                if (fileFilter != null && !fileFilter.accept(destinationFilePath, dstName))
                {
                    continue;
                }
                File parent = destinationFilePath.getParentFile();

                mkdirs(parent);

                if (entry.isDirectory())
                {
                    // Directory entries create the folder and are never passed to
                    // performModification.
                    mkdirs(destinationFilePath, true);
                }
                else
                {
                    mkdirs(destinationFilePath);
                    try (BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                            FileOutputStream fos = new FileOutputStream(destinationFilePath);
                            BufferedOutputStream bos = new BufferedOutputStream(fos);)
                    {
                        // The try-with-resources block closes all three streams when the entry is
                        // done, so each file handle is released before the next entry.
                        copyStreamToStream(bis, fos);
                    }
                    if (filter != null)
                    {
                        // Called only after the file has been fully written and closed.
                        filter.performModification(destinationFilePath);
                    }
                }
            }
        }
        finally
        {
            // The archive is closed even when an entry fails; the exception still reaches the
            // caller.
            zipFile.close();
        }

    }

    /**
     * Converts both arguments to absolute path strings and delegates; a null argument fails here
     * before anything is opened.
     */
    public static void unzipJarFile(File jarFile, File dstDirectory) throws IOException
    {
        unzipJarFile(jarFile.getAbsolutePath(), dstDirectory.getAbsolutePath());
    }

    /**
     * Extracts every jar entry under dstDirectory with its stored name, applying only the
     * containment check and no filtering or renaming.
     */
    public static void unzipJarFile(String jarFile, String dstDirectory) throws IOException
    {

        InputStream input = null;
        FileOutputStream fos = null;
        JarFile jar = null;
        try
        {

            jar = new JarFile(new File(jarFile));
            Enumeration<JarEntry> jarEntries = jar.entries();
            // Same trailing-separator rule as in unzip, so /dst2/... is not accepted for a
            // destination of /dst.
            String dstRoot = new File(dstDirectory).getCanonicalPath() + File.separator;

            while (jarEntries.hasMoreElements())
            {
                JarEntry jarEntry = jarEntries.nextElement();
                File dstFile = new File(dstDirectory + File.separator + jarEntry.getName());
                // entries resolving outside the destination directory are skipped
                if (!dstFile.getCanonicalPath().startsWith(dstRoot))
                {
                    logger.warn("Skipping entry outside of destination directory: " + jarEntry.getName());
                    continue;
                }
                if (jarEntry.isDirectory())
                {
                    // mkdir
                    mkdirs(dstFile, true);
                }
                else
                {
                    // copy
                    mkdirs(dstFile);
                    // Each entry's streams are closed in the loop so only one file is open at a
                    // time; if an exception stops the loop, the finally block closes what is left.
                    input = jar.getInputStream(jarEntry);
                    fos = new FileOutputStream(dstFile);
                    copyStreamToStream(input, fos);
                    input.close();
                    fos.flush();
                    fos.close();
                }
            }
            // Closing here and again in closeIos has no further effect, since closing an already
            // closed JarFile or stream does nothing.
            jar.close();
        }
        catch (IOException e)
        {
            // IOExceptions are logged and passed on, so callers learn of a partial extraction.
            Utils.logException(e.getMessage(), e);
            throw e;
        }
        finally
        {
            // Runs on success and failure alike, releasing the last entry's streams and the jar.
            closeIos(input, fos, jar);
        }
    }

    /**
     * Returns the whole file as UTF-8 text, with every line, including the last, ended by the
     * platform line separator; an empty file gives an empty string.
     */
    public static String readFileAsString(String fileName)
    {
        StringBuilder result = new StringBuilder();

        try (InputStreamReader fileReader = new InputStreamReader(new FileInputStream(fileName), UTF_8);
        BufferedReader bufferedReader = new BufferedReader(fileReader);)
        {

            String buffer;
            buffer = bufferedReader.readLine();

            // readLine drops the original line endings, so "a\r\nb" becomes "a" + separator + "b"
            // + separator.
            String lineSeparator = Utils.getLineSeparator();
            while (buffer != null)
            {
                result.append(buffer).append(lineSeparator);
                buffer = bufferedReader.readLine();
            }

        }
        catch (IOException e)
        {
            // After logging, the method still returns the lines read before the error, which may
            // be none.
            Utils.logException(e.getMessage(), e);
        }

        return result.toString();
    }

    /**
     * Copies and then deletes the source.
     */
    public static boolean moveFile(File fileSrc, File fileDest)
    {
        return copyFile(fileSrc, fileDest, true);
    }

    public static boolean copyFile(File fileSrc, File fileDest)
    {
        return copyFile(fileSrc, fileDest, false);
    }

    /**
     * Returns true once the bytes are copied and false only on IOException. When moving, a source
     * that cannot be deleted is only logged and the result is still true.
     */
    private static boolean copyFile(File fileSrc, File fileDest, boolean delete)
    {
        // The caller is responsible to send proper file objects

        FileInputStream fis = null;
        FileOutputStream fos = null;

        // A destination that cannot be deleted is only logged; FileOutputStream then truncates it
        // anyway.
        if (fileDest.exists() && !fileDest.delete())
        {
            Utils.debug("FileUtils.copy() Cannot delete dest file: " + fileDest.getAbsolutePath());
        }

        try
        {
            fis = new FileInputStream(fileSrc);
            // Creates or truncates the destination; its parent folder must already exist or this
            // throws FileNotFoundException.
            fos = new FileOutputStream(fileDest);

            copyStreamToStream(fis, fos);

            if (delete && !fileSrc.delete())
            {
                Utils.debug("FileUtils.moveFile() Cannot delete source file: " + fileSrc.getAbsolutePath());
            }
            return true;
        }
        catch (IOException e)
        {
            Utils.logException(e.getMessage(), e);
        }
        finally
        {
            // safeClose flushes the output before closing, and neither close can throw out of this
            // method.
            safeClose(fis);
            safeClose(fos);
        }
        return false;
    }

    /**
     * Copies until end of stream in 8 KB chunks; neither stream is closed or flushed, so the
     * caller keeps ownership of both.
     */
    public static void copyStreamToStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        while (true)
        {
            int bytesRead = in.read(buffer);
            // read returns 0 only for an empty buffer, so with an 8192-byte buffer this ends the
            // loop at -1, end of stream.
            if (bytesRead <= 0)
            {
                break;
            }
            out.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Prints every regular file under the folder to standard output, depth first; folders
     * themselves are not printed.
     */
    public static void dumpFilesInDir(File dirDestLocalRepo)
    {
        File[] children = dirDestLocalRepo.listFiles();
        // listFiles gives null for a path that is not a directory or cannot be read; an empty
        // folder gives an empty array and prints nothing.
        if (children == null)
        {
            System.out.println("Utils.dumpFilesInDir() NO FILES IN DIR: " + dirDestLocalRepo);
            return;
        }
        for (File f : children)
        {
            if (f.isDirectory())
            {
                dumpFilesInDir(f);
            }
            else
            {
                System.out.println("Utils.dumpFilesInDir() : " + f.getAbsolutePath());
            }
        }
    }

    /**
     * A null path is ignored; any other string is turned into a File and walked.
     */
    public static void logFilesInDir(String dir, Logger log)
    {
        if (dir == null)
        {
            return;
        }
        logFilesInDir(new File(dir), log);
    }

    /**
     * Same walk as dumpFilesInDir, but each file path goes to the given logger at debug level.
     */
    public static void logFilesInDir(File dirDestLocalRepo, Logger log)
    {
        File[] children = dirDestLocalRepo.listFiles();
        if (children == null)
        {
            log.debug("Utils.logFilesInDir() NO FILES IN DIR: " + dirDestLocalRepo);
            return;
        }
        for (File f : children)
        {
            if (f.isDirectory())
            {
                logFilesInDir(f, log);
            }
            else
            {
                log.debug("Utils.logFilesInDir() : " + f.getAbsolutePath());
            }
        }
    }

    /**
     * Flushes before closing when the resource supports it.
     */
    public static void safeClose(Closeable resource)
    {
        safeClose(resource, true);
    }

    /**
     * Null is ignored, and close failures are logged at debug level rather than thrown, so this is
     * suited to finally blocks.
     */
    public static void safeClose(Closeable resource, boolean flush)
    {
        if (resource == null)
        {
            return;
        }
        // Flushing first pushes buffered bytes to the underlying stream while any flush error is
        // still caught here.
        if (flush && resource instanceof Flushable)
        {
            Flushable flushable = (Flushable) resource;
            safeFlush(flushable);
        }
        try
        {
            resource.close();
        }
        catch (IOException e)
        {
            Utils.debug(e.getMessage());
        }
    }

    /**
     * Null is ignored; a flush failure is logged as a warning and not thrown.
     */
    public static void safeFlush(Flushable resource)
    {
        if (resource == null)
        {
            return;
        }
        try
        {
            resource.flush();
        }
        catch (IOException e)
        {
            Utils.warn(e.getMessage());
        }
    }

    /**
     * False for null as well as for a missing file.
     */
    public static boolean isNotNullAndExists(File f)
    {
        return Utils.isNotNull(f) && f.exists();
    }

    public static boolean isNullOrDoesntExist(File f)
    {
        return !isNotNullAndExists(f);
    }

    /**
     * Each resource is closed in its own try, so a failure on one still lets the others be closed;
     * the output stream is flushed before it is closed.
     */
    private static void closeIos(InputStream input, FileOutputStream fos, JarFile jar)
    {
        try
        {
            if (input != null)
            {
                input.close();
            }
        }
        catch (IOException e)
        {
            Utils.logException(e.getMessage(), e);
        }
        if (fos != null)
        {
            try
            {
                fos.flush();
            }
            catch (IOException e)
            {
                Utils.logException(e.getMessage(), e);
            }
            try
            {
                fos.close();
            }
            catch (IOException e)
            {
                Utils.logException(e.getMessage(), e);
            }
        }
        try
        {
            if (jar != null)
            {
                jar.close();
            }
        }
        catch (IOException e)
        {
            Utils.logException(e.getMessage(), e);
        }
    }

    /**
     * Lists everything under root, depth first, with each folder added before its contents; root
     * itself is not included. A missing root gives an empty list with a warning.
     */
    public static List<File> collectAllFiles(File root)
    {
        List<File> files = new ArrayList<File>();
        if (!root.exists())
        {
            Utils.logWarn("Directory doesn't exists: " + root.getAbsolutePath());
            return files;
        }
        File[] children = root.listFiles();

        if (children == null)
        {
            // The list is still returned, empty for this folder, after the error is logged.
            Utils.logError("Cannot list directory: " + root.getAbsolutePath());
        }
        else
        {
            for (File f : children)
            {
                if (f.isDirectory())
                {
                    files.add(f);
                    files.addAll(collectAllFiles(f));
                }
                else
                {
                    files.add(f);
                }
            }
        }
        return files;
    }

    /**
     * Does nothing for a missing file; one failed delete is retried after a one-second pause, and
     * a second failure throws RuntimeException. An interrupt during the pause is ignored and the
     * retry happens at once.
     */
    public static void deleteFile(File file)
    {
        if (file == null)
        {
            logger.debug("WARNING: Why The file parameter IS NULL to: FileUtils.deleteFile(File) !?");
            return;
        }

        if (file.exists() && !file.delete())
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            }
            if (!file.delete())
            {
                String message = "could not delete file: " + file.getAbsolutePath();
                logger.debug(message);
                throw new RuntimeException(message);
            }
        }
    }

    /**
     * Deletes dir and every folder under it that holds no regular files, returning true only when
     * dir itself is gone. For a/ holding empty b/ and c.txt, b is removed, c.txt keeps a, and
     * deleting a fails after a one-second retry, giving false.
     */
    public static boolean removeEmptyDirs(File dir)
    {
        boolean deleted = true;
        Utils.notNull(dir, "dir");

        Set<File> processed = new HashSet<>();
        File[] files = dir.listFiles();
        // listFiles is null for a regular file, so a file passed as dir is left in place.
        if (files == null)
        {
            // dir was a file, not a directory -> no deletion
            return false;
        }
        for (File f : files)
        {
            if (!processed.contains(f))
            {
                if (f.isFile())
                {
                    deleted = false;
                    processed.add(f);
                }
                else if (f.isDirectory() && !removeEmptyDirs(f))
                {
                    deleted = false;
                    processed.add(f);
                }
                else if (!delFile(f))
                {
                    // dir was empty up to this point -> recursive deletion
                    deleted = false;
                    processed.add(f);
                }
            }
        }
        // Run even when something inside remained; a non-empty folder simply fails to delete,
        // after delFile's one-second pause.
        if (!delFile(dir))
        {
            deleted = false;
        }
        return deleted;
    }

    /**
     * Same retry as deleteFile but reports failure by returning false instead of throwing; a file
     * that does not exist counts as deleted.
     */
    public static boolean delFile(File file)
    {
        Utils.notNull(file, "file");
        if (file.exists() && !file.delete())
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            }
            if (!file.delete())
            {
                logger.debug("Could not delete " + file.getAbsolutePath());
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Lists root's entries, and with isRecursive true also everything below them, each folder
     * before its contents. Null root throws IllegalArgumentException; a missing or unreadable root
     * gives an empty list without logging.
     */
    public static List<File> collectAllFiles(File root, boolean isRecursive)
    {
        if (root == null)
        {
            throw new IllegalArgumentException("Root directory cannot be null");
        }
        List<File> files = new ArrayList<File>();
        if (!root.exists())
        {
            return files;
        }
        File[] children = root.listFiles();
        if (children == null)
        {
            return files;
        }

        for (File file : children)
        {
            files.add(file);
            if (file.isDirectory() && isRecursive)
            {
                files.addAll(collectAllFiles(file, isRecursive));
            }
        }
        return files;
    }

    /**
     * Creates a new folder in the default temp location.
     */
    public static File createTempDir(String prefix, String suffix) throws IOException
    {
        // Files.createTempDirectory adds random characters after the name it is given, so for
        // prefix "job" and suffix "_x" the folder is named like "job_x12345", with the suffix not
        // at the end. Failure to create throws IOException.
        Path tempPath = Files.createTempDirectory(prefix + suffix);
        // Returns null instead of a File if the created path cannot be found afterwards.
        if (!Files.exists(tempPath))
        {
            Utils.logWarn("Cannot make dir:" + tempPath.toString());
            return null;
        }
        else
        {
            return tempPath.toFile();
        }
    }

    /**
     * Owner read, write and execute, group and others read and execute, i.e. mode 755; filled by
     * the static block below.
     */
    private static final Set<PosixFilePermission> filePerm755 = new HashSet<>();

    static
    {
        filePerm755.add(PosixFilePermission.OWNER_READ);
        filePerm755.add(PosixFilePermission.OWNER_EXECUTE);
        filePerm755.add(PosixFilePermission.OWNER_WRITE);
        filePerm755.add(PosixFilePermission.GROUP_READ);
        filePerm755.add(PosixFilePermission.GROUP_EXECUTE);
        filePerm755.add(PosixFilePermission.OTHERS_READ);
        filePerm755.add(PosixFilePermission.OTHERS_EXECUTE);
    }

    /**
     * Read once when the class loads; true only when the default file system offers the "posix"
     * attribute view, so setFilePermission does nothing on platforms without it.
     */
    private static final boolean IS_POSIX = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");

    /**
     * Sets mode 755 on the path, whether file or folder. A missing path or a non-POSIX platform
     * returns without change, and a failure is logged rather than thrown.
     */
    public static void setFilePermission(Path pathToFile)
    {
        // Check if on Linux or Unix
        if (!Files.exists(pathToFile) || !IS_POSIX)
        {
            return;
        }

        try
        {
            Files.setPosixFilePermissions(pathToFile, filePerm755);
        }
        catch (IOException e)
        {
            logger.error("Cannot set permission for " + pathToFile.toString() + ". Reason: " + e);
        }
    }

    /**
     * Generic method that can be called for reading property files
     * 
     * @param inputFile the full path name to the property file
     * @param log the logger
     * @return properties
     */
    public static Properties readPropertiesFile(File inputFile, Logger log)
    {
        // Always returned: empty if the file could not be opened, or holding the entries loaded
        // before an error.
        Properties propFile = new Properties();

        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(inputFile), UTF_8)))
        {
            propFile.load(reader);
            reader.close();
        }
        catch (FileNotFoundException fe)
        {
            logErrorString("readPropertiesFile(): file not found: " + fe.getMessage(), log);
        }
        catch (IOException exc)
        {
            logErrorString("readPropertiesFile(): IOexception: " + exc.getMessage(), log);
        }
        return propFile;

    }

    /**
     * Generic method that can be called for storing property files
     * 
     * @param outputFile the full path name to the property file
     * @param properties the properties instance to store
     * @param log the logger
     */
    public static void storePropertiesFile(File outputFile, Properties properties, Logger log)
    {
        try
        {
            try (OutputStream os = new FileOutputStream(outputFile);
                    Writer writer = new OutputStreamWriter(os, UTF_8);
                    BufferedWriter bufferedWriter = new BufferedWriter(writer))

            {
                // Overwrites the file with a "Discovery file" header comment and a date line;
                // written through a UTF-8 writer so it pairs with readPropertiesFile.
                properties.store(bufferedWriter, "Discovery file");
            }
        }
        catch (FileNotFoundException fe)
        {
            logErrorString("storePropertiesFile(): file not found: " + fe.getMessage(), log);
        }
        catch (IOException exc)
        {
            logErrorString("storePropertiesFile(): IOexception: " + exc.getMessage(), log);
        }
    }

    /**
     * Logs at error level only when a logger is given, so callers may pass null to stay silent.
     */
    public static void logErrorString(String msg, Logger log)
    {
        if (log != null)
        {
            log.error(msg);
        }

    }

    /**
     * Streams the connection's response into the file, overwriting it, in 8 KB chunks until end of
     * stream. Any IOException, including one from opening the connection, reaches the caller.
     */
    public static void saveUrl(final String filename, final URLConnection urlConnection) throws IOException
    {
        try (BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                FileOutputStream fout = new FileOutputStream(filename);)
        {
            final byte data[] = new byte[8192];
            int count;
            while ((count = in.read(data, 0, 8192)) != -1)
            {
                fout.write(data, 0, count);
            }
        }

    }

    /**
     * A malformed URL string throws MalformedURLException, which is an IOException.
     */
    public static void saveUrl(final String filename, final String url) throws IOException
    {
        saveUrl(filename, new URL(url).openConnection());
    }

    /**
     * Reads a properties file from inside a jar without extracting it. Failures are logged with
     * the class logger and an empty Properties is returned.
     */
    public static Properties loadPropertiesFromJar(File jar, String pathToFile)
    {
        Properties props = new Properties();
        try
        {
            URL tempJarPropertiesURL = new URL("jar:" + jar.toURI().toString() + "!/");
            // pathToFile is resolved against the jar root, so for "conf/app.properties" the URL
            // becomes jar:file:/.../x.jar!/conf/app.properties.
            URL finalURL = new URL(tempJarPropertiesURL, pathToFile);
            JarURLConnection jarConnection = (JarURLConnection) finalURL.openConnection();
            // Loaded from an InputStream, so the content is read as ISO-8859-1 as Properties
            // requires, unlike readPropertiesFile.
            props.load(jarConnection.getInputStream());

        }
        catch (IOException e)
        {
            FileUtils.logErrorString("loadPropertiesFromJar(): " + e.getMessage(), logger);
        }
        return props;
    }

    /**
     * Gives the path for a temp copy of a resource jar, in the sagResourceTempDir folder under the
     * platform temp directory, or directly in the temp directory if that folder cannot be created.
     * The file itself is not created.
     */
    public static File constructTempResourceFilePath(String jarName, String version)
    {
        File tmpFolder = constructTempResourceDirPath();
        if (tmpFolder.exists() || tmpFolder.mkdirs())
        {
            // The folder is deleted when the JVM exits, which File.delete only manages if it is
            // empty by then.
            tmpFolder.deleteOnExit();
        }
        else
        {
            logger.warn("Cannot create " + tmpFolder.getAbsolutePath());
            tmpFolder = getDefaultTempDir();
            logger.warn("Fallback to the default temp directory!");
        }
        return new File(tmpFolder, constructTempResourceFileName(jarName, version));
    }

    /**
     * Builds the jar file name; for jarName "core" and version "1.2" the result is
     * "sagResource_core_1.2.jar".
     */
    public static String constructTempResourceFileName(String jarName, String version)
    {
        return new StringBuilder().append(SAG_RESOURCE_PREFIX).append(jarName).append('_').append(version).append(".jar")
                .toString();
    }

    /**
     * Only builds the path; nothing is created on disk.
     */
    public static File constructTempResourceDirPath()
    {
        return new File(getDefaultTempDir(), SAG_RESOURCE_TEMP_DIR);
    }

    /**
     * @return Platform default temp directory
     */
    public static File getDefaultTempDir()
    {
        // Reads the java.io.tmpdir system property each time it is called.
        return Paths.get(System.getProperty("java.io.tmpdir")).toFile();
    }

    /**
     * Unlike humanReadableByteCount, this rounds down to whole units, so 1536 gives "1 KB".
     */
    public static String byteCountToDisplaySize(long size)
    {
        return org.apache.commons.io.FileUtils.byteCountToDisplaySize(size);
    }

    /**
     * Returns the creation time in epoch milliseconds; on file systems that do not record creation
     * time, the value the JDK reports in its place is used.
     */
    public static long getCreateDate(File file) throws IOException
    {
        Path path = file.toPath();
        BasicFileAttributeView view = Files.getFileAttributeView(path, BasicFileAttributeView.class);
        BasicFileAttributes attributes = view.readAttributes();
        return attributes.creationTime().toMillis();
    }

    /**
     * Throws IOException when the location is null, missing, or not a folder; a null location is
     * shown as "null" in the message.
     */
    public static void ensureExitsAndIsDirecotry(File location) throws IOException
    {
        if (isNullOrDoesntExist(location))
        {
            throw new IOException(String.format("Location '%s' does not exist.", location));
        }

        if (!location.isDirectory())
        {
            throw new IOException(String.format("Location '%s' is not a directory.", location));
        }
    }

    /**
     * Returns the text after the last dot of the file name, so "a/b.tar.gz" gives "gz" and a name
     * without a dot gives "".
     */
    public static String getFileExtension(String fileName)
    {
        return FilenameUtils.getExtension(fileName);
    }
    
    /**
     * Gets the usable space of a directory in bytes.
     * 
     * @param dir The directory path.
     * @param settings The ISettings instance.
     * @param logger The logger.
     * @return The usable space in bytes.
     */
    public static long getUsableSpace(Path dir, ISettings settings, Logger logger)
    {
        // Stays 0 only if the store reports no usable space; -1 signals that the query failed.
        long usableSpace = 0;
        logger.info("Performing disk space check...");
        logger.info("Checking " + dir + " directory for total and currently usable space:");
        String calculateUsableSpace = settings.getCalculateUsableSpace();
        // A configured value replaces the disk query entirely and is parsed by
        // ISettings.convertToIntSilently with -1 as the fallback.
        if (calculateUsableSpace != null)
        {
            logger.info("System property for calculate usable space is set to: " + calculateUsableSpace);
            return ISettings.convertToIntSilently(calculateUsableSpace, -1);
        }
        try
        {
            FileStore store = Files.getFileStore(dir);
            usableSpace = store.getUsableSpace();
            logger.info("Total: " + humanReadableByteCount(store.getTotalSpace()));
            logger.info("Available: " + humanReadableByteCount(usableSpace));
        }
        catch (IOException e)
        {
            logger.warn("Error querying space: " + e.toString(), e);
            // Failures are logged with the exception and reported as -1 instead of thrown.
            usableSpace = -1;
        }
        return usableSpace;
    }

    /**
     * Formats a byte count in 1024-based units; values below 1024, including negative ones, come
     * back as plain bytes such as "512 B".
     */
    public static String humanReadableByteCount(long bytes)
    {
        int unit = 1024;
        if (bytes < unit)
        {
            return bytes + " B";
        }
        // exp picks the unit: for 1536 bytes log(1536)/log(1024) is about 1.06, so exp is 1 and
        // the unit is "Ki"; for 5,000,000 it is about 2.22, giving "Mi".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("KMGTPE").charAt(exp - 1) + "i";
        // 1536 becomes "1.5 KiB" and 5,000,000 becomes "4.8 MiB"; String.format uses the default
        // locale, so the decimal mark may be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Convert the bytes to KB
     * 
     * @param bytes Number of bytes.
     * @return The number of bytes in KB.
     */
    public static long convertBytesToKB(long bytes)
    {
        // Integer division truncates toward zero: 1500 bytes gives 1.
        return bytes / 1024;
    }

    /**
     * Convert the bytes to MB
     * 
     * @param bytes Number of bytes.
     * @return The number of bytes in MB.
     */
    public static long convertBytesToMB(long bytes)
    {
        // Truncates twice: 1,572,864 bytes is 1536 KB and then 1 MB.
        return convertBytesToKB(bytes) / 1024;
    }

    /**
     * Call Files.createFile method with the file as path.
     * 
     * @param file The file object.
     * @throws IOException if the file cannot be created
     */
    public static void createFile(File file) throws IOException
    {
        // A null file is ignored. Files.createFile throws if the file already exists or its parent
        // folder is missing.
        if (file != null)
        {
            Files.createFile(file.toPath());
        }
    }
}
