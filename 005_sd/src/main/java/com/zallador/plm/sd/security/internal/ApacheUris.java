package com.zallador.plm.sd.security.internal;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.security.SecurityToken;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public class ApacheUris {

	private ApacheUris(){}

	public static void setApacheUri(URI domain, String strSandboxName, Map<URI, SecurityToken> map, SecurityTokenImpl token) throws URISyntaxException, MalformedURLException{
		URL url = domain.toURL();
		String strScheme 				= domain.getScheme();
		String strPort 					= getRealPort(url, strScheme);
		String strApacheDomain 			= strScheme + "://" + StringUtils.getHostOfLocation(domain) +  strPort;
		String strApacheRepoContext 	= strApacheDomain + "/dataserve" + strSandboxName + "/repository";
		URI uriApacheDomain 			= new URI(strApacheRepoContext);

		map.put(uriApacheDomain, token);

		// without an explicit port, also register the form without port
		int iPort 				= url.getPort();
		// A URL without an explicit port reports -1, so a port-less alias is stored next to the
		// key with the default port.
		if(iPort < 0){
			strApacheRepoContext 	= strScheme + "://" + StringUtils.getHostOfLocation(domain) + "/dataserve" + strSandboxName + "/repository";
			uriApacheDomain 		= new URI(strApacheRepoContext);

			map.put(uriApacheDomain, token);
		}
	}
	public static void removeApacheUri(URI domain, String strSandboxName, Map<URI, SecurityToken> map) throws URISyntaxException, MalformedURLException{
		URL url = domain.toURL();
		String strScheme 			= domain.getScheme();

		String strPort 					= getRealPort(url, strScheme);
		String strApacheDomain 			= strScheme + "://" + StringUtils.getHostOfLocation(domain) + strPort;
		String strApacheRepoContext 	= strApacheDomain + "/dataserve" + strSandboxName + "/repository";
		URI uriApacheDomain 			= new URI(strApacheRepoContext);

		map.remove(uriApacheDomain);

		int iPort 				= url.getPort();
		if(iPort < 0){
			strApacheRepoContext 	= strScheme + "://" + StringUtils.getHostOfLocation(domain) + "/dataserve" + strSandboxName + "/repository";
			uriApacheDomain 		= new URI(strApacheRepoContext);

			map.remove(uriApacheDomain);
		}
	}

	/**
	 * Returns ":" plus the explicit port, or ":80" for scheme http and ":443" for any other
	 * scheme.
	 */
	private static String getRealPort(URL url, String strScheme) {
		String strPort 	= "";
		int iPort 		= url.getPort();
		if(iPort < 0){
			if(strScheme.equals("http"))
				strPort = ":80";
			else
				strPort = ":443";
		}else{
			strPort = ":" + iPort;
		}
		return strPort;
	}
}
