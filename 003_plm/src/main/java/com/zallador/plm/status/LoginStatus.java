package com.zallador.plm.status;

import java.util.Properties;

import org.eclipse.core.runtime.Status;

/**
 * Status of login action to server
 *
 */
public abstract class LoginStatus extends Status
{
    /**
     * Protected constructor used in joint with accessible static factory 
     * method.
     * 
     * @param severity Severity passed to superclass
     * @param pluginId plugin id passed to superclass
     * @param message message passed to superclass
     */
    protected LoginStatus(int severity, String pluginId, String message)
    {
        super(severity, pluginId, message);
    }
    
    /**
     * Protected constructor used in joint with accessible static factory 
     * method.
     * 
     * @param severity Severity passed to superclass
     * @param pluginId plugin id passed to superclass
     * @param message message passed to superclass
     * @param th exception passed to superclass
     */
    protected LoginStatus(int severity, String pluginId, String message, 
            Throwable th)
    {
        super(severity, pluginId, message, th);
    }
    
    /**
     * Returns version of server from login response. 
     * 
     * @return string wit server version. If version was not given in the 
     *         response method returns "Unknown"
     */
    public abstract String getVersion();
    
    /**
     * Returns all parameters retrieved from server.  
     * 
     * @return properties. Can be null 
     */
    public abstract Properties getProperties();
    
    /**
     * Returns information about possible user messages included in login 
     * response. 
     * 
     * @return status of message included in login response
     */
    public abstract ServerMessage getServerMessage();
    
    /**
     * User-facing message from the login response, tagged by type: one of LOGIN_OK,
     * LOGIN_NO_ACCESS or LOGIN_CONFIRM.
     */
    public static class ServerMessage
    {
        public final static int LOGIN_OK = 0;
        public final static int LOGIN_NO_ACCESS = 1;
        public final static int LOGIN_CONFIRM = 2;
        
        private String message;
        private int type;

        /**
         * The code is stored unchecked, so callers must pass one of the LOGIN_* constants.
         */
        public ServerMessage(String message, int code)
        {
            this.message = message;
            this.type = code;
        }
        
        public String getMessage()
        {
            return message;
        }
        
        public int getType()
        {
            return type;
        }
    }
    
    /**
     * Each outcome of a login fixes both the severity and the base message of the status built
     * from it. Only LOCAL_REPO and OK carry Status.OK; every other case is an error.
     */
    public enum Case 
    {
        /**
         * Status.OK is qualified here because the constant OK declared just below would otherwise
         * shadow it inside the enum.
         */
        LOCAL_REPO(Status.OK, "Skip adding authentication for local repository."),
        UNAUTHORIZED(ERROR, "Bad credentials."),
        NO_SESSION_ID(ERROR, "Cannot get session id. "
                + "Please check if repository is up and running"),
        OLD_CLIENT(ERROR, "Using old client"),
        OK(Status.OK, "Successfull login"),
        UNKNOWN_ERROR(ERROR, "Unknown error occured"),
        CTL_NOT_ACCEPTED(ERROR, "License agreement is not accepted");
        
        private int severity;
        private String message;
        
        private Case(int severity, String message)
        {
            this.severity = severity;
            this.message = message;
        }
        
        public int getSeverity()
        {
            return severity;
        }
        
        public String getMessage()
        {
            return message;
        }
    }

    /**
     * Returns status of login operation
     * 
     * @return Login operation status
     */
    public abstract Case getStatus();
}
