/*
 * Writes provisioning lifecycle events into a progress file as lines prefixed "IPM>>". Each
 * event's "file" property replaces the file name used by the next init; a null name falls back to
 * the default file. The file is opened and the timeout thread started when the monitor is not
 * initialized (except for SETTIMEOUT) or when the subject is INIT. END writes its line and closes
 * everything through done. SETTIMEOUT only stores the value, which the next timeout thread copies
 * when it is created.
 */
package com.zallador.plm.sd.common.monitor.impl;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.common.monitor.AbstractProvisioningMonitor;

import java.io.IOException;

import org.osgi.service.event.Event;

/**
 * Monitor for tasks. The monitor will track the start/end of a task. The sub
 * tasks of the main task
 * 
 *
 */
public class InstallerProgressMonitor extends AbstractProvisioningMonitor {

	String eventFile;
	private static final String ID = "IPM>>";

	private static Logger logger = LoggerFactory.getLogger(InstallerProgressMonitor.class);

	public InstallerProgressMonitor(String eventFile) {
		this.eventFile = eventFile;
	}

	public InstallerProgressMonitor() {
		this(null);
	}

	@Override
	public void reportEvent(Event event) {
		String subject = getTopicSubject(event.getTopic());
		String product = (String) event.getProperty("product");
		String timeout = (String) event.getProperty("timeout");
		product = product != null ? product : "";
		// Overwritten on every event, even one without a "file" property, which leaves null.
		eventFile = (String) event.getProperty("file");
		logger.debug("RECEIVED EVENT: " + event.getTopic());
		// check if not initalized and not setting timeout
		if (((!isInit) && !"SETTIMEOUT".equals(subject)) || "INIT".equals(subject)) {
			try {
				// init calls done first, so an INIT while running closes the current file and
				// replaces its timeout thread.
				init();
			} catch (IOException e) {
				logger.error("Cannot instantiate provisioning monitor. Reason " + e.getMessage(), e);
				// The event is dropped because no writer could be opened.
				return;
			}
		}

		// Trimmed here, but the INIT and SETTIMEOUT checks above use the untrimmed subject. INIT
		// has no case of its own, so after reinitializing it reaches the default branch.
		switch (subject.trim()) {
		case "BEGIN":
			writer.println(String.format("%s BEGIN", ID));
			break;
		case "STARTING":
			writer.println(String.format("%s STARTING %s", ID, product));
			break;
		case "STOPPING":
			writer.println(String.format("%s STOPPING %s", ID, product));
			break;
		case "CONFIGURE":
			writer.println(String.format("%s CONFIGURE %s", ID, product));
			break;
		case "END":
			writer.println(String.format("%s END", ID));
			// Closes the writer and stops the timeout thread.
			done();
			break;
		case "FAILED":
			String reasonForFailure = (String) event.getProperty("reason");
			reasonForFailure = reasonForFailure != null ? reasonForFailure : "Unknown reason";
			writer.println(String.format("%s FAILED %s", ID, reasonForFailure));
			break;
		case "TIMEOUT":
			writer.println(String.format("%s TIMEOUT %s", ID, timeout));
			break;
		// Does not trigger init, and the new value only takes effect at the next init.
		case "SETTIMEOUT":
			// set the timeout for this monitor
			try {
				int setTimeout = Integer.parseInt(timeout);
				setTimeout(setTimeout);
			} catch (NumberFormatException nfe) {
				logger.warn("Cannot convert " + timeout + " to integer. Not setting timeout. Reason " + nfe.getMessage(), nfe);
			}
			break;
		default:
			logger.warn("Unknown event received " + subject);
		}

	}

	@Override
	public String getFileName() {
		return eventFile;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

}
