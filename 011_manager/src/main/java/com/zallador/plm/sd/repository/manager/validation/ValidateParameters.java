/*
 * Parses command-line arguments as flag and value pairs. It then derives the sandbox data
 * directory, URL and repository directory by concatenating the sandbox name and host name. During
 * construction it checks that the sandbox directory exists and that the host answers within ten
 * seconds. A bad sandbox or host therefore ends in FileNotFoundException or ConnectException
 * instead of a constructed object.
 */
package com.zallador.plm.sd.repository.manager.validation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ValidateParameters {
	private Map<String, String> paramsMap = new HashMap<>();
	// the path to the data directory of the sandbox
	private String sandboxDir;
	// url of the sandbox on the given host
	private String relativeUrl;
	// repository directory inside the sandbox data directory
	private String contentTargetDir;
	// path to the repository properties file
	private String repositoryProperties;
	
	private String hostname;
	
	private String sandboxName;
	
	private boolean isDebug;
	
	private Set<String> validateBuilds = new HashSet<>();

	public ValidateParameters(String... args) throws IOException {
		// The index advances twice per pass, so only flags are tested for emptiness. An odd
		// argument count throws on the last flag, and a repeated flag overwrites the earlier
		// value.
		for (int i = 0; i < args.length; ++i) {
			if (args[i].isEmpty())
				throw new IllegalArgumentException("Some of the arguments is empty!");
			paramsMap.put(args[i], args[++i]);
		}

		hostname = paramsMap.get("-hostname");
		sandboxName = paramsMap.get("-sandboxName");
		repositoryProperties = paramsMap.get("-repositoryProperties");
		setDebug(paramsMap.get("-debug"));
		setValidateBuilds(paramsMap.get("-validateBuilds"));
		
		// The sandbox name is appended with no separator. For example, "/sb1" gives
		// "/var/www/dataserve/sb1/data".
		sandboxDir = "/var/www/dataserve" + sandboxName + "/data";
		relativeUrl = "http://" + hostname + "/dataserve" + sandboxName;
		contentTargetDir = sandboxDir + "/repository";
		
		checkValidateParams();
	}

	public String getSandboxDir() {
		return sandboxDir;
	}

	public String getRelativeUrl() {
		return relativeUrl;
	}

	public String getContentTargetDir() {
		return contentTargetDir;
	}

	public String getAddRemoveProperties() {
		return repositoryProperties;
	}

	public Set<String> getValidateBuilds() {
		return validateBuilds;
	}

	public String getHostname() {
		return hostname;
	}

	public String getSandboxName() {
		return sandboxName;
	}

	public boolean isDebug() {
		return isDebug;
	}

	private void setValidateBuilds(String builds) {
		// Builds are split on commas without trimming, so "a, b" yields "a" and " b".
		if (builds != null && !builds.trim().isEmpty())
			validateBuilds.addAll(Arrays.asList(builds.split(",")));
	}

	private void setDebug(String debugParam) {
		// Only the exact, case-sensitive string "true" enables debug.
		isDebug = debugParam != null && "true".equals(debugParam);
	}

	private void checkValidateParams() throws IOException {
		// check if the sandbox directory exists, if yes -> then continue, if no -> exception
		if (!(new File(sandboxDir).exists())) {
			throw new FileNotFoundException("Sandbox with name " + sandboxName + " not found");
		}

		InetAddress address = InetAddress.getByName(hostname);
		// The reachability timeout is 10000 milliseconds.
		if (!address.isReachable(10000)) {
			throw new ConnectException("Cannot connect to aquarius server " + hostname);
		}
	}
}
