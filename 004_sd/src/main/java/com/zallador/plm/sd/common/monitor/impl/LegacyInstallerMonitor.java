/*
 * Provides the legacy installer monitor service as an OSGi component. On activation it deletes any
 * progress.txt left in the install area's logs folder. startMonitoring builds an
 * InstallerOutputListener on the caller's monitor and a FileTailer over the output and error
 * files. It runs the tailer on a fresh single-thread executor and blocks until the tailer returns
 * its status. Failures while waiting become ERROR statuses carrying the interface's code
 * constants.
 */
package com.zallador.plm.sd.common.monitor.impl;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.common.monitor.AbstractProvisioningMonitor;
import com.zallador.plm.sd.common.monitor.ILegacyInstallerMonitor;
import com.zallador.plm.sd.event.EventLogger;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.event.EventHandler;

/**
 * Registered both as an OSGi EventHandler for every topic under com/zallador/plm/spm/template and
 * as the ILegacyInstallerMonitor service.
 */
@Component(name = "com.zallador.plm.sd.platform.provision.monitor", service = { EventHandler.class, ILegacyInstallerMonitor.class }, property = "event.topics="
		+ "com/zallador/plm/spm/template/*")
public class LegacyInstallerMonitor extends EventLogger implements ILegacyInstallerMonitor {

	private boolean isMonitorRunning;

	private static Logger logger = LoggerFactory.getLogger(LegacyInstallerMonitor.class);

	@Override
	@Activate
	public void activate() {
		// The superclass activation runs before the file cleanup.
		super.activate();
		logger.debug("Monitor activated");
		// Removes progress.txt, the default file that AbstractProvisioningMonitor writes, so a
		// leftover file from earlier is not read as current.
		deleteProgressFiles();
	}

	@Override
	public IStatus startMonitoring(File outputFile, File errorFile, IProgressMonitor monitor, long timeout) {
		if (isMonitorRunning) {
			// Only clears the running flag.
			stopMonitoring();
		}
		InstallerOutputListener listener = new InstallerOutputListener(monitor);
		// The tailer polls every second; the timeout is given in seconds, and FileTailer converts
		// both values to milliseconds.
		FileTailer ouputFileTailer = new FileTailer(outputFile, errorFile, 1, timeout);
		ouputFileTailer.registerListener(listener);
		IStatus status = null;
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<IStatus> future = executor.submit(ouputFileTailer);
		try {
			// get has no time limit; the call ends only when the tailer returns, which includes
			// its own inactivity timeout.
			status = future.get();
		} catch (InterruptedException e) {
			// An interrupted wait is reported with the TIMEOUT_OCCURED code.
			status = new Status(IStatus.ERROR, ILegacyInstallerMonitor.PLUGIN_ID, TIMEOUT_OCCURED,
					String.format("Interrupted %s", e.getMessage()), e);
		} catch (ExecutionException e) {
			// ExecutionException wraps any exception thrown from FileTailer.call.
			status = new Status(IStatus.ERROR, ILegacyInstallerMonitor.PLUGIN_ID, EXCEPTION_OCCURED,
					String.format("General Exception %s", e.getMessage()), e);
		}
		// Each call creates its own executor and shuts it down once the status is known.
		executor.shutdownNow();
		return status;
	}

	public void stopMonitoring() {
		isMonitorRunning = false;
	}
	
	private void deleteProgressFiles() {
		try {
			Path profileDir = URIUtil.toFile(
					URIUtil.fromString(FrameworkUtil.getBundle(getClass()).getBundleContext().getProperty("osgi.install.area"))).toPath();
			deleteFile(profileDir, AbstractProvisioningMonitor.DEFAULT_FILE);
		} catch (URISyntaxException e) {
			Utils.logException("Cannot delete progress files!", e, logger);
		}
	}

	private void deleteFile(Path profileDir, String fileName) {
		File progressFile = profileDir.resolve("logs").resolve(fileName).toAbsolutePath()
		.toFile();
		// A missing file is not an error; a failed delete is only logged as a warning.
		if (!progressFile.exists()) {
			return;
		}
		if (progressFile.delete()) {
			logger.debug(fileName + " file was deleted successfully!");
		} else {
			logger.warn(fileName + " file was not deleted!");
		}
	}

}
