/*
 * Answers JAAS credential callbacks from login data that a Subject carries as a public credential.
 * The constructor checks and unpacks a single Object[] holding a user String, a password char[]
 * and a domain URI, and throws InvalidParameterException on any other shape. handle then copies
 * those three values into a new SagCredentials for each SagCredentialCallback it receives.
 * SdcLoginModule falls back to this handler when it is initialized without one.
 */
package com.zallador.plm.sd.jaas.login;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.security.jaas.login.SagCredentialCallback;
import com.zallador.security.jaas.login.SagCredentials;

import java.io.IOException;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class SdcCallbackHandler implements CallbackHandler {
    private static Logger log = LoggerFactory.getLogger(SdcCallbackHandler.class);

    /**
     * Shared message for every malformed-subject case in the constructor.
     */
    static final String SDC_PROTOCOL_ERR = "the subject supplied does not conform to the SdcLogin protocol";

    String user;
    char[] pass;
    URI  domain;
 
    // ---------------------------------------------------------
    // CTOR
    // ---------------------------------------------------------
    public SdcCallbackHandler(Subject subj) {
        if(subj == null) throw new InvalidParameterException("subject cannot be null");

        // 0 = user, 1=pass,2= domain
        Set<Object[]> cred = subj.getPublicCredentials(Object[].class);
        // Exactly one Object[] credential is accepted, and zero or several are rejected alike, so
        // the loop below runs exactly once.
        if(cred.size() != 1) throw new InvalidParameterException(SdcCallbackHandler.SDC_PROTOCOL_ERR);

        for(Object[] loginData:cred) {
            int index = 0;
            // The length must be exactly 3, and a null element fails its instanceof test, so it is
            // rejected like a wrong type.
            if(loginData.length != 3) throw new InvalidParameterException(SdcCallbackHandler.SDC_PROTOCOL_ERR);

            if(loginData[index] instanceof String) user = (String)loginData[index];
            else throw new InvalidParameterException(SdcCallbackHandler.SDC_PROTOCOL_ERR);
            index=1;

            if(loginData[index] instanceof char[]) pass = (char[])loginData[index];
            else throw new InvalidParameterException(SdcCallbackHandler.SDC_PROTOCOL_ERR);
            index=2;

            if(loginData[index] instanceof URI) domain= (URI)loginData[index];
            else throw new InvalidParameterException(SdcCallbackHandler.SDC_PROTOCOL_ERR);
        }
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // NOTE: we're really only setup to answer SagCredentialCallbacks
        for (Callback callback : callbacks) {
            // Each SagCredentialCallback gets a fresh SagCredentials, with the domain passed as
            // the URI's string form.
            if (callback instanceof SagCredentialCallback) {
                SagCredentialCallback crd = (SagCredentialCallback) callback;

                SagCredentials credentials = new SagCredentials();
                credentials.setUserName(user);
                credentials.setPassword(pass);
                credentials.setDomainName(domain.toString());
                
                crd.setSagCredential(credentials);
                log.trace("credentials assigned to SagCredentialCallback instance");
                
                log.trace("callback call exit");
            } else {
                log.trace("unknown callback type: " + callback.getClass().getName());
                // Any other callback type stops processing here, so callbacks later in the array
                // are left unanswered.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

}
