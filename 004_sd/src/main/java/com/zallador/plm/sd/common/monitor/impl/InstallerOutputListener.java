/*
 * Turns lines of installer output into progress on a SubMonitor. Lines are ignored until the
 * installer or uninstaller welcome line arrives. After that it names subtasks for the product-list
 * download, the product list and product startup, and adds work for file-processing counts. Every
 * line after the start also advances the monitor by one unit, so activity shows even without a
 * recognized message.
 */
package com.zallador.plm.sd.common.monitor.impl;

import com.zallador.plm.sd.common.monitor.IFileTailerListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Listener on the output file of the installer. Update the given
 * {@link IProgressMonitor} on progress.
 *
 */
public class InstallerOutputListener implements IFileTailerListener {

	private static final String WELCOME_TO_THE_SOFTWARE_AG_INSTALLER = "Welcome to the Software AG Installer";
	private static final String WELCOME_TO_THE_SOFTWARE_AG_UNINSTALLER = "Welcome to the Software AG Uninstaller";
	SubMonitor subMonitor;
	private boolean startProductInstallMsg;
	private StringBuilder messageBuilder = new StringBuilder();
	/**
	 * Group 2 is the total after "out of"; group 1 is not used.
	 */
	private static final Pattern modulesCountPatter = Pattern.compile("Please wait while the installer processes files, (\\d+) out of (\\d+) .*");
	private boolean isInstallerStarted;

	/**
	 * @param monitor
	 *            the progress monitor to report to
	 */
	public InstallerOutputListener(IProgressMonitor monitor) {
		subMonitor = SubMonitor.convert(monitor);
	}

	@Override
	public void fileUpdated(String line) {
		if (WELCOME_TO_THE_SOFTWARE_AG_INSTALLER.equals(line) || WELCOME_TO_THE_SOFTWARE_AG_UNINSTALLER.equals(line)) {
			isInstallerStarted = true;
		}
		if (!isInstallerStarted) {
			return;
		}
		// Appending comes before the "." check, so the closing line is included. For example,
		// lines "A", "B", "." give the subtask "A,B,.," since trim does not remove commas.
		if (startProductInstallMsg) {
			messageBuilder.append(line.trim()).append(',');
		}
		if (line.startsWith(".") && startProductInstallMsg) {
			subMonitor.subTask(messageBuilder.toString().trim());
			startProductInstallMsg = false;
		}
		if (line.startsWith("Product List Download")) {
			subMonitor.subTask("DOWNLOAD PRODUCT LIST");
		} else if (line.startsWith("These products are ready to be installed")) {
			startProductInstallMsg = true;
		} else if (line.startsWith("Please wait while the installer processes files, ")) {
			Matcher matcher = modulesCountPatter.matcher(line);
			String numberOfModules = "";
			if (matcher.find()) {
				numberOfModules = matcher.group(2);
			}
			int modules = Integer.parseInt(numberOfModules);
			// For "..., 3 out of 40 ..." this adds 100 / 40 = 2 units.
			subMonitor.worked(100 / modules);
		} else if (line.startsWith("Starting up products...")) {
			subMonitor.subTask("STARTING PRODUCTS");
		}
		// At least we want to do that we are still alive.
		subMonitor.setWorkRemaining(100).worked(1);
	}

}
