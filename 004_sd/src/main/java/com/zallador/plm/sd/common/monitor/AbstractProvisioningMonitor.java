package com.zallador.plm.sd.common.monitor;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.common.monitor.impl.ProvisionMonitorTimeout;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.file.Path;

import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;

/**
 * This class is base monitor that relays provisioning events to a file.
 *
 */
public abstract class AbstractProvisioningMonitor {

	protected PrintWriter writer;
	protected boolean isInit;
	public static final String DEFAULT_FILE = "progress.txt";
	/**
	 * Timeout in seconds, since ProvisionMonitorTimeout counts one tick per second: 1200000 is
	 * about 13.9 days. It is read once, when init() builds the timeout thread.
	 */
	protected int timeout = 1200000;
	private ProvisionMonitorTimeout timeoutMonitor;

	private static Logger logger = LoggerFactory.getLogger(AbstractProvisioningMonitor.class);

	protected void init() throws IOException {
		logger.trace("Init...");
		// close any previous progress file
		done();
		// A null or empty name falls back to DEFAULT_FILE, so unnamed runs all share
		// logs/progress.txt under the install area.
		String progressFile = getFileName();
		if (progressFile == null || progressFile.isEmpty()) {
			progressFile = DEFAULT_FILE;
		}
		Path profileDir = null;
		try {
			profileDir = URIUtil.toFile(URIUtil.fromString(FrameworkUtil.getBundle(getClass()).getBundleContext().getProperty("osgi.install.area")))
					.toPath();
		} catch (URISyntaxException e) {
			// A malformed osgi.install.area is reported as an IOException, so callers handle one
			// checked type.
			throw new IOException(e);
		}
		Path progressPathFile = profileDir.resolve("logs").resolve(progressFile).toAbsolutePath();
		logger.info("Writing configuration state to file: " + progressPathFile.toString());
		// Opening with PrintStream truncates an existing file. The second argument turns on
		// autoflush, so each println reaches disk at once.
		writer = new PrintWriter(new PrintStream(progressPathFile.toFile(), "UTF-8"), true);
		isInit = true;
		// The timeout thread is created after isInit is set and the writer opened, because its
		// TIMEOUT event calls reportEvent, which writes through this writer.
		timeoutMonitor = new ProvisionMonitorTimeout(this);
		timeoutMonitor.start();
	}

	/**
	 * Receives events Relayed from the
	 * {@link org.osgi.service.event.EventAdmin} event like the beginning and
	 * end tasks
	 *
	 * @param event
	 *            {@link Event}
	 */
	public abstract void reportEvent(Event event);

	/**
	 * Finishes current provisioning workflow. Closes current file.
	 *
	 */
	public void done() {
		if (writer != null) {
			writer.close();
		}
		isInit = false;
		if (timeoutMonitor != null) {
			timeoutMonitor.stop();
		}
	}

	/**
	 * Gets the timeout for this provisioning monitor
	 *
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Fetches the subject from the topic in events. The subject is the token
	 * after the last "/"
	 *
	 * @param topic
	 *            the event topic
	 * @return the topic subject.
	 */
	public static String getTopicSubject(String topic) {
		// A topic with no '/' yields an empty subject. A trailing '/' also yields an empty string.
		int idx = topic.lastIndexOf('/');
		if (idx != -1) {
			return topic.substring(idx + 1, topic.length());
		}
		return "";
	}

	public abstract String getFileName();

}
