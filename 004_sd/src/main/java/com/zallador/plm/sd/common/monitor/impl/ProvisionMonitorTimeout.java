/*
 * Watchdog thread for an AbstractProvisioningMonitor. It counts one-second waits up to the timeout
 * copied from the monitor at construction. If the limit is reached, it reports a TIMEOUT event to
 * the monitor and calls done. start launches at most one thread while running; stop clears the
 * flag, wakes the thread and waits for it to finish. start, stop and the loop in run all lock this
 * object, and wait releases that lock between checks.
 */
package com.zallador.plm.sd.common.monitor.impl;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.common.monitor.AbstractProvisioningMonitor;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Provisioning monitor timeout. When the time-out is reached we will stop
 * monitoring this provisioning task and send a time out event.
 *
 * 
 */
public class ProvisionMonitorTimeout implements Runnable {

	private AbstractProvisioningMonitor monitor;
	private boolean isRunning;
	private int timeout;
	private Thread theThread;
	private Event timeOutEvent;
	private boolean hasFinished;

	private static Logger logger = LoggerFactory.getLogger(ProvisionMonitorTimeout.class);

	/**
	 * ProvisioningMonitor
	 * 
	 * @param monitor
	 *            the provisioning monitor
	 */

	public ProvisionMonitorTimeout(AbstractProvisioningMonitor monitor) {

		this.monitor = monitor;
		// Copied once, so a later change to the monitor's timeout does not reach this instance.
		this.timeout = monitor.getTimeout();
		final Map<String, String> props = new HashMap<>();
		props.put("timeout", Integer.toString(timeout));
		// create event
		timeOutEvent = new Event("com/zallador/plm/spm/lifecycle/TIMEOUT", props);
	}

	@Override
	public void run() {
		synchronized (this) {
			int counter = 0;
			logger.debug("Timeout " + this.timeout);
			// Each wait adds one to counter, so a timeout of 60 ends after about 60 seconds. A
			// notifyAll from stop also wakes the wait, and the cleared isRunning then ends the
			// loop.
			while (isRunning && counter < timeout && !Thread.currentThread().isInterrupted()) {
				try {
					wait(1000);
					counter++;
				} catch (InterruptedException e) {
					// Sets the flag and notifies so that stop's wait loop ends.
					hasFinished = true;
					logger.debug("InterruptedException" + e.getMessage());
					notifyAll();
					return;
				}
			}
			// Set before reporting because monitor.done calls stop on this object from inside run.
			// The lock is re-entered, and with hasFinished already true, stop returns without
			// waiting.
			hasFinished = true;
			if (counter >= timeout) {
				logger.warn(String.format("Timeout '%s' reached and we did not received END event. Stop thread ", this.timeout));
				monitor.reportEvent(timeOutEvent);
				monitor.done();
			}
		}
	}

	/**
	 * Start the counting thread.
	 */
	public synchronized void start() {
		logger.debug("START THREAD LOOP");
		// A second start while running does nothing.
		if (!isRunning) {
			isRunning = true;
			hasFinished = false;
			theThread = new Thread(this);
			theThread.start();
		}
	}

	/**
	 * Stop the thread.
	 */
	public synchronized void stop() {
		if (!isRunning) {
			return;
		}
		int counter = 0;
		isRunning = false;
		notifyAll();
		// Waits up to 20 times for 50 ms each and interrupts the thread on every pass until run
		// reports it has finished.
		while (!hasFinished) {
			if (counter < 20) {
				counter++;
				try {
					wait(50);
				} catch (InterruptedException e) {

				}
			}
			theThread.interrupt();
		}
		logger.debug("STOP THREAD LOOP");
		theThread = null;
	}

}
