/*
 * Installs a JVM-wide default java.net Authenticator that answers every password request with one
 * fixed user name and a copy of the password array taken when it was constructed.
 */
package com.zallador.plm.sd.jaas.login;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class SdcAuthenticator extends Authenticator {
    String user;
    char[] pass;

    public static void assign(String user, char[] pass) {
        Authenticator.setDefault(new SdcAuthenticator(user, pass));
    }

    public SdcAuthenticator(String user, char[] pass) {
        this.user = user;
        this.pass = pass.clone();
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, pass);
    }
    
    
}
