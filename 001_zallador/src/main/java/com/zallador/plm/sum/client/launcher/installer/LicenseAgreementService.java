/*
 * Checks and records a user's acceptance of a license agreement through an HTTP service and
 * downloads the agreement text, through a lazily created shared instance. Both license calls build
 * a JSON POST with a bearer token in prepareAndGetLicenseConnection. A non-200 reply fails the
 * call. A 200 reply is parsed by createLicenseResponse into a status that decides the boolean
 * result. Every failure reaches callers as a LicenseAgreementException.
 */
package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.auth.ServerAuthentication;
import com.zallador.plm.sum.client.launcher.exceptions.ServiceException;
import com.zallador.plm.sum.client.launcher.installer.dtos.AcceptLicenseResponse;
import com.zallador.plm.sum.client.launcher.installer.dtos.AcceptLicenseResponseStatus;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.Downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class LicenseAgreementService  {
	
	private static final String CANNOT_DOWNLOAD_LICENSE_FILE = "Cannot read license file!";
    private static LicenseAgreementService instance = null;
    /**
     * Host inserted into the sign URL, and the server whose access token is requested when no
     * server can be extracted from a request URL.
     */
    private static final String SDC_HOSTNAME = "sdc.webmethods.io";

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static LicenseAgreementService getInstance() {
        if (instance == null) {
            instance = new LicenseAgreementService();
        }
        return instance;
    }

    private LicenseAgreementService() {}
		
	/**
	 * Checks whether the user has accepted the empower license agreement.
	 *
	 * @param username user name.
	 * @param sumServer server inserted into the validation URL.
	 * @return true if the license check service reports success
	 * @throws LicenseAgreementException is thrown if the check fails
	 */
	public boolean isLicenseAccepted(String username, String sumServer) throws LicenseAgreementException {
		HttpURLConnection conn = null;
		try {
			// The validate URL template from resources is formatted with the caller's server, so
			// the check can target a server other than the one used for signing.
			conn = prepareAndGetLicenseConnection(String.format(Utils.getResource("EmpowerLicenseAgreementWizardPanel.validateSLAUrl"), sumServer), username);
			int responseCode = conn.getResponseCode();
			// A non-200 reply is logged with its error body and thrown; the catch below wraps this
			// exception again with the reason text.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				String errorMsg = "License agreement check for user " + username + " is not successfull: "
						+ Utils.convertInputStreamToString(conn.getErrorStream());
				SUMLogger.logError(errorMsg);
				throw new LicenseAgreementException(errorMsg);
			}
			// The body is trimmed before parsing as a JSON object.
			String response = Utils.convertInputStreamToString(conn.getInputStream()).trim();
			AcceptLicenseResponse responseDto = createLicenseResponse(response);			
			AcceptLicenseResponseStatus status = responseDto.getStatus();
			boolean isOK = (responseCode == HttpURLConnection.HTTP_OK);
			return isOK && status == AcceptLicenseResponseStatus.SUCCESS;
		} catch (Exception e) {
			// Any failure, including a JSON error or an unknown status value, becomes a
			// LicenseAgreementException carrying the user name and the original exception.
			throw new LicenseAgreementException(String.format(
					"An error occurred during the verification process of whether the user '%s' has accepted the license agreements. Reason: %s",
					username, e), e);
		} finally {
			// Runs on success and on every thrown path, so the connection is always released once
			// opened.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}	
	
	/**
	 * Accepts the empower license agreement.
	 *
	 * @param username user name.
	 * @return it will return result of call accept license service
	 * @throws LicenseAgreementException is thrown if accepting the license fails
	 */
	public boolean acceptLicenseAgreement(String username) throws LicenseAgreementException {
		HttpURLConnection conn = null;
		try {
			// Signing always targets the fixed host, unlike the validate call.
			conn = prepareAndGetLicenseConnection(String.format(Utils.getResource("EmpowerLicenseAgreementWizardPanel.signSLAUrl"), SDC_HOSTNAME), username);
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				String errorMsg = "License agreement accept for user " + username + " is not successfull: "
						+ Utils.convertInputStreamToString(conn.getErrorStream());
				SUMLogger.logError(errorMsg);
				throw new LicenseAgreementException(errorMsg);
			}
			String response = Utils.convertInputStreamToString(conn.getInputStream()).trim();
			AcceptLicenseResponse responseDto = createLicenseResponse(response);			
			AcceptLicenseResponseStatus status = responseDto.getStatus();
			boolean isOK = (conn.getResponseCode() == HttpURLConnection.HTTP_OK);
			// A FAIL status on a 200 reply is reported as an invalid user name instead of a false
			// result; only SUCCESS returns true.
			if (isOK && status == AcceptLicenseResponseStatus.FAIL) {
				throw new LicenseAgreementException("Invalid username: " + username);
			}
			return isOK && status == AcceptLicenseResponseStatus.SUCCESS;
		} catch (Exception e) {
            throw new LicenseAgreementException("Exception occurred and cannot accept license agreement for user: " + username, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
    /**
     * Downloads the license agreement text.
     *
     * @return the license text
     * @throws LicenseAgreementException if the license file cannot be read
     */
    public String getEmpowerLicenseAgreementText() throws LicenseAgreementException {
        String sla = "";
        try {
            // The two further arguments are passed as empty strings.
            sla = Downloader.getFileContent(Utils.getResource("EmpowerLicenseAgreementWizardPanel.licenseUrlString"),"", "");
        } catch (Exception e) {
            SUMLogger.logError(e.getLocalizedMessage(), e);
            // The cause is logged first, then wrapped with a fixed message.
            throw new LicenseAgreementException(CANNOT_DOWNLOAD_LICENSE_FILE, e);
        }
		
        return sla;
    }	
	
	// Opens an authorized JSON POST connection carrying the user name.
	private HttpURLConnection prepareAndGetLicenseConnection(String url, String username)
			throws JSONException, ServiceException, IOException {
		
		// If no server can be extracted from the URL, the token is requested for SDC_HOSTNAME
		// instead.
		String server = Utils.extractServerFromUrl(url);
		Map<String, String> connectionProps = new HashMap<>();		
		connectionProps.put("Content-Type", "application/json");
		connectionProps.put("Authorization", "Bearer " + ServerAuthentication.getAccessToken(server != null ? server : SDC_HOSTNAME));

		JSONObject body = new JSONObject();
		body.put("username", username);
		// The body is a single field, for example {"username":"jdoe"}, sent as UTF-8 bytes.
		byte[] postData = body.toString().getBytes(StandardCharsets.UTF_8);

		return UtilsConnectionManager.connectionAndRequestOpen(url, "POST", connectionProps, postData);
	}
	
	private AcceptLicenseResponse createLicenseResponse(String response) throws JSONException {
		// Expects a JSON object with string keys "Source" and "Status"; a missing key throws
		// JSONException.
		JSONObject jo = new JSONObject(response);
		AcceptLicenseResponse responseDto = new AcceptLicenseResponse();
		responseDto.setSource(jo.getString("Source"));
		// Status is upper-cased before valueOf, so "success" maps to SUCCESS. A value with no
		// matching constant throws IllegalArgumentException, which the public callers wrap.
		responseDto.setStatus(AcceptLicenseResponseStatus.valueOf(jo.getString("Status").toUpperCase()));
		
		return responseDto;
	}	

	     /**
	      * Logs the same message three times, pairing it with the exception, then its cause, then
	      * its message text.
	      */
	     public void logException(Exception e, StringBuilder sb) {
        SUMLogger.logError(sb.toString(), e);
        SUMLogger.logError(sb.toString(), e.getCause());
        SUMLogger.logError(sb.toString(), e.getMessage());
    }
}
