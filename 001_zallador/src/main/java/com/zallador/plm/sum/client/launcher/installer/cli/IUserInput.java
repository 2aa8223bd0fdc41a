/*
 * Names the keys under which command-line inputs are stored: the action, install directory and
 * files, online credentials and proxy settings, fix selection, backup deletion period and image
 * platform. It also declares a named input holding a string value, which can be flagged as a
 * password or a singleton and can carry an error message.
 */
package com.zallador.plm.sum.client.launcher.installer.cli;

public interface IUserInput {
	
	 public static final String COMBOOPTION = "combooption" ;
	 public static final String ACTION = "action" ;
	 public static final String INSTALLDIR = "installDir" ;
	 public static final String IMAGEFILE = "imageFile" ;
	 public static final String SCRIPTFILE = "scriptFile";
	 public static final String SCRIPTCONFIRM = "scriptConfirm";

	 //Online Input Fixes
	 public static final String USE_SSL = "useSSL" ;
	 public static final String EMPOWER_USERNAME = "empowerUser" ;
	 public static final String EMPOWER_PASSWORD = "empowerPwd" ;
	 public static final String PROXY_PROTOCOL = "proxyProtocol" ;
	 public static final String PROXY_HOST = "proxyHost" ;
	 public static final String NON_PROXY_HOST = "nonProxyHost" ;
	 public static final String PROXY_PORT = "proxyPort" ;
	 public static final String PROXY_USERNAME = "proxyUsername" ;
	 public static final String PROXY_PASSWORD = "proxyPassword" ;
	 public static final String CREATE_EMPOWER_IMAGE = "createEmpowerImage";
	 
	 //Install Fixes
	 public static final String SELECTEDFIXES = "selectedFixes";
	 public static final String SELFUPDATE_CONFIRM = "updateConfirm";
	 public static final String IMAGE = "image";
	 public static final String DIAGNOSER_KEY = "diagnoserKey";
	 public static final String TARGET_FILEPATH = "targetFilepath" ;
	 public static final String TARGET_PRINTER = "targetPrinter" ;
	 
	 //Delete Backup
	 public static final String PERIOD_TYPE = "periodType";
	 public static final String BACKUP_DELETE_PERIOD = "backupDeletePeriod";	
	 
	 public static final String IMAGE_PLATFORM = "imagePlatform";
	 public static final String SAVE_CRED = "saveCredentials";
	 
	 /**
	  * Values are plain strings whatever the input, so numeric settings such as the proxy port are
	  * held as text.
	  */
	 public String getName();
	 public void setValue(String value);
	 public String getValue();	 
	 /**
	  * In UserInput both flags are fixed at construction; only the value and the error message
	  * have setters.
	  */
	 public boolean isPassword();
	 public boolean isSingleton();
	 public String getErrorMessage();
	 public void setErrorMessage(String errorMessage);
}
