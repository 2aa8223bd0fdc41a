/*
 * Signs the user in to the update repository with credentials taken from the launcher parameters.
 * The constructor fixes the repository server and repository name, using built-in defaults when
 * the parameters are empty. It also installs a process-wide default SSL socket factory before any
 * connection is made. login() then sets proxy and authenticator settings, points the shared fix
 * repository at the chosen server and asks ServerAuthentication for tokens. Each outcome comes
 * back as an IStatus rather than an exception.
 */
package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.MissingPasswordFile;
import com.zallador.plm.sum.client.launcher.auth.ServerAuthentication;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.ssl.SSLContextManager;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.StringUtility;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

public class EmpowerLogin implements Constants {

	private String empowerUserId;
	private String empowerPassword;
	private String htAuthUserId;
	private String htAuthPassword;
	private String sumServer;
	private String sumRepo;

	/**
	 * Every status built by these helpers carries ERROR_CREDENTIALS_VALIDATION, so missing
	 * credentials and a bad repository URL share one code and differ only in their message.
	 */
	private IStatus status(String msg) {
        return status(msg, null);
    }

    private IStatus status(String msg, Throwable e) {
        return new Status(EmpowerLogin.class, Code.ERROR_CREDENTIALS_VALIDATION, msg, e);
    }

	public EmpowerLogin() {
		// An empty parameter selects the default server or repository. The values are read once
		// here, and login() uses these fields rather than reading the parameters again.
		sumServer =  !Utils.getParams().getRepoServer().isEmpty() ? Utils.getParams().getRepoServer()  : "sdc.webmethods.io";
		sumRepo = !Utils.getParams().getFixRepo().isEmpty() ? Utils.getParams().getFixRepo()  : "prodRepo_WM";
		setSSLSettings();
	}

	public IStatus login() {

		Utils.setSystemProxyProperties();

		char[] empowerUserCharArr = Utils.getParams().getEmpowerUser();
		char[] empowerPassCharArr = Utils.getParams().getEmpowerPass();

		boolean blankUsernameCharArrBoo = StringUtility.isBlankCharArr(empowerUserCharArr);
		boolean blankPazzCharArrBoo = StringUtility.isBlankCharArr(empowerPassCharArr);

		// If either the user or the password is blank, the attempt ends before any network call
		// and returns a credentials error.
		if (blankUsernameCharArrBoo || blankPazzCharArrBoo) {
			SUMLogger.logDebug("[EmpowerLogin] Will skip logging as there are no meaningful creds StringUtility.isBlankCharArr(empowerUserCharArr) "+blankUsernameCharArrBoo+" StringUtility.isBlankCharArr(empowerPassCharArr) "+blankPazzCharArrBoo);
			return status("No credentials provided");
		}

		empowerUserId = new String(empowerUserCharArr);
		empowerPassword = new String(empowerPassCharArr);
		SUMLogger.logDebug("[EmpowerLogin] Login initiated...");

		// Exclude the ECF HTTP Client provider so that file transfers use the native JRE component
		if (System.getProperty("org.eclipse.ecf.provider.filetransfer.excludeContributors") == null) {
			System.setProperty("org.eclipse.ecf.provider.filetransfer.excludeContributors", "org.eclipse.ecf.provider.filetransfer.httpclient");
		}

		Utils.configureAuthenticator(htAuthUserId, htAuthPassword);
		IStatus authStatus;

		try {
			// A malformed URL is reported as a credentials error with the text "Invalid URL
			// server:repo." followed directly by the exception message.
			Utils.getFixRepo().setRemoteRepo(sumServer, sumRepo);
		} catch (MalformedURLException e) {
			StringBuilder sb = new StringBuilder("Invalid URL ").append(sumServer).append(":").append(sumRepo).append(".");
			logException(sb, e);
			return status(sb.toString());
		}

		try {
			// An OK status is returned at once. A credentials failure for a user id ending in the
			// checked domain suffix is re-coded as the internal variant, keeping its source class
			// and exception. Any other non-OK status is logged and returned unchanged.
			authStatus = new ServerAuthentication().generateTokens(sumServer, empowerUserId, empowerPassword.toCharArray());
			if (authStatus.getCode() == Code.OK) {
				return authStatus;
			} else if (authStatus.getCode() == Code.ERROR_CREDENTIALS_VALIDATION) {
                if(empowerUserId.endsWith("@zallador.com")) {
					authStatus = new Status(authStatus.getSourceClassName(), Code.ERROR_CREDENTIALS_VALIDATION_EMPOWER_INTERNAL, Code.ERROR_CREDENTIALS_VALIDATION_EMPOWER_INTERNAL.getMessage(), authStatus.getException());
                }
            }

			SUMLogger.logError(new StringBuilder().append("[").append(EmpowerLogin.class).append("] ").append(authStatus.getCode()).append(authStatus.getMessage()).toString(), authStatus.getException());
		} catch (Exception ex) {
			SUMLogger.logError("Possibly the outbound connection is blocked or there is some network issue.", ex);
			return new Status(EmpowerLogin.class, Code.ERROR_BLOCKED_CONNECTION, Code.ERROR_BLOCKED_CONNECTION.getMessage(), ex);
		}
		return authStatus;
	}

	/**
	 * The exception message is appended with no separator, so the caller's text should end in
	 * punctuation or a space.
	 */
	public void logException(StringBuilder sb, Exception e) {
		SUMLogger.logError(sb.toString() + e.getMessage(), e);
	}

	private void setSSLSettings() {
		// configure the system wide SSL socket factory
		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(SSLContextManager.getSSLContext().getSocketFactory());
		} catch (GeneralSecurityException | IOException | MissingPasswordFile | EncryptionException e) {
			SUMLogger.logError("[EmpowerLogin] Error while getting socket factory.", e);
		}
	}
}
