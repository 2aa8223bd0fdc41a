/*
 * Detects a system proxy for the fix repository's base URL and, when one is found, writes it both
 * into the launcher's proxy arguments and into JVM networking system properties. run calls
 * autoDetectProxy, which starts AutoDetectProxyThread, waits for it and keeps the first proxy
 * reported in currentProxy. setSystemProxies then reads that field. When nothing is detected,
 * currentProxy stays null and no proxy settings are written.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.installer.AutoDetectProxyThread;
import com.zallador.plm.sum.client.launcher.installer.Constants;
import com.zallador.plm.sum.client.launcher.installer.NetworkProxy;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class SetProxyFromSystemConf extends AbstractAction implements Constants{

	/**
	 * Null until autoDetectProxy finds a proxy; run checks it before calling setSystemProxies,
	 * which dereferences it.
	 */
	private NetworkProxy currentProxy;
	
	/**
	 * The detection target is the base URL of the repository from Utils.getFixRepo, turned into a
	 * string here and parsed back into a URL in autoDetectProxy.
	 */
	public String calculateURL(){
		return Utils.getFixRepo().getBaseUrl().toString();
	}
	
	private void setCurrentProxy(NetworkProxy newProxy){
		NetworkProxy proxy;
		if(newProxy==null){
			//assume we are connecting directly to internet
			proxy = NetworkProxy.DIRECT;
		}else{
			proxy=newProxy;
		}
		currentProxy = proxy;
	}
	
	/**
	 * Returns null on success, including when no proxy is found, and a Status only for a malformed
	 * URL or an interrupted wait; run continues only on null.
	 */
	private IStatus autoDetectProxy(){
			
		String urlString = calculateURL();
		SUMLogger.logDebug("The url is: " + urlString);
		URL url = null;
		
		try{
			url = new URL(urlString);
		}catch(MalformedURLException e){
			return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_URL, e.getMessage(), e);
		}
		
		SUMLogger.logInfo("Start searching for system proxies...");
		AutoDetectProxyThread adp = new AutoDetectProxyThread(url, null);
		adp.start();
		//wait for the detection thread to finish
		while(adp.isAlive()){
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				return new Status(this.getClass().getSimpleName(), Code.ERROR_IN_THREAD_SLEEP, e.getMessage(), e);
			}
		}
		SUMLogger.logInfo("Search completed");
		SUMLogger.logInfo("");
		
		List<NetworkProxy> autoProxies = adp.getProxies();
		
		if(autoProxies==null || autoProxies.isEmpty()){
			SUMLogger.logInfo("No system proxies were found");
			SUMLogger.logInfo("Trying to start without proxy...");
			SUMLogger.logInfo("");
			//No proxy set
		}else{
			SUMLogger.logInfo("System proxy configuration was found using WPAD strategy");
			SUMLogger.logInfo("");
			// Only the first detected proxy is used; any others in the list are ignored.
			setCurrentProxy(autoProxies.get(0));
		}
		return null;
		
	}
	/**
	 * Always returns null. Null fields become empty strings because System.setProperty throws on a
	 * null value.
	 */
	private IStatus setSystemProxies(){
		
		String host = currentProxy.getHost()!=null?currentProxy.getHost():"";
		String port = currentProxy.getPort()!=null?currentProxy.getPort():"";
		String user = currentProxy.getUser()!=null?currentProxy.getUser():"";
		String pass = currentProxy.getPass()!=null?currentProxy.getPass():"";
		
		//type 0 means a direct connection, type 2 an HTTP proxy
		if(currentProxy.getType()!=0){
			String type;
			// Any type other than 0 or 2 is handled as SOCKS.
			if(currentProxy.getType()==2){
				type = "HTTP";
			}
			else{
				type = "SOCKS";
			}
			context.getLauncherArgs().putProxyArg("-proxyProtocol", type);
			//set host param
			context.getLauncherArgs().putProxyArg("-proxyHost", host);
			// The string returned here is used as the system property key for the host; the
			// candidates passed are the HTTP, HTTPS and SOCKS keys, and port, user and password
			// follow the same pattern.
			String element = this.setUpSytemProperties(host, type, "http.proxyHost", "https.proxyHost", "socksProxyHost");
			System.setProperty(element, host);
			
			//set port param
			context.getLauncherArgs().putProxyArg("-proxyPort", port);
			element = this.setUpSytemProperties(port, type, "http.proxyPort", "https.proxyPort", "socksProxyPort");
			System.setProperty(element, port);
				
			//set user param
			context.getLauncherArgs().putProxyArg("-proxyUsername", user);
			element = this.setUpSytemProperties(user, type, "http.proxyUser", "https.proxyUser", "java.net.socks.username");
			System.setProperty(element, user);
			
			//set password param
			context.getLauncherArgs().putProxyArg("-proxyPassword", pass);
			element = this.setUpSytemProperties(pass, type, "http.proxyPassword", "https.proxyPassword", "java.net.socks.password");
			System.setProperty(element, pass);
			SUMLogger.logDebug("Proxy protocol: "+type);
			SUMLogger.logDebug("Proxy hostname: "+host);
			SUMLogger.logDebug("Proxy port: "+port);
		}else{
			SUMLogger.logDebug("Proxy protocol: DIRECT");
			SUMLogger.logDebug("No proxy will be used");
		}
		return null;
	}
	
	@Override
	public IStatus run() {
		IStatus s = autoDetectProxy();
		if(s!=null){
			return createStatus(s);
		}
		if(currentProxy!=null)
			setSystemProxies();
		
		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public boolean toBeExecuted() {
		// Runs only when the install is not from a source dir, image or repo, no proxy arguments
		// were given, auto-detection is enabled, and the first control argument is absent or
		// "start"; control args [stop] give false.
		boolean notFromServer = context.isInstallFromSourceDir() ||
				context.isInstallImage() ||
				context.isInstallFromRepo();
		boolean proxy = context.getLauncherArgs().getProxyArgs().isEmpty() && context.isAutoDetectproxyEnabled();
		return !notFromServer && proxy && (context.getLauncherArgs().getControlArgs().isEmpty() || "start".equals(context.getLauncherArgs().getControlArgs().get(0)));
	}

}
