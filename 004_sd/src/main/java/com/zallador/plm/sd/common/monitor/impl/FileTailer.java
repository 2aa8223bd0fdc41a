package com.zallador.plm.sd.common.monitor.impl;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.common.monitor.IFileTailerListener;
import com.zallador.plm.sd.common.monitor.ILegacyInstallerMonitor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A tail file handler is a listener on the file and monitor if properly file
 * have additional records.
 *
 * 
 */
public class FileTailer implements Callable<IStatus> {

	File outputFile;
	private int pollInterval;

	private File errorFile;

	private long timeout;

	List<IFileTailerListener> listeners = new ArrayList<>();

	private static Logger logger = LoggerFactory.getLogger(FileTailer.class);

	/**
	 * Tail handler for monitoring changes in a file.
	 * 
	 * @param errorFile
	 *            the error log file of the installer
	 * @param outputFile
	 *            the output file of the installer
	 * @param pollInterval
	 *            the poll interval
	 * @param timeout
	 *            the timeout in seconds
	 */
	public FileTailer(File outputFile, File errorFile, int pollInterval, long timeout) {
		super();
		this.outputFile = outputFile;
		this.errorFile = errorFile;
		// Both arguments are given in seconds and kept as milliseconds: pollInterval 1 becomes
		// 1000 and timeout 30 becomes 30000.
		this.pollInterval = pollInterval * 1000;
		this.timeout = timeout * 1000;
	}

	@Override
	public IStatus call() throws Exception {
		synchronized (this) {
			long outputFilePosition = 0;
			long errorFilePosition = 0;
			// The first five passes wait up to about one second each for both files. If either is
			// still missing, an error status naming both paths is returned.
			int numberOfTries = 5;
			while (true) {
				if (numberOfTries > 0) {
					--numberOfTries;
					if (!outputFile.exists() || !errorFile.exists()) {
						wait(1000);
						continue;
					}
				}
				// This check follows the decrement and errors only when a file is still missing.
				if (numberOfTries == 0 && (!outputFile.exists() || !errorFile.exists())) {
					return new Status(IStatus.ERROR, ILegacyInstallerMonitor.PLUGIN_ID, String.format(
							"File %s exists %s. Second file %s exists %s", outputFile.getAbsolutePath(), outputFile.exists(),
							errorFile.getAbsolutePath(), errorFile.exists()));
				}
				try (RandomAccessFile outputRAF = new RandomAccessFile(outputFile, "r");
						RandomAccessFile errorRAF = new RandomAccessFile(errorFile, "r")) {
					boolean working = true;
					boolean stopping = false;
					long lastUpdated = System.currentTimeMillis();
					do {
						if (stopping) {
							working = false;
						}
						long newErrorFilePosition = checkFileAndUpdateListeners(errorRAF, errorFilePosition, stopping);
						long newOutputFilePosition = checkFileAndUpdateListeners(outputRAF, outputFilePosition, stopping);
						// The idle timer resets only when either file grows. Timeout measures time
						// with no output, not total run time.
						if (errorFilePosition < newErrorFilePosition || outputFilePosition < newOutputFilePosition) {
							lastUpdated = System.currentTimeMillis();
						}
						errorFilePosition = newErrorFilePosition;
						outputFilePosition = newOutputFilePosition;
						// check for timeout
						if ((System.currentTimeMillis() - lastUpdated) >= timeout) {
							return new Status(IStatus.ERROR, ILegacyInstallerMonitor.PLUGIN_ID, ILegacyInstallerMonitor.TIMEOUT_OCCURED,
									"Timeout " + timeout / 1000, null);
						}
						try {
							wait(pollInterval);
						} catch (InterruptedException ie) {
							// An interrupt does not stop the loop at once. It triggers one last
							// read of both files, and then the loop exits with an OK status.
							stopping = true;
						}
					} while (working);
					break;
				} catch (IOException e) {
					return new Status(IStatus.ERROR, ILegacyInstallerMonitor.PLUGIN_ID, ILegacyInstallerMonitor.EXCEPTION_OCCURED,
							"Exception occured " + e.getMessage(), e);
				}
			}
		}
		return new Status(IStatus.OK, ILegacyInstallerMonitor.PLUGIN_ID, "FileTailer EXIT");
	}

	/**
	 * Reads complete lines from the saved offset and returns the offset after the last complete
	 * line; the final read passes on an unfinished last line too. If the file shrinks, the old
	 * offset is kept and nothing is read until the file grows past it.
	 */
	private long checkFileAndUpdateListeners(RandomAccessFile file, long previosFilePosition, boolean finalRead) throws IOException {
		long fileLength = file.length();
		if (fileLength > previosFilePosition) {
			file.seek(previosFilePosition);
			// RandomAccessFile.readLine maps each byte to one char, so multi-byte UTF-8 text
			// reaches listeners unchanged as raw bytes.
			long lineStart = file.getFilePointer();
			String line = file.readLine();
			while (line != null) {
				long lineEnd = file.getFilePointer();
				file.seek(lineEnd - 1);
				int last = file.read();
				if (!finalRead && last != '\n' && last != '\r') {
					break;
				}
				updateListeners(line);
				lineStart = lineEnd;
				line = file.readLine();
			}
			previosFilePosition = lineStart;
		}
		return previosFilePosition;
	}

	private void updateListeners(String line) {
		logger.debug("Line received " + line);
		for (IFileTailerListener listener : listeners) {
			listener.fileUpdated(line);
		}
	}

	/**
	 * Registers a listener to receive updates.
	 * 
	 * @param listener
	 *            The {@link IFileTailerListener} listener
	 */
	public void registerListener(IFileTailerListener listener) {
		listeners.add(listener);
	}

}
