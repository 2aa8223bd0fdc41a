package com.zallador.plm.sd.security;

import com.zallador.plm.sd.common.DownloadTool;
import com.zallador.plm.sd.common.DownloadToolRequestParams;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.status.LoginStatus;
import com.zallador.plm.status.impl.LoginStatusImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

/**
 * Class provides validation on user credentials. In the end of the process as a response it
 * provides valid logined status with sessionId for UI interactions.
 *
 */
public class CCRepositoryAuthenticator implements RepositoryAuthenticator {
    private static final String P2_INDEX = "/p2.index";
    DownloadToolRequestParams requestParams;
    DownloadTool downloadTool;
    URI p2IndexLocation;

    public CCRepositoryAuthenticator(DownloadToolRequestParams requestParams) {
        this.requestParams = requestParams;
        init();
    }

    /**
     * Initialize arguments for creating REST call.
     */
    public final void init() {
        // The index path is appended to the location string as is, so a location ending in "/"
        // yields a double slash.
        p2IndexLocation = URI.create(requestParams.getLocation().toString() + P2_INDEX);
        downloadTool = new DownloadTool(p2IndexLocation);
    }
    /**
     * {@inheritDoc }
     * Try to obtain session id from corresponding UNDL based on the login processs.
     * In case that everything is OK it return login status with appropriate session ID.
     * In the opposite case status representing an error.
     */
    @Override
    public LoginStatus authenticate() {
        // Starts as a LOCAL_REPO success and is replaced only if the download throws.
        LoginStatusImpl status = new LoginStatusImpl(LoginStatus.Case.LOCAL_REPO);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The body is read into memory and then discarded. Only the fact that it downloaded
            // and the resulting session id are used.
            downloadTool.download(baos);
            baos.close();
            String strSessionId = downloadTool.getSessionId();
            if (strSessionId == null) {
                // A successful download always sets a non-null session id, even when the server
                // sent none.
                strSessionId = "EmptySessionId";
            }
            status.setSessionId(strSessionId);
        } catch (IOException e) {
            Utils.logException("Cannot down url: " + p2IndexLocation, e);
            // Any IOException is reported as UNKNOWN_ERROR; the response code is not examined
            // here.
            status = new LoginStatusImpl(LoginStatus.Case.UNKNOWN_ERROR, String.format("Cannot access '%s'. Reason '%s'", requestParams.getLocation(), e.getMessage()), e);
        }
        return status;
    }

}
