/*
 * Looks for a WPAD proxy configuration by trying wpad.<domain> hosts built from the local
 * machine's canonical host name, starting with the longest domain suffix and moving to shorter
 * ones. For each candidate, run() starts an AutoDetectQueryThread, polls it every 100 ms while
 * cycling progress text in the optional text area, and stops at the first candidate that returns
 * proxies or when no candidates are left. Callers and queued UI updates read the synchronized done
 * flag, and getProxies returns the result of the last query.
 */
package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.awt.EventQueue;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class AutoDetectProxyThread extends Thread {

	/**
	 * Wait limit per candidate, in milliseconds; at 100 ms per poll this allows at most 100 polls.
	 */
	private static final int TIMEOUT = 10000;

	private URL serverURL;

	private JTextArea autoDetectLabel;

	private boolean done;

	private List<NetworkProxy> proxies;

	private JavaScriptUtils jsu;

	/**
	 * Labels of the local host name; piecesIndex is the first label appended after "wpad".
	 */
	private String hostPieces[];
	private int piecesIndex;

	public AutoDetectProxyThread(URL serverURL, JTextArea autoDetectLabel) {
		this.serverURL = serverURL;
		this.autoDetectLabel = autoDetectLabel;
		this.proxies = null;

		// With no server URL there is nothing to evaluate, so the thread is marked done at once,
		// and run() ends at its first check because hostPieces stays null.
		if (serverURL == null) {
			this.setDone(true);
			if (autoDetectLabel != null)
				this.setMsg(msg("AutoDetectProxyThread.autoProxyTextFailed"));
			return;
		}

		jsu = new JavaScriptUtils();

		/* Get the local host name (hopefully in FQDN format) */
		String hostname = null;
		try {
			hostname = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException uhe) {
			SUMLogger.logError("Cannot determine hostname.", uhe);
			this.setDone(true);
			if (autoDetectLabel != null)
				setMsg(msg("AutoDetectProxyThread.autoProxyTextFailed"));
			return;
		}

		// Example: "pc1.dept.example.com" splits into four labels, and starting at index 1 drops
		// "pc1".
		hostPieces = hostname.split("\\.");
		piecesIndex = 1; /* initially, only remove the hostname */

		this.setDone(false);
	}

	public void run() {

		int msec = 0;
		int cycle = 0;

		String cr = "";

		while (true) {
			// Ends the search once fewer than two labels would follow "wpad". With four labels,
			// index 1 tries wpad.dept.example.com, index 2 tries wpad.example.com, and index 3 (3
			// + 2 > 4) stops without trying wpad.com.
			if (hostPieces == null || hostPieces.length < 2 || (piecesIndex + 2) > hostPieces.length) {
				this.setDone(true);
				if (autoDetectLabel != null)
					setMsg(msg("AutoDetectProxyThread.autoProxyTextFailed"));
				return;
			}

			StringBuilder urlString = new StringBuilder("http://");
			StringBuilder hostname = new StringBuilder("wpad");

			for (int i = piecesIndex; i < hostPieces.length; i++) {
				hostname.append(".").append(hostPieces[i]);
			}

			// The search ends here instead of querying wpad.co.uk.
			if (hostname.toString().equals("wpad.co.uk")) {
				this.setDone(true);
				if (autoDetectLabel != null)
					setMsg(msg("AutoDetectProxyThread.autoProxyTextFailed"));
				return;
			}

			urlString.append(hostname);
			urlString.append("/wpad.dat");

			AutoDetectQueryThread adqt = null;
			try {
				adqt = new AutoDetectQueryThread(new URL(urlString.toString()), serverURL, jsu);
			} catch (MalformedURLException murle) {
				if (autoDetectLabel != null)
					setMsg(msg("AutoDetectProxyThread.autoProxyTextFailed"));
				this.setDone(true);
				return;
			}

			// cycle rotates the text through Query1, Query2, Query3 and Query2 on successive polls
			// and carries over between candidates; the query thread is started only on the first
			// pass, while msec is still 0.
			do {
				switch (cycle) {
				case 0:
					if (autoDetectLabel != null) {
						setMsg(msg("AutoDetectProxyThread.autoProxyTextQuery1", hostname.toString()) + cr);
					}
					break;
				case 1:
					if (autoDetectLabel != null) {
						setMsg(msg("AutoDetectProxyThread.autoProxyTextQuery2", hostname.toString()) + cr);
					}
					break;
				case 2:
					if (autoDetectLabel != null) {
						setMsg(msg("AutoDetectProxyThread.autoProxyTextQuery3", hostname.toString()) + cr);
					}
					break;
				case 3:
					if (autoDetectLabel != null) {
						setMsg(msg("AutoDetectProxyThread.autoProxyTextQuery2", hostname.toString()) + cr);
					}
					break;
				default:
					break;
				}

				if (cycle == 3)
					cycle = 0;
				else
					cycle++;

				if (msec == 0) {
					adqt.start();
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// we don't really care
				}
				// msec counts the time spent polling; the loop exits when the query reports done
				// or TIMEOUT is reached, and after a timeout the query thread is no longer waited
				// for.
				msec += 100;

			} while (!(adqt.isDone() || msec >= TIMEOUT));

			if (autoDetectLabel != null)
				setMsg(msg("AutoDetectProxyThread.emptyText"));
			proxies = adqt.getProxies();

			// A non-empty proxy list ends the search; an empty list moves on to the next shorter
			// domain, with the timer reset to 0.
			if ((proxies == null && piecesIndex == (hostPieces.length - 1))
					|| (proxies != null && (proxies.size() == 1 || proxies.size() > 1))) {
				this.setDone(true);
				return;
			}

			piecesIndex++;
			msec = 0;

			if (piecesIndex >= hostPieces.length) {
				return;
			}
		}

	}

	private void setMsg(String msg) {

		final String msgCopy = msg;

		// On the event dispatch thread the text is set directly; from other threads the update is
		// queued and dropped if done has been set by the time it runs.
		if (SwingUtilities.isEventDispatchThread()) {
			if (msg != null && autoDetectLabel != null) {
				autoDetectLabel.setText(msgCopy);
			}
			return;
		} else {
			Runnable r = () -> {
				if (msgCopy != null && autoDetectLabel != null && !isDone()) {
					autoDetectLabel.setText(msgCopy);
				}
			};
			EventQueue.invokeLater(r);
		}

	}

	public synchronized void setDone(boolean done) {
		this.done = done;
	}

	public synchronized boolean isDone() {
		return done;
	}

	public List<NetworkProxy> getProxies() {
		return proxies;
	}
	
	private String msg(final String key) {
		return Utils.getResource(key);
	}

	private String msg(final String key, final String arg1) {
		return String.format(Utils.getResource(key),arg1);
	}
}
