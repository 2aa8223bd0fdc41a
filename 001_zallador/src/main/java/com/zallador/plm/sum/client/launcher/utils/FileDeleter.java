/*
 * Deletes a directory tree, retrying up to five times with shrinking pauses when some entries
 * cannot be removed. Each attempt walks the tree, deletes children before their parents and keeps
 * going past failures. Partway through the retries, it asks ProcessUtil to scan the SUM Java
 * directory when that directory lies inside the folder being deleted.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileDeleter implements Constants {

	private static final int MAX_RETRY_DELETE_ATTEMPTS = 5;
	private static final int MAX_RETRY_DELETE_ATTEMPTS_MID = 2;

	public static final boolean deleteFolder(final File folder) {
		
		boolean deleted = false;
		SUMLogger.logDebug("deleteFolder: Trying to delete this: " + folder.getAbsolutePath());
		
		int counter = MAX_RETRY_DELETE_ATTEMPTS;

		while (!deleted && counter > 0) {
			
			deleted = deleteRecursively(folder.toPath());
			
			if (deleted) {
				SUMLogger.logDebug("deleteFolder: Delete was successful!");
				break;
			}
			
			try {
				// The pause shrinks with the counter: after failed attempts 1 to 5 it waits 5, 4,
				// 3, 2 and 1 seconds, so five failures add up to about 15 seconds of sleep.
				Thread.sleep(counter * 1000);
			} catch (final InterruptedException e) {
				SUMLogger.logError("Interrupted exception was caught: " + e);
			}
			
			counter--;
			
			// The counter reaches MAX_RETRY_DELETE_ATTEMPTS_MID (2) after the third failed
			// attempt, so the Java directory scan runs once, before the fourth try.
			checkSumJavaPid(folder, counter);
			
		}

		if (counter < MAX_RETRY_DELETE_ATTEMPTS) {
			// 5 minus counter is the number of failed attempts; for example, success on the third
			// try leaves counter at 3 and logs 2.
			SUMLogger.logDebug("deleteFolder: Number of deletion tries: " + (MAX_RETRY_DELETE_ATTEMPTS - counter));
		}

		return deleted;

	}

	private static void checkSumJavaPid(final File folderToDelete, final int counter) {
		
		if (counter == MAX_RETRY_DELETE_ATTEMPTS_MID) {
		
			final Path sumHomeJavaPath = Paths.get(StepContext.getSumHome() + JAVA_DIR);
			// Path.startsWith is true when the Java directory equals the folder or lies below it.
			final boolean isSumFolderJvm = sumHomeJavaPath.startsWith(folderToDelete.toPath());
			
			if (isSumFolderJvm) {
				try {
					ProcessUtil.pidScanForRelease(sumHomeJavaPath);
				} catch (final Exception e) {
					SUMLogger.logError("checkSumJavaPid: Failed to scan the PID of an executable file " + sumHomeJavaPath, e);
				}
			}
		
		}
		
	}

	private static boolean deleteRecursively(final Path folderPath) {
		
		boolean allDeleted = true;
		try (Stream<Path> streamFiles = Files.walk(folderPath)) {
			// Reverse natural order puts each path before its parent, because a parent is a prefix
			// of its children, for example "d/a/x", "d/a", "d".
			final List<Path> paths = streamFiles.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
			allDeleted = isAllDeleted(paths);
		} catch (final IOException e) {
			// A missing folder also ends here, since Files.walk fails on it, so deleting an absent
			// folder counts as a failed attempt.
			allDeleted = false;
			SUMLogger.logError("Failed to gather all the files under " + folderPath, e);
		}

		return allDeleted;
		
	}

	public static boolean isAllDeleted(final List<Path> paths) {
		
		boolean allDeleted = true;
		for (final Path p : paths) {
			try {
				// A failure here does not stop the loop. A directory whose child failed will then
				// fail as well, because it is not empty.
				Files.delete(p);
			} catch (final IOException e) {
				allDeleted = false;
				SUMLogger.logError("Immediate delete was not successful for " + p, e);
			}
		}

		return allDeleted;
		
	}
	
}
