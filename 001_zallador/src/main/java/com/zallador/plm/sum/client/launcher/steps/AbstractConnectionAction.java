/*
 * Queries the update server for the components available to this platform and turns the answer
 * into the context's Mapper. run calls connect, which posts a JSON request with platform and
 * version and stores the reply in responseString, and then setMapper, which parses that field. The
 * field is the only state carried between the two calls, so setMapper needs connect to have
 * succeeded first. Subclasses supply the default request through getInput().
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.exceptions.InvalidProxyCredentialsException;
import com.zallador.plm.sum.client.launcher.installer.FixRepo;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Downloader;
import com.zallador.plm.sum.client.launcher.utils.Mapper;
import com.zallador.plm.sum.client.launcher.utils.StringUtility;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractConnectionAction extends AbstractAction {

	/**
	 * Holds the raw reply of the last request during connect and the merged JSON afterwards;
	 * setMapper reads the final value.
	 */
	public String responseString;

	protected abstract String getInput();
	/**
	 * An -imagePlatform image argument overrides the machine's OS string, so an image can be
	 * requested for another platform.
	 */
	protected String getInput(String version) {
		String platform;
		if (this.context.getLauncherArgs().getImageArgs().containsKey("-imagePlatform")) {
			platform = this.context.getLauncherArgs().getImageArgs().get("-imagePlatform");
		} else {
			platform = this.context.getOSString();
		}
		return createWithoutComponentsInput(platform, version);
	}

	/**
	 * A JSONException is only logged; the request is still returned with whatever was put before
	 * the failure.
	 */
	protected String createWithoutComponentsInput(String platform, String version) {
		JSONObject request = new JSONObject();
		try {
			request.put("platform", platform).put("version", version);
		} catch (JSONException e) {
			SUMLogger.logError("JSONException when creating the input for the v2server: ", e);
		}
		return request.toString();
	}

	public IStatus connect(Map<String, String> providedCredentials) {
		Map<String, String> versionResponseMap = new HashMap<>();
		// An empty value for this JDK property allows Basic authentication when tunnelling HTTPS
		// through a proxy, which the default value disables; it is needed for the proxy username
		// and password passed below.
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
		URL url = Utils.getFixRepo().getUpdateUrl();
		SUMLogger.logDebug("The following URL is used: " + url);

		try {
			responseString = Downloader.getInformation(url, getInput(), providedCredentials.get("username"),
					providedCredentials.get("password"));
			// Replies are kept by key, '11' for this request and '10' for the optional second one,
			// and merged into one JSON object below.
			versionResponseMap.put("11",responseString);
		} catch (UnknownHostException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_MISSING_PROXY_CONFIGURATION,
					String.format("Not able to resolve %s host.", e.getMessage()), e);

		} catch (ConnectException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_WRONG_PROXY_CONFIGURATION,
					e.getMessage(), e);
		} catch (InvalidProxyCredentialsException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_WRONG_PROXY_CREDENTIALS,
					e.getMessage(), e);
		} catch (SSLHandshakeException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_MISSING_SSL_CERTIFICATE,
					e.getMessage(), e);
		} catch (IOException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_COMMUNICATION_WITH_SERVER,
					e.getMessage(), e);
		}

		// Only SUM API calls also ask for the components matching version 10.0.0.0000-0000, with
		// the same URL and credentials; any failure there ends connect with the same error Codes
		// as the first request.
		boolean callFromSUMAPI_V10 = StepContext.isCallFromSUMAPI();

		if(callFromSUMAPI_V10){
			try {
				responseString = Downloader.getInformation(url, getInput("10.0.0.0000-0000"), providedCredentials.get("username"),
						providedCredentials.get("password"));
				versionResponseMap.put("10",responseString);
			} catch (UnknownHostException e) {
				return new Status(this.getClass().getSimpleName(), Code.ERROR_MISSING_PROXY_CONFIGURATION,
						e.getMessage(), e);
			} catch (ConnectException e) {
				return new Status(this.getClass().getSimpleName(), Code.ERROR_WRONG_PROXY_CONFIGURATION,
						e.getMessage(), e);
			} catch (InvalidProxyCredentialsException e) {
				return new Status(this.getClass().getSimpleName(), Code.ERROR_WRONG_PROXY_CREDENTIALS,
						e.getMessage(), e);
			} catch (SSLHandshakeException e) {
				return new Status(this.getClass().getSimpleName(), Code.ERROR_MISSING_SSL_CERTIFICATE,
						e.getMessage(), e);
			} catch (IOException e) {
				return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_COMMUNICATION_WITH_SERVER,
						e.getMessage(), e);
			}
		}

		JSONObject responseJSON = StringUtility.mergedResponseStrings(versionResponseMap);
		responseString = responseJSON.toString();
		SUMLogger.logDebug("Set responseString is " + responseString);
		SUMLogger.logDebug("Connection was successful.");
		SUMLogger.logDebug("");
		return null;
	}

	/**
	 * A reply that doesn't parse is fatal only for a new installation or an image-only run;
	 * otherwise it is logged, the context is marked with setIsUp(false) and the method still
	 * returns OK, so the launcher carries on without updating its components.
	 */
	public IStatus setMapper() {
		FixRepo fixRepo = Utils.getFixRepo();
		try {
			Mapper mapper = new Mapper("https://" + fixRepo.getSumServer(), responseString);
			context.setMapper(mapper);
		} catch (JSONException e) {

			if ("new_installation".equals(context.getTypeOfProcess())
					|| context.isCreateImageOnly()) {

				return createStatus(new Status(this.getClass().getSimpleName(),
						Code.ERROR_WITH_DOWNLOAD_OF_COMPONENTS, "There are missing SUM components " +
						"in the service repository"));

			} else {

				IStatus status = new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_JSON, e.getMessage(), e);
				SUMLogger.logError(status, Level.FINEST);

				SUMLogger.logInfo("[WARNING] Error in response from server " + context.getServer());
				SUMLogger.logInfo("[WARNING] Update Manager will start without updating its components");
				SUMLogger.logInfo("");

				context.setIsUp(false);

			}
		}
		return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public IStatus run() {
		IStatus status;
		String sumServer = context.getServer();
		SUMLogger.logDebug("Connecting to " + sumServer);
		// getInput() is called again inside connect, so the logged JSON is built separately from
		// the one sent.
		SUMLogger.logDebug("JSON with given arguments: " + this.getInput());

		status = this.connect(context.getProvidedCredentials());
		if (status != null) {
			return createStatus(status);
		}
		return setMapper();

	}

}
