/*
 * Applies a SUM core update to an existing installation: clears the update manager directory
 * except for user-specific data, unzips the core archive into the SUM home and removes the
 * archive. Deletion runs in two phases sharing the static preserve lists: deleteFolders removes
 * top-level entries whose names are not preserved, then deleteFiles walks what remains and removes
 * paths matching no preserve pattern. Before that, backupClientConfig copies the conf, sensitive
 * store and inventory directories to backup locations. A phase-one error comes back through the
 * deleteFoldersError field.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

public class StartSUMUpdate extends AbstractAction implements Constants{

	/**
	 * Top-level names under the update manager directory that phase one keeps, compared with each
	 * entry's file name exactly.
	 */
	protected static final ArrayList<String> listDirsToPreserve = new ArrayList<String>();
	protected static final ArrayList<String> listFilesToPreserve = new ArrayList<String>();
	/**
	 * Read-only views of the two lists above, used by the deletion filters.
	 */
	public static final List<String> immutableListDirsToPreserve;
	public static final List<String> immutableListFilesToPreserve;
	/**
	 * Both builders are completed in the static block; pathSuffix ends as separator plus "**",
	 * which deleteFiles uses to cut a pattern back to its directory part.
	 */
	public static final StringBuilder pathPrefix = new StringBuilder(Constants.UPDATE_MANAGER_DIR);
	public static final StringBuilder pathSuffix = new StringBuilder(File.separator);
	public static final String doubleAsterix = "**";

	/**
	 * Set by deleteFolders when listing or deleting fails, and reset by deleteUpdateManagerDir
	 * before each call.
	 */
	private IOException deleteFoldersError;

	static {
		pathPrefix.append(File.separator);
		pathSuffix.append(doubleAsterix);
		listDirsToPreserve.add("conf");
		listDirsToPreserve.add("store");
		listDirsToPreserve.add("logs");
		listDirsToPreserve.add("inventory");
		listFilesToPreserve.add(pathPrefix.toString() + "conf" + pathSuffix.toString());
		listFilesToPreserve.add(pathPrefix.toString() + "store" + pathSuffix.toString());
		listFilesToPreserve.add(pathPrefix.toString() + "logs" + pathSuffix.toString());
		listFilesToPreserve.add(pathPrefix.toString() + "inventory" + pathSuffix.toString());
		immutableListDirsToPreserve = Collections.unmodifiableList(listDirsToPreserve);
		immutableListFilesToPreserve = Collections.unmodifiableList(listFilesToPreserve);
	}

	@Override
	public IStatus run() {
		IStatus s;
		String updateManagerDir = StepContext.getSumHome() + UPDATE_MANAGER_DIR;
		String tmpDownloadDir = StepContext.getSumHome() + TMP_DIR;

		/* Delete the UpdateManager folder */
		s = deleteUpdateManagerDir(updateManagerDir);
		SUMLogger.logDebug(">>>>> s: "+s);
		if(s != null)
			return createStatus(s);

		SUMLogger.logDebug(">>>>> context: "+context);
		SUMLogger.logDebug(">>>>> context.getMapper(): "+context.getMapper());
		/* Unzip sum to SUM_HOME */
		String zipFile = null;

		// Without a mapper, the tmp directory is scanned without recursion for .zip files and the
		// first one the iterator yields whose name starts with core_11 is taken; if none matches,
		// zipFile stays null.
		if(context.getMapper() == null )
		{
			String[] extArr = {"zip"};
			Iterator<File> iterFile = FileUtils.iterateFiles(new File(tmpDownloadDir), extArr, false);
			File nextFile;
			String fileName;
			while (iterFile.hasNext()) {
				nextFile = iterFile.next();
				fileName = nextFile.getName();
				if (fileName.startsWith("core_11"))
				{
					zipFile = tmpDownloadDir + File.separator + fileName;
					SUMLogger.logDebug(">>>>> context: zipFile "+zipFile);
					break;
				}
			}

		}
		else
			zipFile = tmpDownloadDir + File.separator + context.getMapper().getCoreFileName(context.getFileChecksums())+".zip";

		SUMLogger.logDebug("Start SUM Update zipFile: "+zipFile);
		// Extracted straight into the SUM home, after the old update manager content has been
		// cleared.
		s = unzipArchive(zipFile, StepContext.getSumHome(), new ArrayList<String>());
		if(s!=null)
			return createStatus(s);

		/* Delete sum.zip content */
		File sumZip = new File(zipFile);
		// deleteUpdateManagerZip always returns null, so a zip that cannot be removed is only
		// logged and the step still ends with OK.
		s = deleteUpdateManagerZip(sumZip);
		if(s!=null)
			return createStatus(s);
				

		Status finalStatus = new Status(this.getClass().getSimpleName(), Code.OK, null, null);
		return createStatus(finalStatus);
	}

	@Override
	public boolean toBeExecuted() {
		// Runs only for a SUM update with no launcher, JVM or OSGI update pending; those take
		// precedence.
		boolean skip = "server_update".equals(context.getUpdateMethod()) && !context.isUp() && context.skipUpdate();

		boolean needSpecificUpdate = context.isUpdateOfSUMNeeded() && !context.isUpdateOfLauncherNeeded() &&
				!context.isUpdateOfJVMNeeded() && !context.isUpdateOfOsgiNeeded();

		return "existing_installation".equals(context.getTypeOfProcess()) &&
				!"install_bundles".equals(context.getProcessArg()) && needSpecificUpdate && !skip;
	}

	/**
	 * Returns null unless phase one failed; phase-two errors are only logged inside deleteFiles.
	 */
	protected IStatus deleteUpdateManagerDir(String updateManagerDir) {
		
		SUMLogger.logDebug("Initiating the deletion of selected content from the: " + updateManagerDir);
		
		/* Perform a backup of the user specific conf, store and inventory folders */
		backupClientConfig();

		/* loop through and delete whole folders that are not preserved */
		deleteFoldersError = null;
		// deleteFolders reports failure through the field rather than a return value, which is why
		// the field is cleared just before the call.
		deleteFolders(updateManagerDir);
		if (deleteFoldersError != null)
			return new Status(this.getClass().getSimpleName(), Code.ERROR_PRESERVING_SUM_CONF, deleteFoldersError.getMessage(), deleteFoldersError);

		/* Delete recursively all files and its subfolders that are not defined as preserved */
		deleteFiles(updateManagerDir);
		
		SUMLogger.logDebug("Has deleted successfuly the non-user specific content from the: " + updateManagerDir);
		return null;
	}

	protected IStatus deleteUpdateManagerZip(File sumZip) {
		if (sumZip.exists())
		{
			SUMLogger.logDebug("Deleting sum.zip...");
			if (FileUtils.deleteQuietly(sumZip))
				SUMLogger.logDebug(sumZip + " was successfully deleted.");
			else
				SUMLogger.logError(sumZip + " was NOT successfully deleted.", null, StartSUMUpdate.class.toString(), Level.SEVERE);
		}
		
		return null;
	}

	/**
	 * Copies each of the three source directories that exists into its backup directory, keeping
	 * file dates; the first failed copy returns ERROR_PRESERVING_SUM_CONF and the remaining
	 * directories are not copied. The logs directory is kept in place but not backed up.
	 */
	private IStatus backupClientConfig() {
		SUMLogger.logDebug("Will backup the content of " + Constants.CONF_DIR + " into: " +
				Constants.BACKUP_SUM_CONF);
		SUMLogger.logDebug("Will backup the content of " + Constants.SENS_STORE_DIR + " into: " +
				Constants.BACKUP_SUM_SENS);
		SUMLogger.logDebug("Will backup the content of " + Constants.DIR_INVENTORY + " into: " +
				Constants.BACKUP_SUM_INVENTORY);
		File confOriginDir = new File(StepContext.getSumHome() + Constants.CONF_DIR);
		File sensOriginDir = new File(StepContext.getSumHome() + Constants.SENS_STORE_DIR);
		File inventoryOriginDir = new File(StepContext.getSumHome() + Constants.DIR_INVENTORY);
		File backupConfDir = new File(StepContext.getSumHome() + Constants.BACKUP_SUM_CONF);
		File backupSensDir = new File(StepContext.getSumHome() + Constants.BACKUP_SUM_SENS);
		File backupInventoryDir = new File(StepContext.getSumHome() + Constants.BACKUP_SUM_INVENTORY);
		if(confOriginDir.exists()){
			//content of the whole folder
			SUMLogger.logDebug("Will try to backup the content of [" + confOriginDir + "] into: [" + backupConfDir + "]");
			try {
				FileUtils.copyDirectory(confOriginDir, backupConfDir, true);
			}  catch (IOException e) {
				return new Status(this.getClass().getSimpleName(), Code.ERROR_PRESERVING_SUM_CONF, e.getMessage(), e);
			}
		}
		if(sensOriginDir.exists()){
			//content of the whole folder
			SUMLogger.logDebug("Will try to backup the content of [" + sensOriginDir + "] into: [" + backupSensDir + "]");
			try {
				FileUtils.copyDirectory(sensOriginDir, backupSensDir, true);
			}  catch (IOException e) {
				return new Status(this.getClass().getSimpleName(), Code.ERROR_PRESERVING_SUM_CONF, e.getMessage(), e);
			}
		}
		if(inventoryOriginDir.exists()){
			//content of the whole folder
			SUMLogger.logDebug("Will try to backup the content of [" + inventoryOriginDir + "] into: [" + backupInventoryDir + "]");
			try {
				FileUtils.copyDirectory(inventoryOriginDir, backupInventoryDir, true);
			}  catch (IOException e) {
				return new Status(this.getClass().getSimpleName(), Code.ERROR_PRESERVING_SUM_CONF, e.getMessage(), e);
			}
		}
		SUMLogger.logDebug("Backup of user specific data has completed.");
		return null;
	}

	/**
	 * Any top-level entry, file or directory, whose name is not in immutableListDirsToPreserve is
	 * force-deleted. An IOException stops the listing, leaves later entries undeleted and is kept
	 * in deleteFoldersError.
	 */
	private void deleteFolders(String updateManagerDir) {
		Path dirRoot = Paths.get(updateManagerDir);
		DirectoryStream.Filter<Path> filterToDeleteDirs = new DirectoryStream.Filter<Path>() {
			@Override
			public boolean accept(Path entry) throws IOException {
				Path entryPathName = entry.getFileName();
				String entryPath = entryPathName.toString();
				return !immutableListDirsToPreserve.contains(entryPath);
			}
		};
		ArrayList<File> deletedEntries = new ArrayList<File>();
		SUMLogger.logDebug("Phase 1: Delete the whole folder that are not preserved under: " + updateManagerDir);
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dirRoot, filterToDeleteDirs)) {
			for (Path file: stream) {
				File fileToDelete = new File(file.toUri());
				deletedEntries.add(fileToDelete);
				FileUtils.forceDelete(fileToDelete);
				SUMLogger.logDebug("Deleted: " + fileToDelete);
			}
		} catch (IOException ex) {
			SUMLogger.logError("SUM cannot finish the deletion of the content of " + dirRoot, ex, StartSUMUpdate.class.toString(), Level.SEVERE);
			deleteFoldersError = ex;
		}
		long stillExistingCount = 0;
		int retriesCount = 0;
		ArrayList<File> stillExistFiles = new ArrayList<File>(); 
		// Waits until every deleted entry is gone from disk, checking up to 10 times with a
		// one-second pause after each failed check, about ten seconds at most. The filter both
		// tests exists() and collects survivors in stillExistFiles, since add always returns true
		// here.
		do {
			//check if all files and folders have been deleted
			stillExistFiles.clear();
			stillExistingCount = deletedEntries.stream()
					.filter(f -> f.exists() && stillExistFiles.add(f)).count();
			retriesCount++;
			if(stillExistingCount>0){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag; the loop goes on to its next check rather than
					// ending early.
					Thread.currentThread().interrupt();
				}
			}
			SUMLogger.logDebug("Deletion is not completed, so wait a bit to complete this into: " + updateManagerDir);
		} while(stillExistingCount!=0 && retriesCount<10);
	}

	/**
	 * Walks the whole tree under the update manager directory. At each directory, before its
	 * children are visited, every direct child whose path matches no preserve pattern is deleted
	 * quietly, so failed deletes are not reported. Walk errors are logged, never returned.
	 */
	private void deleteFiles(String updateManagerDir) {
		Path dirRoot = Paths.get(updateManagerDir);
		try {
			SUMLogger.logDebug("Phase 2: Under SUM User specific folders preserve only the specified files. Usually, we preserve all (i.e. using /**): " + updateManagerDir);
			Files.walkFileTree(dirRoot, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path path,
						BasicFileAttributes attrs) {
					DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
						@Override
						public boolean accept(Path entry) throws IOException {
							Optional<String> optional = immutableListFilesToPreserve.stream()
									.filter(p -> p.endsWith(doubleAsterix) ? entry.toString().contains(p.substring(0,p.indexOf(pathSuffix.toString()))) :
										entry.toString().endsWith(p)).findFirst();
							return !optional.isPresent();
						}
					};
					try (DirectoryStream<Path> stream = Files.newDirectoryStream(path, filter)) {
						for (Path file: stream) {
							File fileToDelete = new File(file.toUri());
							SUMLogger.logDebug("Phase 2: Will delete the following file: " + fileToDelete);
							FileUtils.deleteQuietly(fileToDelete);
							SUMLogger.logDebug("Phase 2: Has deleted the following file: " + fileToDelete);
						}
					} catch (IOException ex) {
						SUMLogger.logError("SUM exception during the deletion of the content of " + path, ex, StartSUMUpdate.class.toString(), Level.SEVERE);
					}
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			SUMLogger.logError("SUM exception during the deletion of the content of " + dirRoot, e, 
					StartSUMUpdate.class.toString(), Level.SEVERE);
		}
	}

}
