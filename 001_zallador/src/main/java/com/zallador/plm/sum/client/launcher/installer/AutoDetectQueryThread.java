/*
 * Downloads a proxy auto-config script from url, runs its FindProxyForURL function through
 * JavaScriptUtils for serverURL, and turns the returned proxy list into NetworkProxy entries. It
 * sets done when it finishes or gives up, so the polling thread can stop waiting. proxies starts
 * as an empty list, so a query that finds nothing gives an empty list, not null.
 */
package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoDetectQueryThread extends Thread {

	private URL serverURL;

	private boolean done;

	private JavaScriptUtils jsu;

	private List<NetworkProxy> proxies;

	private URL url;

	public AutoDetectQueryThread(URL url, URL serverURL, JavaScriptUtils jsu) {
		this.done = false;

		this.url = url;
		this.serverURL = serverURL;
		this.jsu = jsu;

		proxies = new ArrayList<NetworkProxy>(3);
	}

	public void run() {

		URLConnection uc = null;
		try {
			uc = url.openConnection();
		} catch (IOException ioe) {
			SUMLogger.logError("Cannot open connection to " + url.toString(), ioe);
			this.setDone(true);
			return;
		}

		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
			String line;
			boolean interrupted = false;

			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
				// If another thread sets done, reading stops after the current line.
				if (this.isDone()) {
					interrupted = true;
					break;
				}
			}

			br.close();

			if (interrupted) {
				this.setDone(true);
			}
		} catch (IOException ioe) {
			SUMLogger.logError("Error while reading " + url.toString(), ioe);
			this.setDone(true);
			return;
		}

		jsu.createJavaScriptEngine(sb.toString());
		Object[] args = new Object[2];
		// The script function gets two arguments in this order: the full server URL and its host.
		args[0] = serverURL.toExternalForm();
		args[1] = serverURL.getHost();

		String proxiesRetVal = (String) jsu.invokeJavaScriptFunction("FindProxyForURL", args);

		if (proxiesRetVal == null) {
			this.setDone(true);
			return;
		}

		Pattern proxyRE = Pattern.compile("PROXY\\s+([^:]+):([0-9]+)");
		Pattern socksRE = Pattern.compile("SOCKS\\s+([^:]+):([0-9]+)");

		// Example: "PROXY px.example.com:8080; DIRECT" gives NetworkProxy(2, "px.example.com",
		// "8080"). The DIRECT entry is skipped, SOCKS entries get type 1, and entries that match
		// neither pattern are ignored.
		String[] proxyStrings = proxiesRetVal.split(";");
		for (int i = 0; i < proxyStrings.length; i++) {
			String str = proxyStrings[i].trim();

			if (!str.startsWith("DIRECT")) {
				Matcher m1 = proxyRE.matcher(str);
				if (m1.matches()) {
					proxies.add(new NetworkProxy(2, m1.group(1), m1.group(2)));
				} else {
					Matcher m2 = socksRE.matcher(str);
					if (m2.matches()) {
						proxies.add(new NetworkProxy(1, m2.group(1), m2.group(2)));
					}
				}
			}
		}

		this.setDone(true);

	}

	public synchronized boolean isDone() {
		return done;
	}

	public synchronized void setDone(boolean done) {
		this.done = done;
	}

	public List<NetworkProxy> getProxies() {
		return proxies;
	}
}
