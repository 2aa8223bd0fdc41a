package com.zallador.plm.sum.client.launcher.utils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalWebRepository 
{
	private String spmSessionID;
	private boolean isTrustedAuthentication;
	/**
	 * A null session ID throws here; an empty one turns trusted authentication off.
	 */
	public LocalWebRepository(String spmSessionID) 
	{
		this.spmSessionID = spmSessionID;
		this.isTrustedAuthentication = !this.spmSessionID.isEmpty();
	}
	
	/**
	 * Installs a process-wide default cookie handler, so every later URL connection in the JVM
	 * sends this session cookie to matching paths under repoPath.
	 */
	public void setTrustedAuthentication(URI repoPath) throws IOException {
		if(!isTrustedAuthentication){
			//If no SPM session cookie is found don't apply trust setting
			return;
		}
		
		CookieManager cookieManager = new CookieManager();
		
        // Build the value of the cookie
        Map<String, List<String>> headerFields = new HashMap<>();
        List<String> cookieValues = new ArrayList<>();
        // The cookie path is the URI path, so the cookie is scoped to that repository location and
        // below.
        String cookieToSet = String.format("JSESSIONID=%s;path=%s;HTTPOnly", spmSessionID, repoPath.getPath());
        cookieValues.add(cookieToSet);
        headerFields.put("Set-Cookie", cookieValues);
        
        // Convert String cookie to HttpCookie object
        cookieManager.put(repoPath, headerFields);
        
		// And now assign our cookie handler to the URL class
        CookieManager.setDefault(cookieManager);    
	}
	
	public boolean isTrustedAuthentication(){
		return this.isTrustedAuthentication;
	}

}
