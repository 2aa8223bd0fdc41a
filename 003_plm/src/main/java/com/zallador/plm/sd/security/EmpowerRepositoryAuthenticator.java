package com.zallador.plm.sd.security;

import com.zallador.plm.sd.common.DownloadTool;
import com.zallador.plm.sd.common.DownloadToolRequestParams;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.status.LoginStatus;
import com.zallador.plm.status.impl.LoginStatusImpl;

import java.io.IOException;
import java.net.URI;

/**
 * Class provides validation on user credentials based on empower verification.
 * Additionally it provide mechanism for provide failover on authentication based on other methods.
 *
 */
public class EmpowerRepositoryAuthenticator implements RepositoryAuthenticator {
    private DownloadToolRequestParams requestParameters;
    private DownloadTool downloadTool;
    private SdLoginData loginData;

    public EmpowerRepositoryAuthenticator(URI repositoryURI, SdLoginData loginData) {
        this(new DownloadToolRequestParams(repositoryURI), loginData);
    }

    public EmpowerRepositoryAuthenticator(DownloadToolRequestParams requestParameters, SdLoginData loginData) {
        this.requestParameters = requestParameters;
        this.loginData = loginData;
        init();
    }

    /**
     * Initialize arguments for creating REST call.
     */
    public final void init() {
        // Both public and private credentials must be present, or this throws from the
        // constructor.
        UserCredentials publicCredentials = loginData.getPublic();
        UserCredentials privateCredentials = loginData.getPrivate();

        String publicCredentialsUser = publicCredentials.getUser();
        String publicCredentialsPazz = new String(publicCredentials.getPass());
        String privateCredentialsPazz = new String(privateCredentials.getPass());

        requestParameters.setUserName(loginData.getPublic().getUser());
        // The request carries an encoded password built from both passwords, while the download
        // tool below gets the plain public one.
        requestParameters.setUserPassword(Utils.encodePassword(publicCredentialsPazz, privateCredentialsPazz));

        // Requests go to the G-spot URL of the location, not to the repository URI itself.
        downloadTool = new DownloadTool(requestParameters.getLocationInfo().getGSpotURL());
        downloadTool.setRequestParams(requestParameters);
        downloadTool.setUserName(publicCredentialsUser);
        downloadTool.setUserPass(publicCredentialsPazz);

        // Only a single "name=value" cookie is taken over
        Object cookieData = loginData.get("Cookie");
        if (cookieData != null) {
            String cookie = (String) cookieData;
            // A value with no "=" or more than one is dropped silently, so cookie values that
            // contain "=" are lost.
            String[] allCookies = cookie.split("=");
            if (allCookies.length == 2) {
                downloadTool.addCookie(allCookies[0], allCookies[1]);
            }
        }
    }

    /**
     * {@inheritDoc }
     * Try to obtain session id from corresponding UNDL based on the login processs.
     * In case that everything is OK it return login status with appropriate session ID.
     * In the opposite case status representing an error.
     */
    @Override
    public LoginStatus authenticate() {
        try {
            return Utils.downloadRemoteProps(downloadTool);
        } catch (IOException e) {
            Utils.logException(e.getMessage(), e);
            // Maps the HTTP response code seen by the download tool onto a login status, so a 401,
            // for example, can be told apart from other failures.
            return LoginStatusImpl.getLoginStatusFromResponseCode(downloadTool.getResponseCode(), e);
        }
    }

}
