/*
 * Writes task progress from an Eclipse IProgressMonitor into dwnProgress.log under the logs folder
 * of the OSGi install area. The constructor opens the file and first renames any existing one,
 * adding a suffix built from its last-modified time. beginTask, setTaskName and subTask each print
 * one prefixed line. done prints a line naming the last begun task and closes the writer, so
 * printing calls belong before it. worked subtracts from the amount given to beginTask, so
 * getTotalWork reports the work still left.
 */
package com.zallador.plm.sd.common.monitor;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.FrameworkUtil;

/**
 * Monitor for tasks. The monitor will track the start/end of a task. The sub
 * tasks of the main task
 * 
 *
 */
public class DownloadProgressMonitor implements IProgressMonitor {

	/**
	 * Created with autoflush on, so each println is written through at once.
	 */
	PrintWriter writer;
	// unique ID for all tasks
	private String ID = "DOWNLOAD_PROGRESS_MON> ";
	/**
	 * Only stored and returned; no method here checks it.
	 */
	private boolean isCanceled;
	private String lastBeginTask;
	private static String progressFileName = "dwnProgress.log";
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHmmss", Locale.US);
	private int totalWork;

	public DownloadProgressMonitor() throws IOException {
		init();
	}

	private void init() throws IOException {

		Path profileDir = null;
		try {
			profileDir = URIUtil.toFile(
					URIUtil.fromString(FrameworkUtil.getBundle(getClass()).getBundleContext().getProperty("osgi.install.area")))
					.toPath();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		// Resolves to <install area>/logs/dwnProgress.log.
		Path progressFile = profileDir.resolve("logs").resolve(progressFileName).toAbsolutePath();
		// Opening a PrintStream truncates an existing file, so the previous log is moved aside
		// first.
		if (Files.exists(progressFile)) {

			// Rename the old file
			FileTime lastModify = Files.getLastModifiedTime(progressFile);
			Date fileDate = new Date(lastModify.toMillis());
			String fileSuffix = dateFormatter.format(fileDate);
			// Files.move is called without options, so if a backup with the same suffix already
			// exists it throws and the constructor fails with that IOException.
			Path bckProgressFile = profileDir.resolve("logs").resolve(progressFileName + "." + fileSuffix);
			// rename
			Files.move(progressFile, bckProgressFile);
		}
		// open output stream
		PrintStream ps = new PrintStream(progressFile.toFile(), "UTF-8");
		// create writer
		writer = new PrintWriter(ps, true);

	}

	@Override
	public void beginTask(String taskName, int work) {
		writer.println(ID + taskName);
		lastBeginTask = taskName;
		this.totalWork = work;
	}

	@Override
	public void done() {
		// If beginTask was never called, lastBeginTask is null and the line ends in "null".
		writer.println(String.format("%sFinished task %s", ID, lastBeginTask));
		writer.close();
	}

	/**
	 * Fractional work is ignored; only worked changes the count.
	 */
	@Override
	public void internalWorked(double work) {
	}

	@Override
	public boolean isCanceled() {
		return isCanceled;
	}

	@Override
	public void setCanceled(boolean canceled) {
		this.isCanceled = canceled;
	}

	@Override
	public void setTaskName(String taskName) {
		writer.println(ID + taskName);
	}

	@Override
	public void subTask(String subTaskName) {
		writer.println(ID + subTaskName);
	}

	@Override
	public void worked(int work) {
		// For example, beginTask("x", 10) followed by worked(3) leaves getTotalWork at 7.
		this.totalWork -= work;
	}

	public int getTotalWork() {
		return totalWork;
	}
	
	public String getFileName() {
		return progressFileName;
	}
}
