package com.zallador.plm.sd.security;

import com.zallador.plm.status.LoginStatus;

/**
 * Common interface for different types of the repositories. Every kind of the repository may
 * have specific authentication mechanism: with basic/empower/no authentication. SD internally
 * needs to normalize all those processes to provide the same API for
 * manuplation on the provided workspaces from different accessible repostories.
 *
 */
public interface RepositoryAuthenticator {

    /**
     * Tries to authenticate the corresponding repository and returns login status with applicable
     * session ID and other login variables that can be used as seed for further communication
     * with appropriate user interfaces.
     * @return LoginStatus for representing result of the whole workflow.
     */
    LoginStatus authenticate();
}
