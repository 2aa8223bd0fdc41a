/*
 * Writes a proxy properties file under the SUM home from the launcher's proxy arguments. run first
 * removes any earlier file, then passes the proxy password to a CipherEncryptor under the label
 * "proxy", and only then writes the host, port, protocol, non-proxy hosts and user ID. The
 * password itself is never put into the properties. Each helper returns null on success or an
 * error Status, and run stops at the first error and wraps it with createStatus.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.fixinstall.sum.credentials.helper.encryption.CipherEncryptor;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.MissingPasswordFile;
import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class CreateProxyCnf extends AbstractAction implements Constants {
	/**
	 * Filled in by createEncryptor and still null until it has run successfully.
	 */
	public CipherEncryptor cipher;
	public char[] encrypted;

	public IStatus createEncryptor() {
		try {
			cipher = new CipherEncryptor(StepContext.getSumHome() + UPDATE_MANAGER_DIR);
			// A missing -proxyPassword is passed on as an empty char array instead of failing
			// here.
			encrypted = cipher.encryptAndStore("proxy", context.getLauncherArgs().getProxyArgs()
					.getOrDefault("-proxyPassword", "").toCharArray());
		} catch (MissingPasswordFile | IOException e) {
			return new Status(getClass().getSimpleName(), Code.ERROR_IN_ENCRYPTION_OF_STRING, e.getMessage(), e);
		}
		return null;
	}

	public IStatus createProperties(Properties prop, String proxyCnf) {
		// Opening the stream creates or truncates the file before any property is set;
		// try-with-resources closes it even when store fails.
		try (OutputStream output = new FileOutputStream(proxyCnf)) {
			prop.setProperty("proxy.host", context.getLauncherArgs().getProxyArgs().getOrDefault("-proxyHost", ""));
			SUMLogger.logDebug("Set property: proxy.host="+ context.getLauncherArgs().getProxyArgs().getOrDefault("-proxyHost", ""));
			prop.setProperty("proxy.port", context.getLauncherArgs().getProxyArgs().getOrDefault("-proxyPort", ""));
			SUMLogger.logDebug("Set property: proxy.port="+ context.getLauncherArgs().getProxyArgs().getOrDefault("-proxyPort", ""));
			// Protocol defaults to HTTP; an exact "HTTPS" is written as HTTP, while any other
			// value, including lowercase "https", is written unchanged.
			String usedProxyProtocol = context.getLauncherArgs().getProxyArgs().getOrDefault("-proxyProtocol", "HTTP");
			if ("HTTPS".equals(usedProxyProtocol)) {
				usedProxyProtocol = "HTTP";
			}
			prop.setProperty("proxy.protocol", usedProxyProtocol);
			SUMLogger.logDebug("Set property: proxy.protocol="+usedProxyProtocol);
			// Always written as false, whatever the launcher arguments contain.
			prop.setProperty("enableSystemProxies", "false");
			SUMLogger.logDebug("Set property: enableSystemProxies=false");
			prop.setProperty("proxy.nonproxyhosts",
					context.getLauncherArgs().getProxyArgs().getOrDefault("-nonProxyHosts", ""));
			SUMLogger.logDebug("Set property: proxy.nonproxyhosts="+context.getLauncherArgs().getProxyArgs().getOrDefault("-nonProxyHosts", ""));
			prop.setProperty("proxy.userid",
					context.getLauncherArgs().getProxyArgs().getOrDefault("-proxyUsername", ""));
			SUMLogger.logDebug("Set property: proxy.userid="+context.getLauncherArgs().getProxyArgs().getOrDefault("-proxyUsername", ""));
			prop.store(output, null);
		} catch (IOException io) {
			return new Status(getClass().getSimpleName(), Code.ERROR_CREATING_PROXY_CNF_FILE, io.getMessage(), io);
		}
		return null;
	}
	
	/**
	 * If the proxy.cnf file exists, delete it
	 * @param proxyCnf - path to proxy.cnf file 
	 * @return null if successful, an error status otherwise
	 */
	IStatus deleteProxyCnf(String proxyCnf) {
		File proxyCnfFile = new File(proxyCnf);
		// A missing file is not an error; only a failed delete of an existing one returns
		// ERROR_DELETING_TMP_FILE.
		if (proxyCnfFile.exists()) {
			SUMLogger.logDebug("Deleting " + proxyCnf);
			try {
				FileUtils.forceDelete(proxyCnfFile);
			} catch (IOException e) {
				return new Status(getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FILE, e.getMessage(), e);
			}
		}
		return null;
	}
	
	@Override
	public IStatus run() {
		String sumHome = StepContext.getSumHome();

		Properties prop = new Properties();
		String proxyCnf = sumHome + PROXY_CNF;
		SUMLogger.logDebug("proxy.cnf file will be deleted if exists: " + proxyCnf);
		IStatus s = deleteProxyCnf(proxyCnf);
		if(s!=null) {
			return createStatus(s);
		}
		s = createEncryptor();
		if (s != null) {
			return createStatus(s);
		}
		SUMLogger.logDebug("Create proxy.cnf file: " + proxyCnf);
		s = createProperties(prop, proxyCnf);
		if (s != null) {
			return createStatus(s);
		}
		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public boolean toBeExecuted() {
		Map<String, String> proxySettings = context.getLauncherArgs().getProxyArgs();
		boolean alreadyDone= context.getAlreadyConfiguredProxy();
		// Runs only when proxy arguments are present, the proxy is not yet configured, and there
		// are either no control arguments or "start" is the first one. get(0) is reached only for
		// a non-empty list because of short-circuit evaluation.
		return !proxySettings.isEmpty() && !alreadyDone && (context.getLauncherArgs().getControlArgs().isEmpty()
				|| "start".equals(context.getLauncherArgs().getControlArgs().get(0)));
	}

}
