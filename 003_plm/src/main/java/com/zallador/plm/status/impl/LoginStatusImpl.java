package com.zallador.plm.status.impl;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.status.LoginStatus;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

/**
 * Implementation of status of login action to server
 *
 */
public class LoginStatusImpl extends LoginStatus
{
    /**
     * Session id parameter
     */
    private String sessionId;
    /**
     * Version
     */
    private String version;
    /**
     * All given product with versions
     */
    private String[] products;
    /**
     * All properties passed with LoginStatusImpl
     */
    private Properties prop;
    /**
     * Server message. 
     */
    private ServerMessage serverMessage;
    /**
     * Login status
     */
    private Case statusCase; 
    
    /**
     * Create Login status without any additional message
     * 
     * @param statusCase Login status
     */
    public LoginStatusImpl(Case statusCase)
    {
        this(statusCase, null, null);
    }
    
    /** 
     * Create Login status with additional information
     * 
     * @param statusCase Login status
     * @param addMessage Additional message
     * @param t Throwable to store
     */
    public LoginStatusImpl(Case statusCase, String addMessage, 
            Throwable t)
    {
        // The plugin id is always "WIS". The extra message goes on a new line after the case text,
        // for example "Bad credentials.\nfoo". With no extra message the case text stands alone.
        super(statusCase.getSeverity(), 
              "WIS", 
              statusCase.getMessage() + 
                (addMessage!=null ? "\n" + addMessage : ""),
              t); 
        this.statusCase = statusCase;
    }

    /**
     * Constructs login status object from server error message
     * 
     * @param err Error string with response Body
     * @return Created object
     */
    public static LoginStatusImpl getLoginStatusFromServerError(String err)
    {
        // Matching is by prefix only, so leading whitespace must be removed first. Any text not
        // starting with "ERROR: 2", "ERROR: 6" or "ERROR: 7" maps to UNKNOWN_ERROR, and so does an
        // empty body.
        err = err.trim();
        Case c;
        
        if(err.startsWith("ERROR: 2"))
            c = Case.UNAUTHORIZED;
        else if(err.startsWith("ERROR: 6")) // old client
            c = Case.OLD_CLIENT;
        else if(err.startsWith("ERROR: 7")) // user license not accepted
            c = Case.CTL_NOT_ACCEPTED;
        else
        {
            c = Case.UNKNOWN_ERROR;
        }
        
        return new LoginStatusImpl(c);
    }

    /**
     * HTTP 401 and 403 both count as bad credentials; every other code is an unknown error. The
     * exception's text is appended to the message and the exception is kept as the cause.
     */
    public static LoginStatusImpl getLoginStatusFromResponseCode(int respCode, Exception e)
    {
        Case c;
        
        if(respCode == HttpURLConnection.HTTP_UNAUTHORIZED 
                || respCode == HttpURLConnection.HTTP_FORBIDDEN)
            c = Case.UNAUTHORIZED;
        else
        {
            c = Case.UNKNOWN_ERROR;
        }
        
        return new LoginStatusImpl(c, e.toString(), e);
    }
    
    /**
     * Properties accumulate across calls and are merged into one instance, never replaced. Each
     * call recomputes the version and the server message from the merged set, so a later call can
     * clear or change them.
     */
    public void setProperties(Properties prop)
    {
        if(this.prop == null)
            this.prop = new Properties();
        
        if(prop != null)
            this.prop.putAll(prop);
        
        // "products" is a comma-separated list. When it is absent the version becomes "Unknown".
        String serverProducts = this.prop.getProperty("products");
        calculateServerVersion(serverProducts != null ? 
                serverProducts.split(",") 
                : new String[] {});
        
        setServerMessages(this.prop);
    }
    
    @Override
    public Properties getProperties()
    {
        return prop;
    }
    
    /**
     * Stores a copy of the passed product list and takes the server version 
     * from the build of the first product ending with "/CustomInstall". 
     * If there is none, the version is "Unknown".
     * 
     * @param productList Array with product information.
     */
    public void calculateServerVersion(String[] productList)
    {
        
        // Stores a copy, so changes to the caller's array do not affect getProducts().
        products = productList != null ? 
                       Arrays.copyOf(productList, productList.length) 
                       : productList;
        
        // Only the first "/CustomInstall" entry counts. If group 3 of it yields no version, the
        // result is still "Unknown" and no later entry is tried.
        version = 
            Arrays.stream(productList)
                  .filter(pr -> pr.endsWith("/CustomInstall"))
                  .findFirst()
                  .map(pr ->
                        {
                            String bmv = StringUtils.getGroup(pr, 3);
                            return StringUtils.getVersionFromBuild(bmv, false)
                                              .orElse("Unknown");
                        })
                  .orElse("Unknown");
    }

    /**
     * Read text of message given in server response and set ServerMessage 
     * object based on that value. 
     * 
     * @param prop Server response
     */
    void setServerMessages(Properties prop)
    {
        // A negative message wins over a positive one. If both are missing or empty, the message
        // is an empty LOGIN_OK.
        String serverNegativeMessage = prop.getProperty("negative_message", "");
        String serverPositiveMessage = prop.getProperty("positive_message", "");
        if(! serverNegativeMessage.isEmpty())
            serverMessage = 
                 new ServerMessage(serverNegativeMessage, 
                                   ServerMessage.LOGIN_NO_ACCESS);
        else if(! serverPositiveMessage.isEmpty())
            serverMessage = 
                new ServerMessage(serverPositiveMessage, 
                                  ServerMessage.LOGIN_CONFIRM);
        else
            serverMessage = new ServerMessage("", ServerMessage.LOGIN_OK);
            
    }
    /**
     * @return the products
     */
    public String[] getProducts()
    {
        return products;
    }

    /**
     * Sets session id. If passed id is null then status object is in error 
     * status and this corresponding error message is created.
     * 
     * @param sessionID the sessionId to set
     */
    public void setSessionId(String sessionID)
    {
        // A missing session id turns an otherwise successful login into NO_SESSION_ID. If the
        // status is already an error, its case and message are kept, so the earlier cause is not
        // overwritten.
        if(sessionID == null && getSeverity() != ERROR)
        {
            statusCase = Case.NO_SESSION_ID;
            setMessage(statusCase.getMessage());
            setSeverity(ERROR);
        }         
        this.sessionId = sessionID;
    }
    
    /**
     * Returns session ID
     */
    public Optional<String> getSessionId()
    {
        return Optional.ofNullable(sessionId);
    }
    
    /**
     * @return version of server 
     */
    @Override
    public String getVersion()
    {
        // Stays "Unknown" until setProperties or calculateServerVersion has run.
        return version != null ? version : "Unknown";
    }

    @Override
    public ServerMessage getServerMessage()
    {
        // Null until setProperties has been called.
        return serverMessage;
    }

    @Override
    public Case getStatus()
    {
        return statusCase;
    }
}
