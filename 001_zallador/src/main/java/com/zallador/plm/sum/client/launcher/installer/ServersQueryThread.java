package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Queries the update server through a given proxy in the background. The caller polls isDone()
 * and then reads isProblem(); when asked to, the response is kept in a temporary file.
 */
public class ServersQueryThread extends Thread {

	/**
	 * Ten seconds for connecting, and again for each read.
	 */
	private static final int TIMEOUT = 10000;

	private final NetworkProxy proxy;
	private final URL url;
	private final boolean keepResponse;

	private boolean done;
	private boolean problem;
	/**
	 * Stays empty rather than null until a response is saved.
	 */
	private String jarFile = "";

	/**
	 * @param proxy the proxy to connect through, null or {@link NetworkProxy#DIRECT} for none
	 * @param url the server address to query
	 * @param keepResponse true to save the response body in a temporary file
	 */
	public ServersQueryThread(NetworkProxy proxy, URL url, boolean keepResponse) {
		this.proxy = proxy;
		this.url = url;
		this.keepResponse = keepResponse;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			// The proxy is passed explicitly, so the JVM proxy properties and the default proxy
			// selector play no part here.
			conn = (HttpURLConnection) url.openConnection(toJavaProxy(proxy));
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int responseCode = conn.getResponseCode();
			// Any status but 200 counts as a problem, and no file is written.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				SUMLogger.logDebug("[ServersQueryThread] " + url + " answered with " + responseCode);
				setProblem(true);
			} else if (keepResponse) {
				// The file is removed when the JVM exits.
				File file = File.createTempFile("sumserver", ".jar");
				file.deleteOnExit();
				try (InputStream in = conn.getInputStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				// The path is published only after the whole body has been copied.
				setJarFile(file.getAbsolutePath());
			}
		} catch (IOException | RuntimeException e) {
			SUMLogger.logDebug("[ServersQueryThread] Cannot query " + url + ": " + e);
			setProblem(true);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			// done is set in finally, so a caller polling isDone always ends, even on failure.
			// problem is always set before done.
			setDone(true);
		}
	}

	private static Proxy toJavaProxy(NetworkProxy proxy) {
		if (proxy == null || proxy.getType() == NetworkProxy.TYPE_DIRECT) {
			return Proxy.NO_PROXY;
		}
		// Every type that is neither direct nor HTTP is treated as SOCKS.
		Proxy.Type type = proxy.getType() == NetworkProxy.TYPE_HTTP ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
		// Surrounding spaces in the port are accepted. " 8080" gives 8080, while a non-number
		// throws.
		return new Proxy(type, new InetSocketAddress(proxy.getHost(), Integer.parseInt(proxy.getPort().trim())));
	}

	/**
	 * The accessors are synchronized so the polling thread sees the values this thread wrote.
	 */
	public synchronized boolean isDone() {
		return done;
	}

	private synchronized void setDone(boolean done) {
		this.done = done;
	}

	public synchronized boolean isProblem() {
		return problem;
	}

	private synchronized void setProblem(boolean problem) {
		this.problem = problem;
	}

	/**
	 * @return the path of the saved response, or an empty string when none was saved
	 */
	public synchronized String getJarFile() {
		return jarFile;
	}

	private synchronized void setJarFile(String jarFile) {
		this.jarFile = jarFile;
	}
}
