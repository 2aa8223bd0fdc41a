/*
 * Holds the launcher wizard's state: the chosen actions, proxy settings, server and repository
 * names, and image and script paths. It turns that state into command-line argument lists and
 * Properties. toListForImageMode builds the argument list for a run without UI, picking exactly
 * one branch by flag priority. toList builds the shorter installer list, and both add proxy
 * options through addProxyParamsForImageMode. getProperties and set(Properties) write and read the
 * script-style properties, while getTempProperties and setTempProps write and read a session
 * snapshot that also records the main window's geometry. Boolean properties are written only when
 * true and read as false when absent, so a false flag round-trips as a missing key.
 */
package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.fixinstall.sum.credentials.helper.encryption.CipherEncryptor;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.MissingPasswordFile;
import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.cli.AppAction;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.StringUtility;

import java.io.IOException;
import java.net.Proxy;
import java.net.Proxy.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Parameters implements com.zallador.plm.sum.client.launcher.utils.Constants {

    /**
     * Extra arguments as given to the launcher. setSumArgs stores a copy, and toListForImageMode
     * checks this list for an explicit "-server" before adding its own.
     */
    private List<String> sumArgs;

    /**
     * Launcher preferences, which may stay null. In that case getSaveCredentials answers "Y" and
     * setSaveCredentials does nothing.
     */
    private Properties preferences;

    private boolean isConnectionButtonSelected;

    private boolean isWorkWithFixesRadioSelected;

    private boolean isCreateInventoryRadioSelected;

    private boolean isCreateImageRadioSelected;
    private boolean isFixBackupCleanup;
    private boolean isFixRevert;
    private boolean isPasswordEncrypt;

    /**
     * Credentials are kept as char arrays that start empty rather than null, so length checks work
     * before any setter runs.
     */
    private char[] empowerUser = {};

    private char[] empowerPass = {};

    /**
     * DIRECT means no proxy. toList, getProperties and getTempProperties add proxy entries only
     * when the type is something else.
     */
    private Proxy.Type proxyType = Type.DIRECT;

    /**
     * Protocol name read only by addProxyParamsForImageMode. toList derives its protocol from
     * proxyType instead.
     */
    private String proxyProtocol = "HTTP";

    private String proxyHost = "";

    private String proxyPort = "";

    private String proxyUser = "";

    private char[] proxyPass = {};

    private String nonProxyHosts = "";

    private boolean proxyAuthNeeded;

    private boolean successfulConnection;

    private boolean toProgress;

    private boolean isViewFixesRadio;

    private boolean isUninstallFixesRadio;

    private boolean isInstallFixesFromEmpowerRadio;

    private boolean isInstallFixesFromImageRadio;

    private boolean isInstallFixesFromScriptRadio;

    private boolean isViewFixesOnEmpowerRadio;

    private boolean isViewFixesInstalledRadio;

    private boolean isCreateScript;

    private String installFromImagePath = "";

    private String repoServer = "";

    private String fixRepo = "";

    private String launcherServer = "";

    private String launcherRepo = "";

    private String createImagePath = "";
    
    private String imagePlatform = "";

    private boolean isLauncher;

    /**
     * Checked alongside the radio flags in toListForImageMode, so either the flag or the matching
     * action selects the create-image or install-image branch.
     */
    private AppAction action = AppAction.MANAGE_FIXES;

    private String errorMessage = "";

    private String breadcrumb = "";

    private boolean imageFromBootstrapper;

    private String installDir = "";

    private boolean isAccepted;

    private boolean isWriteScript;
    
    private String writeScript;

    private boolean isReadScript;
    
    private String readScript;

    private boolean isEditScript;

    private boolean isImageInstall;

    private boolean isReadImage;
    
    private String readImageName = "";

    /**
     * Starts true. It picks "-createImage" over "-createImageOnly" in toListForImageMode, and in
     * toList only a false value adds the image arguments.
     */
    private boolean isAddFixes = true;

    private boolean checkForUpdate;
    
    private boolean skipProxyPanel;
    
    private String startMenuGroupName = "";
    
    private String sumDebugger = "";
    
    /**
     * Any non-null value sends the default branch of toListForImageMode down the server,
     * repository and proxy path, whatever the radio flags say.
     */
    private String mode;

    private String initialInstallDirName = "";

    public Parameters() {
        super();
        sumArgs = new ArrayList<>();
    }

    public AppAction getAction() {
        return action;
    }
    
    public void setAction(AppAction action) {
        this.action = action;
    }
    
    public Properties getPreferences() {
        return preferences;
    }

    public void setPreferences(Properties preferences) {
        this.preferences = preferences;
    }

    /**
     * Returns "Y" both when no preferences are set and when the key is missing from them.
     */
    public String getSaveCredentials() {
        if (preferences == null) {
            return "Y";
        }
        return preferences.getProperty("saveCredentials", "Y");
    }

    /**
     * Without preferences the value is dropped, so a later getSaveCredentials still answers "Y".
     */
    public void setSaveCredentials(String input) {
        if (preferences != null) {
            preferences.setProperty("saveCredentials", input);
        }
    }

    public boolean isConnectionButtonSelected() {
        return isConnectionButtonSelected;
    }

    public void setConnectionButtonSelected(boolean flag) {
        setConnectionButtonSelected(flag, false);
    }

    /**
     * The field is assigned first, and the launcher properties file is written through Utils only
     * when store is true. The one-argument overload passes false and never writes.
     */
    public void setConnectionButtonSelected(boolean flag, boolean store) {
        SUMLogger.logDebug("setConnectionButtonSelected() flag " + flag + "; store = " + store);
        isConnectionButtonSelected = flag;
        if (store) Utils.storeLauncherPropertiesToFile();
    }

    public void setCreateImageRadioSelected(boolean createImageRadio) {
        isCreateImageRadioSelected = createImageRadio;
    }

    public boolean isCreateImageRadioSelected() {
        return isCreateImageRadioSelected;
    }

    public boolean hasSuccessfulConnection() {
        return successfulConnection;
    }

    public void setSuccessfulConnection(boolean flag) {
        setSuccessfulConnection(flag, false);
    }

    /**
     * Follows the same store pattern as setConnectionButtonSelected: assign the flag, then write
     * the file only when store is true.
     */
    public void setSuccessfulConnection(boolean flag, boolean store) {
        SUMLogger.logDebug("setSuccessfulConnection() flag " + flag + "; store = " + store);
        this.successfulConnection = flag;
        if (store) Utils.storeLauncherPropertiesToFile();
    }

    public boolean isWorkWithFixesRadioSelected() {
        return isWorkWithFixesRadioSelected;
    }

    public void setWorkWithFixesRadioSelected(boolean flag) {
        isWorkWithFixesRadioSelected = flag;
    }

    public boolean isCreateInventoryRadioSelected() {
        return isCreateInventoryRadioSelected;
    }

    public void setCreateInventoryRadio(boolean flag) {
        isCreateInventoryRadioSelected = flag;
    }

    public String getRepoServer() {
        return repoServer;
    }

    public void setRepoServer(String repoServer) {
        this.repoServer = repoServer;
    }

    public String getFixRepo() {
        return fixRepo;
    }

    public void setFixRepo(String fixRepo) {
        this.fixRepo = fixRepo;
    }

    public String getLauncherServer() {
        return launcherServer;
    }

    public void setLauncherServer(String launcherServer) {
        this.launcherServer = launcherServer;
    }

    public String getLauncherRepo() {
        return launcherRepo;
    }

    public void setLauncherRepo(String launcherRepo) {
        this.launcherRepo = launcherRepo;
    }

    public void setProxyAuthNeeded(boolean flag) {
        this.proxyAuthNeeded = flag;
    }

    public boolean isProxyAuthNeeded() {
        return proxyAuthNeeded;
    }

    public void setNonProxyHosts(String nonProxyHosts) {
        this.nonProxyHosts = nonProxyHosts;
    }

    public String getNonProxyHosts() {
        return nonProxyHosts;
    }

    public void setProxyProtocol(String protocol) {
        proxyProtocol = protocol;
    }

    public String getproxyProtocol() {
        return proxyProtocol;
    }
    
    public char[] getEmpowerUser() {
        return empowerUser;
    }

    public void setEmpowerUser(char[] user) {
        this.empowerUser = user;
    }

    public char[] getEmpowerPass() {
        return empowerPass;
    }

    public void setEmpowerPass(char[] pass) {
        this.empowerPass = pass;
    }

    public Proxy.Type getProxyType() {
        return proxyType;
    }

    public void setProxyType(Proxy.Type proxyType) {
        this.proxyType = proxyType;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public char[] getProxyPass() {
        return proxyPass;
    }

    public void setProxyPass(char[] proxyPass) {
        this.proxyPass = proxyPass;
    }

    /**
     * Fills a null or empty install dir lazily from Utils.getInstallDir and keeps the result, so
     * later calls skip the lookup. toList and getProperties read the field directly and do not
     * trigger this fallback.
     */
    public String getInstallDir() {
        if (installDir == null || installDir.isEmpty()) {
            installDir = Utils.getInstallDir();
        }
        return installDir;
    }

    public void setInstallDir(String installDir) {
        this.installDir = installDir;
    }

    public String getInitialInstallDirName() {
        return initialInstallDirName;
    }

    public void setInitialInstallDirName(String installDirName) {
        this.initialInstallDirName = installDirName;
    }

    public String getCreateImagePath() {
        return createImagePath;
    }

    public void setCreateImagePath(String writeImageName) {
        this.createImagePath = writeImageName;
    }

    public boolean isViewFixesRadio() {
        return isViewFixesRadio;
    }

    public void setViewFixesRadio(boolean flag) {
        isViewFixesRadio = flag;
    }

    public boolean isUninstallFixesRadio() {
        return isUninstallFixesRadio;
    }

    public void setUninstallFixesRadio(boolean flag) {
        isUninstallFixesRadio = flag;
    }

    public boolean isInstallFixesFromEmpowerRadio() {
        return isInstallFixesFromEmpowerRadio;
    }

    public void setInstallFixesFromEmpowerRadio(boolean flag) {
        isInstallFixesFromEmpowerRadio = flag;
    }

    public boolean isInstallFixesFromImageRadio() {
        return isInstallFixesFromImageRadio;
    }

    public void setInstallFixesFromImageRadio(boolean flag) {
        isInstallFixesFromImageRadio = flag;
    }

    public boolean isInstallFixesFromScriptRadio() {
        return isInstallFixesFromScriptRadio;
    }

    public void setInstallFixesFromScriptRadio(boolean flag) {
        isInstallFixesFromScriptRadio = flag;
    }

    public boolean isViewFixesOnEmpowerRadio() {
        return isViewFixesOnEmpowerRadio;
    }

    public void setViewFixesOnEmpowerRadio(boolean flag) {
        isViewFixesOnEmpowerRadio = flag;
    }

    public boolean isViewFixesInstalledRadio() {
        return isViewFixesInstalledRadio;
    }

    public void setViewFixesInstalledRadio(boolean flag) {
        isViewFixesInstalledRadio = flag;
    }

    public boolean isCreateScript() {
        return isCreateScript;
    }

    public void setCreateScript(boolean flag) {
        isCreateScript = flag;
    }

    public void setInstallFromImagePath(String path) {
        this.installFromImagePath = path;
    }

    public String getInstallFromImagePath() {
        return installFromImagePath;
    }

    public void setCheckForUpdate(boolean checkForUpdate) {
        this.checkForUpdate = checkForUpdate;
    }

    public boolean getCheckForUpdate() {
        return this.checkForUpdate;
    }
    
    /**
     * Appends proxy options only when proxyHost is not blank. Protocol and host always follow;
     * port, user and password are added only when non-blank. Example: host "p", port "8080", blank
     * user and empty password give -proxyProtocol HTTP -proxyHost p -proxyPort 8080.
     */
    public void addProxyParamsForImageMode(List<String> list) {
        if (StringUtility.isNotBlank(proxyHost)) {
            list.add("-proxyProtocol");
            list.add(proxyProtocol);
    
            list.add("-proxyHost");
            list.add(proxyHost);
    
            if (StringUtility.isNotBlank(proxyPort)) {
                list.add("-proxyPort");
                list.add(proxyPort);
            }
    
            if (StringUtility.isNotBlank(proxyUser)) {
                list.add("-proxyUsername");
                list.add(proxyUser);
            }
    
            if (StringUtility.isNotBlankCharArr(proxyPass)) {
                list.add("-proxyPassword");
                // The password char array is copied into a String here, because the argument list
                // holds only Strings.
                list.add(new String(proxyPass));
            }
        }
    }

    /**
     * Builds the argument list for a run without UI. It starts from the credential map, then adds
     * the debugger option and the options of exactly one action branch.
     */
    public List<String> toListForImageMode() {
        List<String> list = new ArrayList<>();

        // Each credential key is added, followed by its value only when that value is non-empty,
        // so an empty value leaves the key as a bare flag.
        Map<String, String> arguments = Utils.updateCredentials();
        arguments.entrySet().forEach(ent -> {
            list.add(ent.getKey());
            if (!ent.getValue().isEmpty())
                list.add(ent.getValue());
        });
        // Inserted at index 0 after the credentials are appended, so "-withoutUI" is always the
        // first element. Example: credentials {"-u"="a"} give ["-withoutUI","-u","a"].
        list.add(0, "-withoutUI");
        if (!sumDebugger.isEmpty()) {
            list.add("-attachSUMDebugger");
            list.add(sumDebugger);
        }

        // The branches are tried in this order and only one runs: backup cleanup or password
        // encryption, then image creation, then install from image, then everything else. Cleanup
        // and encryption only add "-skipUpdate true", with no server or proxy options.
        if (isFixBackupCleanup || isPasswordEncrypt) {
            list.add("-skipUpdate");
            list.add("true");
        } else if (isCreateImageRadioSelected || action == AppAction.CREATE_IMAGE) {
            // With fixes the image is built through "-createImage", otherwise through
            // "-createImageOnly". Both take the image path and platform next.
            if(isAddFixes)
                list.add("-createImage");
            else
                list.add("-createImageOnly");
            
            list.add(createImagePath);
            list.add("-imagePlatform");
            list.add(imagePlatform);
            if (!launcherServer.isEmpty()) {
                list.add("-sumServer");
                list.add(launcherServer);
            }
            if (!launcherRepo.isEmpty()) {
                list.add("-repo");
                list.add(launcherRepo);
            }
            // contains matches whole elements, so only an argument exactly equal to "-server"
            // suppresses this. Both repoServer and fixRepo must be non-empty and are joined as
            // "server:repo", e.g. "host" and "fixes" give "host:fixes".
            if (!this.getSumArgs().contains("-server") && !repoServer.isEmpty() && !fixRepo.isEmpty()) {
                // use the explicit server unless the user already specified one on the command
                // line.
                list.add("-server");
                list.add(repoServer + ":" + fixRepo);
            }
            if (checkForUpdate) {
                list.add("-guiUpdateCheck");
                list.add("true");
            }
            addProxyParamsForImageMode(list);
        } else if (isInstallFixesFromImageRadio || action==AppAction.INSTALL_IMAGE) {
            // Installing from an image passes only the image path and the optional update check,
            // with no server, repository or proxy options.
            list.add("-installFromImage");
            list.add(installFromImagePath);
            if (checkForUpdate) {
                list.add("-guiUpdateCheck");
                list.add("true");
            }
        } else { // isinstall/isviewinstall/isviewempower/uninstall-> if servers are defined then
                 // talk to explicit servers
            if(!repoServer.isEmpty() && !fixRepo.isEmpty()){
                list.add("-server");
                list.add(repoServer + ":" + fixRepo);
            }
            // && binds tighter than ||, so a non-null mode alone is enough. Otherwise online mode
            // must be selected and no view, uninstall or inventory radio may be set. Example: mode
            // null, connection selected and uninstall radio set give "-skipUpdate true".
            if (this.mode != null || !isViewFixesInstalledRadio && !isViewFixesOnEmpowerRadio && !isViewFixesRadio
                    && !isUninstallFixesRadio && isConnectionButtonSelected && !isCreateInventoryRadioSelected) {
                if (!launcherServer.isEmpty()) {
                    list.add("-sumServer");
                    list.add(launcherServer);
                }
                if (!launcherRepo.isEmpty()) {
                    list.add("-repo");
                    list.add(launcherRepo);
                }
                if (checkForUpdate) {
                    list.add("-guiUpdateCheck");
                    list.add("true");
                }
                addProxyParamsForImageMode(list);
            } else {
                list.add("-skipUpdate");
                list.add("true");
            }
        }

        return list;
    }

    /**
     * Builds the installer's argument list. It always starts with the license acceptance, then
     * adds either the create-image set or the image/proxy, install dir and server set.
     */
    public List<String> toList() {
        List<String> list = new ArrayList<>();
        list.add("--accept-license");
        // Creating an image returns early. The image arguments appear only when isAddFixes is
        // false, followed by server, repository and proxy options; "-d" and "-i" are never added
        // in this case.
        if (isCreateImageRadioSelected) {
            if(!isAddFixes){
                list.add("-createImageOnly");
                list.add(createImagePath);
                list.add("-imagePlatform");
                list.add(imagePlatform);
            }
        if (!launcherServer.isEmpty()) {
            list.add("-sumServer");
            list.add(launcherServer);
        }
        if (!launcherRepo.isEmpty()) {
            list.add("-repo");
            list.add(launcherRepo);
        }
        addProxyParamsForImageMode(list);
        return list;
        }

        // Reading an image takes precedence over the proxy type: when "-i" is added, no proxy
        // options follow.
        if (isReadImage) {
            list.add("-i");
            list.add(readImageName);
        } else if (proxyType != Type.DIRECT) {
            list.add("-proxyProtocol");
            // Any type other than HTTP reaching here, which for Proxy.Type means SOCKS, is written
            // as "SOCKS".
            if (proxyType == Type.HTTP)
                list.add("HTTP");
            else
                list.add("SOCKS");

            // Host and port are added even when empty, unlike in addProxyParamsForImageMode, which
            // checks them for blankness.
            list.add("-proxyHost");
            list.add(proxyHost);

            list.add("-proxyPort");
            list.add(proxyPort);

            if (!"".equals(proxyUser)) {
                list.add("-proxyUsername");
                list.add(proxyUser);
            }

            if (proxyPass.length > 0) {
                list.add("-proxyPassword");
                list.add(new String(proxyPass));
            }
        }

        // Uses the field as stored, without getInstallDir's fallback, so an unset directory is
        // passed as "".
        list.add("-d");
        list.add(installDir);

        if (!launcherServer.isEmpty()) {
            list.add("-sumServer");
            list.add(launcherServer);
        }
        if (!launcherRepo.isEmpty()) {
            list.add("-repo");
            list.add(launcherRepo);
        }
        return list;
    }

    public boolean isWriteScript() {
        return isWriteScript;
    }

    public void setIsWriteScript(boolean isWriteScript) {
        this.isWriteScript = isWriteScript;
    }

    public String getWriteScript() {
        return writeScript;
    }

    public void setWriteScript(String writeScript) {
        this.writeScript = writeScript;
    }

    public boolean isReadScript() {
        return isReadScript;
    }

    public void setIsReadScript(boolean isReadScript) {
        this.isReadScript = isReadScript;
    }

    public String getReadScript() {
        return readScript;
    }

    public void setReadScript(String readScript) {
        this.readScript = readScript;
    }

    public boolean isEditScript() {
        return isEditScript;
    }

    public void setIsEditScript(boolean isEditScript) {
        this.isEditScript = isEditScript;
    }
    public String getStartMenuGroupName() {
        return startMenuGroupName;
    }

    public void setStartMenuGroupName(String startMenuGroupName) {
        this.startMenuGroupName = startMenuGroupName;
    }
    
    public void setFixBackupCleanup(boolean flag) {
        isFixBackupCleanup = flag;
    }

    public boolean isFixBackupCleanup() {
        return isFixBackupCleanup;
    }   

    /**
     * Produces the script-style properties that set(Properties) reads back. Proxy entries appear
     * only for a non-DIRECT type, and false booleans are left out.
     */
    public Properties getProperties() {
        Properties props = new Properties();

        if (proxyType != Type.DIRECT) {
            props.setProperty("ProxyType", proxyType.toString());
            props.setProperty("ProxyHost", proxyHost);
            props.setProperty("ProxyPort", proxyPort);
            setPropertySafe(props, "ProxyUser", proxyUser);
            // The proxy password is written as plain text built from the char array.
            setPropertySafe(props, "ProxyPass", new String(proxyPass));
        }

        // Written with the direct setProperty call, so a null installDir would make Properties
        // throw NullPointerException instead of being skipped.
        props.setProperty("InstallDir", installDir);
        setPropertySafe(props, "AcceptLicense", isAccepted);
        setPropertySafe(props, "SumServer", launcherServer);
        setPropertySafe(props, "Repository", launcherRepo);
        // useSSL is passed as the constant true, so it is always written.
        setPropertySafe(props, "useSSL", true);
        setPropertySafe(props,"isImageInstall", isImageInstall);
        setPropertySafe(props, "writeImageName", createImagePath);
        setPropertySafe(props,"readImageName",readImageName);
        setPropertySafe(props,"imagePlatform",imagePlatform);
        setPropertySafe(props,"isAddFixes",isAddFixes);
        return props;
    }

    /**
     * Session snapshot read back by setTempProps. It holds proxy settings, the selected radios
     * with their paths, server and repository names, connection state, the breadcrumb and the main
     * window's geometry.
     */
    public Properties getTempProperties() {
        Properties props = new Properties();

        if (proxyType != Type.DIRECT) {
            props.setProperty("ProxyType", proxyType.toString());
            props.setProperty("ProxyHost", proxyHost);
            props.setProperty("ProxyPort", proxyPort);
            setPropertySafe(props, "ProxyUser", proxyUser);
            setPropertySafe(props, "ProxyPass", new String(proxyPass));
        }
        // Each flag and its path or image settings are written only when the flag is set, so a
        // cleared radio leaves no keys behind.
        if (isInstallFixesFromEmpowerRadio)
            setPropertySafe(props, "isInstallFixesFromEmpower", isInstallFixesFromEmpowerRadio);
        if (isInstallFixesFromImageRadio)
            setPropertySafe(props, "isInstallFixesFromImage", isInstallFixesFromImageRadio);
        if (isCreateScript)
            setPropertySafe(props, "isCreateScript", isCreateScript);
        if (isInstallFixesFromImageRadio)
            setPropertySafe(props, "imagePath", installFromImagePath);
        if (isCreateImageRadioSelected)
            setPropertySafe(props, "isCreateImageRadio", isCreateImageRadioSelected);
        if (isCreateImageRadioSelected) {
            setPropertySafe(props, "writeImageName", createImagePath);
            setPropertySafe(props, "imagePlatform", imagePlatform);
            setPropertySafe(props, "isAddFixes", isAddFixes);
        }
        // Empty server and repository values are skipped; setTempProps reads the missing keys back
        // as "".
        if (!"".equals(launcherServer))
            setPropertySafe(props, "SumServer", launcherServer);
        if (!"".equals(launcherRepo))
            setPropertySafe(props, "Repository", launcherRepo);
        if(!"".equals(repoServer))
            setPropertySafe(props, "RepoServer", repoServer);
        if(!"".equals(fixRepo))
            setPropertySafe(props, "FixRepo", fixRepo);
        setPropertySafe(props, "isOnlineMode", isConnectionButtonSelected);
        setPropertySafe(props, "successfulConnection", successfulConnection);
        setPropertySafe(props, "useSSL", true);
        setPropertySafe(props, "breadcrumb", breadcrumb);
        // Reads MainImage.mainFrame, so the frame must exist before this is called. Sizes are
        // stored as doubles and positions as integers.
        setPropertySafe(props, "windowHeight", Double.toString(MainImage.mainFrame.getSize().getHeight()));
        setPropertySafe(props, "windowWidth", Double.toString(MainImage.mainFrame.getSize().getWidth()));
        setPropertySafe(props, "windowPositionX", Integer.toString(MainImage.mainFrame.getLocation().x));
        setPropertySafe(props, "windowPositionY", Integer.toString(MainImage.mainFrame.getLocation().y));
        return props;
    }

    public void setTempProps(Properties props) {
        if (props.getProperty("ProxyType") != null) {
            // Proxy fields change only when ProxyType is present. Proxy.Type.toString gives the
            // constant name, so values written by getTempProperties parse back; any other name
            // makes valueOf throw IllegalArgumentException.
            proxyType = Type.valueOf(props.getProperty("ProxyType"));
            SUMLogger.logDebug("[Parameters] Set proxyType=" + proxyType);
            proxyHost = props.getProperty("ProxyHost", "");
            SUMLogger.logDebug("[Parameters] Set proxyHost=" + proxyHost);
            proxyPort = props.getProperty("ProxyPort", "");
            SUMLogger.logDebug("[Parameters] Set proxyPort=" + proxyPort);
            proxyUser = props.getProperty("ProxyUser", "");
            SUMLogger.logDebug("[Parameters] Set proxyUser=" + proxyUser);
            proxyPass = props.getProperty("ProxyPass", "").toCharArray();
        }
        // Absent flags read as false, so every radio that was not saved is cleared rather than
        // left as it was.
        isCreateImageRadioSelected = getBooleanProperty(props, "isCreateImageRadio");
        SUMLogger.logDebug("[Parameters] Set isCreateImageRadio=" + isCreateImageRadioSelected);
        isInstallFixesFromEmpowerRadio = getBooleanProperty(props, "isInstallFixesFromEmpower");
        SUMLogger.logDebug("[Parameters] Set isInstallFixesFromEmpower=" + isInstallFixesFromEmpowerRadio);
        isInstallFixesFromImageRadio = getBooleanProperty(props, "isInstallFixesFromImage");
        SUMLogger.logDebug("[Parameters] Set isInstallFixesFromImage=" + isInstallFixesFromImageRadio);
        isCreateScript = getBooleanProperty(props, "isCreateScript");
        SUMLogger.logDebug("[Parameters] Set isCreateScript=" + isCreateScript);
        // The image path is restored only when the install-from-image flag is set; otherwise the
        // field keeps its previous value.
        if (isInstallFixesFromImageRadio) {
            installFromImagePath = getStringProperty(props, "imagePath");
            SUMLogger.logDebug("[Parameters] Set imagePath=" + installFromImagePath);
        }
        if (isCreateImageRadioSelected) {
            createImagePath = getStringProperty(props, "writeImageName");
            SUMLogger.logDebug("[Parameters] Set writeImageName=" + createImagePath);
            imagePlatform = getStringProperty(props, "imagePlatform");
            SUMLogger.logDebug("[Parameters] Set imagePlatform="+ imagePlatform);
            // isAddFixes is reread only when image creation is set, and a missing key gives false
            // rather than the field's initial true.
            isAddFixes = getBooleanProperty(props, "isAddFixes");
            SUMLogger.logDebug("[Parameters] Set isAddFixes=" + isAddFixes);
        }
        // Missing keys give "", replacing any earlier server, repository or fix repository values.
        launcherServer = getStringProperty(props, "SumServer");
        SUMLogger.logDebug("[Parameters] Set server=" + launcherServer);
        launcherRepo = getStringProperty(props, "Repository");
        SUMLogger.logDebug("[Parameters] Set repository=" + launcherRepo);
        repoServer = getStringProperty(props, "RepoServer");
        SUMLogger.logDebug("[Parameters] Set repoServer=" + repoServer);
        fixRepo = getStringProperty(props, "FixRepo");
        SUMLogger.logDebug("[Parameters] Set fixRepo=" + fixRepo);
        isConnectionButtonSelected = getBooleanProperty(props, "isOnlineMode");
        successfulConnection = getBooleanProperty(props, "successfulConnection");
        SUMLogger.logDebug("[Parameters] Set isOnlineMode=" + isConnectionButtonSelected);
        breadcrumb = getStringProperty(props, "breadcrumb");
        SUMLogger.logDebug("[Parameters] Set breadcrumb=" + breadcrumb);
    }

    /**
     * Loads script properties as written by getProperties plus the script flags. It throws
     * IllegalArgumentException when InstallDir is missing or ProxyType is not a valid Proxy.Type
     * name.
     */
    public void set(Properties props) throws IllegalArgumentException {
        // The only mandatory read: the default is null, so a missing InstallDir throws
        // IllegalArgumentException naming the property.
        installDir = getStringProperty(props, "InstallDir", true);
        isAccepted = getBooleanProperty(props, "AcceptLicense");

        if (props.getProperty("ProxyType") != null) {
            proxyType = Type.valueOf(props.getProperty("ProxyType"));

            proxyHost = props.getProperty("ProxyHost", "");
            proxyPort = props.getProperty("ProxyPort", "");
            proxyUser = props.getProperty("ProxyUser", "");
            // The plain password is stored first, then replaced by what
            // CipherEncryptor.encryptAndStore returns under the "proxy" key. If that throws
            // MissingPasswordFile or IOException, the stack trace is printed and the plain value
            // stays.
            proxyPass = props.getProperty("ProxyPass", "").toCharArray();
            try {
                CipherEncryptor cipher = new CipherEncryptor(
                        StepContext.getSumHome() + com.zallador.plm.sum.client.launcher.utils.Constants.UPDATE_MANAGER_DIR);
                proxyPass = cipher.encryptAndStore("proxy", props.getProperty("ProxyPass", "").toCharArray());
            } catch (MissingPasswordFile | IOException e) {
                e.printStackTrace();
            }
        }
        launcherServer = getStringProperty(props, "SumServer");
        launcherRepo = getStringProperty(props, "Repository");
        isWriteScript = getBooleanProperty(props, "isWriteScript");
        isReadScript = getBooleanProperty(props, "isReadScript");
        isEditScript = getBooleanProperty(props, "isEditScript");
        isImageInstall = getBooleanProperty(props,"isImageInstall");
        createImagePath = getStringProperty(props, "writeImageName");
        // A non-empty image name turns the create-image radio on; an empty one leaves the radio as
        // it was.
        if (createImagePath != null && !"".equals(createImagePath)) {
            this.isCreateImageRadioSelected = true;
        }
        readImageName = getStringProperty(props, "readImageName");
        // A non-empty name sets isReadImage, which makes toList pass "-i" with this name.
        if (readImageName != null && !"".equals(readImageName)) {
            isReadImage = true;
        }
        imagePlatform=getStringProperty(props, "imagePlatform");
        // A missing key gives false, so scripts that omit isAddFixes lose the field's initial
        // true.
        isAddFixes = getBooleanProperty(props, "isAddFixes");
    }

    public boolean isReadImage() {
        return isReadImage;
    }

    public void setIsReadImage(boolean isReadImage) {
        this.isReadImage = isReadImage;
    }

    public String getReadImageName() {
        return readImageName;
    }

    public void setReadImage(String readImageName) {
        this.readImageName = readImageName;
    }
    
    public String getImagePlatform() {
        return imagePlatform;
    }

    public void setImagePlatform(String imagePlatform) {
        this.imagePlatform = imagePlatform;
    }
    
    public boolean isAddFixes() {
        return isAddFixes;
    }

    public void setISAddFixes(boolean isAddFixes) {
        this.isAddFixes = isAddFixes;
    }
    
    /**
     * Skips null values, because Properties inherits Hashtable's rule that a null value throws
     * NullPointerException.
     */
    private void setPropertySafe(Properties prop, String propName, String propValue) {
        if (propValue != null)
            prop.setProperty(propName, propValue);
    }

    /**
     * Writes only true. A false value is left out, and getBooleanProperty reads the absent key as
     * false.
     */
    private void setPropertySafe(Properties prop, String propName, boolean propValue) {
        if (propValue)
            prop.setProperty(propName, Boolean.toString(propValue));
    }

    /**
     * Any text other than "true", ignoring case, parses to false. The cast assumes the stored
     * value is a String, as setProperty guarantees.
     */
    private boolean getBooleanProperty(Properties prop, String propName) {
        return Boolean.parseBoolean((String) prop.getOrDefault(propName, "false"));
    }

    private String getStringProperty(Properties prop, String propName) {
        // Optional lookup: a missing key gives "" and never throws.
        return getStringProperty(prop, propName, "", false);
    }

    private String getStringProperty(Properties prop, String propName, boolean isManadatory) {
        return getStringProperty(prop, propName, null, isManadatory);
    }

    /**
     * Only a null default can trigger the exception. With the "" default of the two-argument
     * overload, isMandatory has no effect.
     */
    private String getStringProperty(Properties prop, String propName, String defaultValue, boolean isMandatory) {
        String value = prop.getProperty(propName, defaultValue);

        if (isMandatory && value == null)
            throw new IllegalArgumentException(String.format("%s property is not set in script", propName));

        return value;
    }

    public void skipProxyPanel(boolean skip) {
        skipProxyPanel = skip;
    }
    
    public boolean isProxyPanelSkipped() {
        return skipProxyPanel;
    }

    public void setToProgress(boolean toProgress) {
        this.toProgress = toProgress;
    }

    public boolean getToProgress() {
        return toProgress;
    }

    public boolean isLauncher() {
        return isLauncher;
    }

    public void setIsLauncher(boolean isLauncher) {
        this.isLauncher = isLauncher;
    }

    public void setIsAccepted(boolean acceptLicense) {
        this.isAccepted = acceptLicense;
    }

    public boolean isAccepted() {
        return isAccepted;
    }
    
    public void setSUMDebugger(String sumDebugger) {
        this.sumDebugger = sumDebugger;
    }
    
    public String getSUMDebugger() {
        return sumDebugger;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getBreadcrumb() {
        return breadcrumb;
    }
    
    public void setBreadcrumb(String bread) {
        breadcrumb = bread;
    }

    public String getMode() {
        return mode;
    }
    
    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Copies the given list, so later changes by the caller do not reach this object; a null
     * argument makes the ArrayList constructor throw NullPointerException.
     */
    public void setSumArgs(List<String> sumArgs) {
        this.sumArgs = new ArrayList<>(sumArgs);
    }

    /**
     * Returns the internal list itself, so changes made through it are seen by
     * toListForImageMode's "-server" check.
     */
    public List<String> getSumArgs() {
        return sumArgs;
    }

    public boolean isImageFromBootstrapper() {
        return imageFromBootstrapper;
    }

    public void setImageFromBootstrapper(boolean flag) {
        this.imageFromBootstrapper = flag;
    }

    public boolean isFixRevert() {
        return isFixRevert;
    }

    public void setFixRevert(boolean isFixRevert) {
        this.isFixRevert = isFixRevert;
    }
    
    public boolean isPasswordEncrypt() {
        return isPasswordEncrypt;
    }

    public void setPasswordEncrypt(boolean isPasswordEncrypt) {
        this.isPasswordEncrypt = isPasswordEncrypt;
    }
   
}
