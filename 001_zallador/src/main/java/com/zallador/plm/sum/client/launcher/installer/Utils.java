/*
 * Acts as the launcher's static helper hub. It holds process-wide state: the lazily created
 * Parameters object, the launcher arguments, the environment details, an OS detector and a
 * FixRepo. It moves settings between that state, JVM system properties and files under the install
 * directory, including the proxy file, preferences, the launcher connection file, the SUM
 * properties file and an encrypted shadow store. A typical run fills Parameters with
 * populateParamsFromCMD, then calls applyConnectivitySettings, which loads the files, checks
 * credentials, may log in, and persists one online or offline decision. It also hashes component
 * zips with SHA-256 and supplies Swing font, colour and layout helpers plus argument parsing
 * helpers. Callers must run setLauncherArgs, setEnvironment and getParams first, because many
 * methods read those fields directly.
 */
package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.fixinstall.sum.credentials.helper.encryption.CipherEncryptor;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.MissingPasswordFile;
import com.zallador.plm.sum.client.launcher.LauncherArgs;
import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.cli.AppAction;
import com.zallador.plm.sum.client.launcher.installer.cli.UserInput;
import com.zallador.plm.sum.client.launcher.installer.cli.resources.CLIMessages;
import com.zallador.plm.sum.client.launcher.installer.dtos.ComponentDTO;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;
import com.zallador.plm.sum.client.launcher.utils.IEnvironmentDetails;
import com.zallador.plm.sum.client.launcher.utils.Mapper;
import com.zallador.plm.sum.client.launcher.utils.OSDeterminer;
import com.zallador.plm.sum.client.launcher.utils.Pair;
import com.zallador.plm.sum.client.launcher.utils.ResponseJsonProperties;
import com.zallador.plm.sum.client.launcher.utils.StringUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Constants lets the file-name constants such as PROXY_CNF, PREF_FILE, LAUNCHER_CNF
 * and UPDATE_MANAGER_DIR be used unqualified throughout the class.
 */
public final class Utils implements Constants {
    
    /**
     * Splits a version on runs of dots and hyphens, so "10.5.0.0001-0002" yields the five tokens
     * that compareVersions indexes from 0 to 4.
     */
    private static final String SPLIT_VERSION_REGEX = "[.-]+";

    /**
     * The no-credentials text and the no-session text below are concatenated into both the debug
     * line and the error status that applyConnectivitySettings returns when online mode is
     * impossible.
     */
    private static final String NO_MEANINGFUL_CREDENTIALS_FOUND =
            "NO meaningful credentials found. Or there were issues with loading from the file.";
    
    private static final String NO_MEANINGFUL_SPM_SESSION_ID_FOUND = "No SPM Session ID detected.";

    private static final String CONNECTIVITY_SPM_SESSION_ID_FOUND = "SPM Session ID detected, so go in ONLINE mode.";

    private static final String CONNECTIVITY_CREAT_IMAGE_ONLY_FOUND =
            "-createImageOnly detected, so go in ONLINE mode.";

    /**
     * Loaded once during class initialisation; if the bundle is absent, the
     * MissingResourceException makes initialisation of the whole class fail, not just message
     * lookups.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.zallador.plm.sum.client.launcher.installer.messages");
    
    /**
     * Created by getParams, but most proxy, credential and file methods read this field directly,
     * so getParams must have run first or they throw NullPointerException.
     */
    private static Parameters params;
    private static OSDeterminer osManager;
    /**
     * Set through setLauncherArgs; populateParamsFromCMD, loadNetworkConnData and
     * updateCredentials dereference it without a null check.
     */
    private static LauncherArgs launcherArgs;
    /**
     * Cached after the first successful resolution in getInstallDir, so later changes to the
     * launcher.install.dir property are ignored.
     */
    private static String installDir;
    private static FixRepo fixRepo;

    /**
     * Set through setEnvironment; getSPMSessionID and isRunFromSPM call get on it, so it must be
     * assigned before either runs.
     */
    private static IEnvironmentDetails environment;

    /**
     * Throwing here means even a reflective call cannot create an instance; every member is
     * static.
     */
    private Utils() {
        throw new IllegalStateException("Utility class");
    }

    public static ResourceBundle getBundle() {
        return BUNDLE;
    }
    /**
     * When the key is missing, the key text itself is returned, so for example
     * "Launcher.SumHomeMissing" would be printed verbatim; the stack trace goes to standard error
     * only.
     */
    public static String getResource(String key) {
        String msg;

        try {
            msg = Utils.getBundle().getString(key);
        } catch (MissingResourceException mre) {
            msg = key;
            mre.printStackTrace();
        }

        return msg;
    }

    /**
     * org.json returns null from names() for an object with no keys, so the null guard in the loop
     * turns that case into an empty set.
     */
    public static Set<String> jsonKeys(JSONObject object) throws JSONException{
    	JSONArray arr = object.names();
    	Set<String> names = new HashSet<>();
    	for (int i = 0; arr != null && i < arr.length(); i++) {
			names.add(arr.getString(i));
		}
    	return names;
    }
	
	private static final Set<String> ASIAN_LOCALES = new HashSet<>(Arrays.asList("zh", "ja", "ko"));
	/**
	 * Computed once at class load: true when user.language is zh, ja or ko and the lower-cased
	 * os.name does not contain "sol". When true, DEFAULT_FONT uses SansSerif instead of
	 * RobotoRegular.
	 */
	public static final boolean IS_LOAD_ASIAN_LOCALE = ASIAN_LOCALES.contains(System.getProperty("user.language")) && !System.getProperty("os.name").toLowerCase().contains("sol");
	
	public static final String ROBOTO_REGULAR = "RobotoRegular";
	public static final String SANS_SERIF = "SansSerif";
	/**
	 * Only DEFAULT_FONT follows the locale choice; the bold, italic and larger variants below
	 * always request RobotoRegular.
	 */
	private static final String DEFAULT_FONTS = IS_LOAD_ASIAN_LOCALE ? SANS_SERIF : ROBOTO_REGULAR ;
	
	public static final Font DEFAULT_FONT = new Font(DEFAULT_FONTS, Font.PLAIN, 12);
	public static final Font DEFAULT_DELITE_FONT = new Font(ROBOTO_REGULAR, Font.PLAIN, 14);
	public static final Font DEFAULT_BOLD_FONT = new Font(ROBOTO_REGULAR, Font.BOLD, 12);
	public static final Font DEFAULT_ITALIC_FONT = new Font(ROBOTO_REGULAR, Font.ITALIC, 12);
	public static final Font DEFAULT_BOLD_MEDIUM_FONT = new Font(ROBOTO_REGULAR, Font.BOLD, 13);
	public static final Font DEFAULT_BOLD_DOUBLE_FONT = new Font(ROBOTO_REGULAR, Font.BOLD, 16);

	/**
	 * One shared OK status instance returned by most methods here; callers test results with
	 * isOK() rather than by identity.
	 */
	public static final IStatus OK_STATUS = new Status(Utils.class.getSimpleName(), Code.OK, null, null);
	
	/**
	 * Resets every field to the values a fresh GridBagConstraints holds, so a constraints object
	 * reused between components carries nothing over from the previous one.
	 */
	public static void defaultConstraints(final GridBagConstraints gBC) {
		gBC.gridx = GridBagConstraints.RELATIVE;
		gBC.gridy = GridBagConstraints.RELATIVE;
		gBC.gridwidth = 1;
		gBC.gridheight = 1;
		gBC.weightx = 0;
		gBC.weighty = 0;
		gBC.anchor = GridBagConstraints.CENTER;
		gBC.fill = GridBagConstraints.NONE;
		gBC.insets = new Insets(0, 0, 0, 0);
		gBC.ipadx = 0;
		gBC.ipady = 0;
	}
	
	/**
	 * The parameter order puts gridheight before gridwidth, so callers must pass height first. A
	 * null insets argument becomes zero insets instead of being stored as null.
	 */
	public static void setConstraints(final Component component,
			final GridBagConstraints constraints, final GridBagLayout layout,
			final int anchor, final int fill, final int gridx, 
			final int gridy, final int gridheight, final int gridwidth,
			final double weightx, final double weighty, final Insets insets) {

		// The reset runs first so that fields not covered by the parameters, ipadx and ipady, are
		// always zero for this component.
		defaultConstraints(constraints);
		constraints.anchor = anchor;
		constraints.fill = fill;
		constraints.gridx = gridx;
		constraints.gridy = gridy;
		constraints.gridheight = gridheight;
		constraints.gridwidth = gridwidth;
		constraints.weightx = weightx;
		constraints.weighty = weighty;
		constraints.insets = insets != null ? insets : new Insets(0, 0, 0, 0);

		// GridBagLayout stores a copy of the constraints, which lets the caller mutate the same
		// object for the next component.
		layout.setConstraints(component, constraints);

	}
	
	/**
	 * Lazy singleton guarded by the class lock: the first caller creates the Parameters object and
	 * every later caller receives that same instance.
	 */
	public static synchronized Parameters getParams() {
		if (params == null) {
			params = new Parameters();
		}
		
		return params;
	}
	
	/**
	 * When the FixRepo constructor rejects its default URLs, the error is logged three ways and
	 * null is returned; because the field stays null, the next call tries construction again.
	 */
	public static synchronized FixRepo getFixRepo() {
		if (fixRepo == null)
		{			
			try {
				fixRepo = new FixRepo();
			} catch (MalformedURLException | URISyntaxException e) {
				String errMsg = "Invalid default URLs for servers!";
				SUMLogger.logError(errMsg, e);
				SUMLogger.logError(errMsg, e.getCause());
				SUMLogger.logError(errMsg, e.getMessage());
			}
		}
		
		return fixRepo;
	}
	
	/**
	 * isWindows and isMacOSX share one lazily created OSDeterminer, created under the class lock
	 * on whichever of them is called first.
	 */
	public static synchronized boolean isWindows() {
		if (osManager == null) {
			osManager = new OSDeterminer();
		}
		return osManager.isAnyWindows();
	}
	
	public static synchronized boolean isMacOSX() {
        if (osManager == null) {
            osManager = new OSDeterminer();
        }
        return osManager.isMacOSX();
	}
	
	public static synchronized void setLauncherArgs(final LauncherArgs args) {
		launcherArgs = args;
	}
	
	public static synchronized LauncherArgs getLauncherArgs() {
		return launcherArgs;
	}
	
	/**
     * Gets the platforms names from {@link PlatformCodeEnum} enumeration
     * 
     * @return array of the platforms names
     */
	public static String[] getPlatformNames() {
        // EnumSet iterates in enum declaration order, so names and codes come out in matching
        // positions, and getIndexOfPlatform relies on that order.
        return EnumSet.allOf(PlatformCodeEnum.class).stream().map(PlatformCodeEnum::getName).toArray(String[]::new);
    }
    
	/**
     * Gets the platforms codes from {@link PlatformCodeEnum} enumeration
     * 
     * @return array of the platforms codes
     */
    public static String[] getPlatformCodes() {
        return EnumSet.allOf(PlatformCodeEnum.class).stream().map(PlatformCodeEnum::getCode).toArray(String[]::new);
    }
	
	/**
     * If the incoming string matches no platform code, returns 0.
     * 
     * @param imagePlatform
     *            -the platform value coming from imagearg imagePlatform
     * @return index of the listed value
     */
	public static int getIndexOfPlatform(String imagePlatform) {
        // Linear search over the codes. For codes [A, B, C], "C" gives 2, while both "A" and an
        // unknown value such as "X" give 0.
        String[] platformNames = getPlatformCodes();
        int result = 0;
        for (int i = 0; i < platformNames.length; i++) {
            String pltName = platformNames[i];
            if (pltName.equals(imagePlatform)) {
                result = i;
                break;
            }
        }
        return result;
    }
	
	
	/**
	 * 
	 * Trying to load an Image Icon.
	 * @param classLoader - Enclosing class loader.
	 * @param imagePath - the path to the Image to load.
	 * @return ImageIcon - already loaded Icon image.
	 */
	public static ImageIcon loadImage(ClassLoader classLoader, String imagePath) {
		// Reads the resource in 8 KiB chunks into memory before building the icon. Null is
		// returned when the resource is absent or a read fails, and the stream is closed in the
		// finally block either way.
		final int rdBufferSize = 1024 * 8;
		InputStream in = null;
        
		try {
			in = classLoader.getResourceAsStream(imagePath);
		    
		    if (in == null) {
		        return null;
		    }
		    
		    byte[] buf = new byte[rdBufferSize];
		    ByteArrayOutputStream baos =  new ByteArrayOutputStream();
		    
		    int streamBytesRead;
		    // read returns -1 only at end of stream, so the loop copies every chunk, including a
		    // final partial one.
		    while( (streamBytesRead = in.read(buf, 0, rdBufferSize)) > -1) {
		        baos.write(buf, 0, streamBytesRead);
		    }
		    
		    return new ImageIcon(baos.toByteArray());
			
		} catch (IOException e) {
			return null;			
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * A helper method that checks for equality by first looking for null
	 * values then delegates to the standard equals() method on o1
	 * @param o1 an object to be compared
	 * @param o2 an object to compare with
	 * @return true if both objects are equal or both are null
	 */
	public static boolean safeEquals(final Object o1, final Object o2) {
	    // 1. returns true both o1 = o2 == null
	    // 2. returns false when o1 or o2 is null
	    // 3. otherwise return o1.equals(o2)
	    if ((o1 == null && o2 == null)) {
	        return true;
	    } else if ((o1 == null && o2 != null) || (o1 != null && o2 == null)) {
	        return false;
	    } else {
	        return o1.equals(o2);
	    }
	}

	/**
	 * 
	 * Returns an int value representing the number of null objects,
	 * from 0-2.
	 * 
	 * @param o1 first object to be checked
	 * @param o2 second object to be checked
	 * @return a count = 0,1,2 if how many objects are null
	 */
	public static int nullCount(final Object o1, final Object o2) {
	    // Counts null arguments: (null, "a") gives 1, and (null, null) gives 2.
	    return (o1 == null ? 1 : 0) + (o2 == null ? 1 : 0);
	}
	
	/**
	 * @param filename script
	 * @return true if there are relevant runtime arguments to be used
	 */
	public static boolean readScript(final String filename) {
		// A load failure is only printed, so set still receives the empty Properties. The method
		// returns true unless set throws IllegalArgumentException.
		Properties props = new Properties();
		
		try {
			props.load(new FileInputStream(filename));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			getParams().set(props);
			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Resolution order: the cached value, then the launcher.install.dir system property, then the
	 * directory two levels above the code source. The method is not synchronized, unlike the other
	 * lazy getters.
	 */
	public static String getInstallDir() {
		if (installDir == null) {
			installDir = System.getProperty("launcher.install.dir", null);
			if (installDir == null) {
				String launcherJar = null;
				try {
					launcherJar = Utils.class
							.getProtectionDomain()
							.getCodeSource()
							.getLocation()
							.toURI()
							.getPath();
				} catch (URISyntaxException e) {
					SUMLogger.logError("SUMlauncher.jar cannot be localized on the file system. The error message is: "+e, e);
				}
				// For a jar at /opt/sum/lib/SUMlauncher.jar, the first getParentFile gives
				// /opt/sum/lib and the second gives /opt/sum.
				installDir = new File(launcherJar).getParentFile().getParentFile().getAbsolutePath();
			}
		}
		if (installDir.contains("SUM-Launcher-11")) {
			throw new Error("Warning.. your workspace will be deleted!");
		}
		return installDir;
	}	
	
	/**
	 * Indicates that the offline mode is USED into the current session
	 */
	public static boolean goToConnMode_Offline() {
	    SUMLogger.logDebug("OFFLINE MODE initiated into the current Session and stores into the Launcher config file.");
	    
	    // Always true: the status from storing the launcher properties is ignored. Both connection
	    // flags are cleared before the store, so the file records connectionMode=false and
	    // successfulConnection=false.
	    boolean result = true;
	    Utils.getParams().setSuccessfulConnection(false);
	    Utils.getParams().setConnectionButtonSelected(false);
	    // We generate the values needed for the context-save:
	    Utils.storeLauncherPropertiesToFile();
	    
	    return result;
	}
	
	/**
     * Indicates that the offline mode is NOT USED into the current session
     */
	public static IStatus goToConnMode_Online() {
	    SUMLogger.logDebug("ONLINE MODE initiated into the current Session. Connectivity checks will be initiated and stores into the Launcher config file.");
        // Only the button flag is set here; applyConnectivitySettings decides
        // successfulConnection. It is passed a null step context, so the -createImageOnly paths
        // never apply on this route.
        Utils.getParams().setConnectionButtonSelected(true);
        return Utils.applyConnectivitySettings(null);
	}
	
	/**
	 * @return True if the Online mode (OR inner repository access) is set into the context
	 */
	public static boolean isOnlineModeSetInSession() {
	    SUMLogger.logDebug("Check if in ONLINE mode set in the Context.");	    
        boolean result = false;
        
        boolean connectionOn = Utils.getParams().hasSuccessfulConnection();
        boolean connectionButtonOn = Utils.getParams().isConnectionButtonSelected();
        SUMLogger.logDebug("connectionOn = " + connectionOn);
        SUMLogger.logDebug("connectionButtonOn = " + connectionButtonOn);
        // Online only when both flags hold: the user chose online and a connection succeeded.
        // Either flag alone reports offline.
        if (connectionOn && connectionButtonOn) {
            result = true;
        }
        
        SUMLogger.logDebug("Check if in ONLINE mode has result = " + result);
        return result;
    }
	
	/**
	 * indicate the standard color of a button
	 */
    public static  Color getDefaultColor() {
		// Each call returns a new Color built from fixed RGB components, so callers may keep or
		// compare the instances freely.
		return new Color(23, 118, 191);
	}

	public static  Color getSelectedColor() {
		return new Color(20, 98, 159);
	}

	public static  Color getDisabledColor() {
		return new Color(150, 202, 243);
	}

    /**
     * Pinning the minimum size to the current preferred size keeps layouts that fall back to
     * minimum sizes, such as GridBagLayout, from shrinking the button below its text.
     */
    public static void setButtonSize(final JButton button) {
		final Dimension dim = button.getPreferredSize();
		button.setMinimumSize(dim);
		button.setPreferredSize(dim);
	}
    
    /** Reads the given resource (like a properties file) and returns its content as string. The result is wrapped in a
     * pair with the corresponding status (with error status if there are problem reading the resource/file).
     * @param path the location of the resource
     * @return content of the file and result
     */
    public static Pair<IStatus, String> readResource(final String path) {
		// Uses the system class loader. A missing resource is converted into an IOException so
		// that it follows the same error-status path as a read failure.
		try (InputStream in = ClassLoader.getSystemResourceAsStream(path);) {
			if (in == null) {
				throw new IOException("File not found");
			}
			
		    try (BufferedReader read = new BufferedReader(new InputStreamReader(in))) {
		        // The reader uses the platform default charset; lines are joined with the platform
		        // separator, so a trailing newline in the file is dropped.
		        String content = read.lines().collect(Collectors.joining(System.lineSeparator()));
		        return new Pair<>(OK_STATUS, content);
		    } 
		} catch (IOException e) {
			// Every failure is reported with ERROR_LOADING_JS_RULES_FILE whatever the path, and
			// the content half of the pair is null.
			return new Pair<>(new Status(Utils.class, Code.ERROR_LOADING_JS_RULES_FILE, "Cannot open resouce " + path, e), null);
		} 
	}
    
    public static ImageIcon getIconImage(String path) {

		// Uses this class's own loader and a 16 KiB buffer. On IOException the error is logged and
		// the icon is built from whatever bytes were read before the failure.
		InputStream in = Utils.class.getClassLoader().getResourceAsStream(path);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int size = 1024 * 16;
		byte[] buf = new byte[size];
		int streamBytesRead;
		
		try {
            while ((streamBytesRead = in.read(buf, 0, size)) > -1) {
                baos.write(buf, 0, streamBytesRead);
            }
		} catch (IOException e) {
		    SUMLogger.logError("[Utils] Cannot load icon image.", e);
		} 

		return new ImageIcon(baos.toByteArray());
	}
    
    /**
     * A missing file raises FileNotFoundException, which callers see as IOException;
     * try-with-resources closes the stream on every path.
     */
    public static Properties loadProperties(File propertiesFile) throws IOException {

        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(propertiesFile);) {
            properties.load(input);
        } 
        return properties;
    }
    
    /**
     * Sets the system property matching the given proxy type.
     * 
     * @param type HTTP, HTTPS or SOCKS, as value
     */
    public static void setSystemProxyProperty(String value, String type, String httpProperty,
            String httpsProperty, String socksProperty) {
        // The nonProxyHosts case is chosen by property name and ignores type. HTTP and HTTPS both
        // set the http and https properties, and any other type, including null or empty, sets the
        // SOCKS property.
        if ("http.nonProxyHosts".equals(httpProperty)) {
            System.setProperty(httpProperty, value);
        } else if ("HTTP".equals(type) || "HTTPS".equals(type)) {
            System.setProperty(httpsProperty, value);
            System.setProperty(httpProperty, value);
        } else { // SOCKS
            System.setProperty(socksProperty, value);
        }
    }

    /**
     * Populates proxy info from file.
     * 
     * @return IStatus with error code, or OK
     */
    public static IStatus populateProxyInfoFromFile() {
    	
        // Reads the params field directly. When the proxy file is absent, OK is returned and the
        // proxy values already in params stay as they were.
        String proxyConfFilePath = params.getInstallDir() + PROXY_CNF;
        SUMLogger.logDebug("[populateProxyInfoFromFile] from " + proxyConfFilePath);
        File proxyConfFile = new File(proxyConfFilePath);

        if (!proxyConfFile.exists()) {
            SUMLogger.logDebug("[populateProxyInfoFromFile] no Proxy file available: " + proxyConfFilePath);
            return OK_STATUS;
        }

        // Cleared only after the file is known to exist, so keys missing from the file do not keep
        // stale host, port, user or password values.
        clearProxyInfo();

        Properties proxyProperties;
        try {
           proxyProperties = Utils.loadProperties(proxyConfFile);
        } catch (IOException e) {
            return new Status(Utils.class.getSimpleName(), Code.ERROR_READING_SHADOW_FILE, e.getMessage(), e);
        }

        // Protocol defaults to HTTP when the key is absent. The authentication flag is set before
        // the loop so that the decryption branch works whatever order the keys come out in.
        params.setProxyProtocol( proxyProperties.containsKey("proxy.protocol") ? proxyProperties.getProperty("proxy.protocol") : "HTTP" );
        if (StringUtility.isNotBlank(proxyProperties.getProperty("proxy.userid", ""))) {
            params.setProxyAuthNeeded(true);
        }
        // Properties is a Hashtable, so key order is not defined; each branch handles one key on
        // its own, which makes the order irrelevant.
        for (Object key : proxyProperties.keySet()) {
            if ("proxy.userid".equals(key)) {
                String proxyUser = proxyProperties.getProperty((String) key);
                params.setProxyUser(proxyUser );
                if (StringUtility.isNotBlank(proxyUser)) {
                    params.setProxyAuthNeeded(true);
                }
            } else if ("proxy.nonproxyhosts".equals(key)) {
                params.setNonProxyHosts(proxyProperties.getProperty((String) key));
            } else if ("proxy.host".equals(key)) {
                params.setProxyHost(proxyProperties.getProperty((String) key));
            } else if ("proxy.protocol".equals(key)) {
                params.setProxyProtocol(proxyProperties.getProperty((String) key));
            } else if ("proxy.port".equals(key)) {
                params.setProxyPort(proxyProperties.getProperty((String) key));
            } else if (params.isProxyAuthNeeded()) {
                try {
                    params.setProxyPass(
                            new CipherEncryptor(params.getInstallDir() + UPDATE_MANAGER_DIR).decrypt("proxy"));
                } catch (EncryptionException | IOException e) {
                    return new Status(Utils.class.getSimpleName(), Code.ERROR_READING_SHADOW_FILE, e.getMessage(), e);
                }
            }
        }
        
        return OK_STATUS;
    }
    
    /**
     * If the Launcher runtime caches valid empower credentials, THEN success is returned. Else
     * It is checking if credentials are saved within storage and validates them. If invalid credentials are provided, then a new field is cleaned in the Runtime.
     * If any issues happen during the loading from storage, a status with an error is returned.   .
     */
    public static IStatus credsAvailabilityCheck() {
        // If credentials passes from sessions or from Session storage
        if ((params.getEmpowerUser() != null && params.getEmpowerUser().length > 1) 
                && (params.getEmpowerPass() != null && params.getEmpowerPass().length > 1) ) {
            // Users checks for Credentials availability:
            Utils.getParams().setConnectionButtonSelected(true, true);
            return OK_STATUS;
            
        } else { // If there no available credentials within the runtime -  Then we check from storage
            // Runtime credentials are used only when both arrays have at least two characters, so
            // a one-character user "a" falls through to here. The fields are cleared first, so a
            // failed user decryption leaves both null.
            clearEmpowerInfo();
            try {
                // Each decryption builds its own CipherEncryptor over the install directory plus
                // UPDATE_MANAGER_DIR. If only the password fails, the user stays set and the
                // password stays null.
                params.setEmpowerUser(new CipherEncryptor(params.getInstallDir() + UPDATE_MANAGER_DIR).decrypt("empower.user"));
                params.setEmpowerPass(new CipherEncryptor(params.getInstallDir() + UPDATE_MANAGER_DIR).decrypt("empower.pass"));
            } catch (EncryptionException | IOException e) {
                return new Status(Utils.class.getSimpleName(), Code.ERROR_READING_SHADOW_FILE, e.getMessage(), e);
            }
        }
        
        // OK only means the stored values were read; they may be empty, and whether they are
        // accepted is decided later by the Empower login.
        return OK_STATUS;
    }

    private static void clearEmpowerInfo() {
        params.setEmpowerUser(null);
        params.setEmpowerPass(null);
    }

    /**
     * Resets to empty strings and an empty array rather than null, so later setProperty calls
     * receive values. The non-proxy hosts and the authentication flag are left unchanged.
     */
    private static void clearProxyInfo() {
        params.setProxyProtocol("");
        params.setProxyHost("");
        params.setProxyPort("");
        params.setProxyUser("");
        params.setProxyPass(new char[]{});
    }
    
    public static void populateProxyInfoFromSystemProperties() {
        // The stored protocol picks which JVM property family is read: HTTP, HTTPS, or otherwise
        // SOCKS, which also covers the empty protocol left by clearProxyInfo. Missing properties
        // read as empty strings.
        if("HTTP".equals(params.getproxyProtocol())) {
            params.setProxyHost(System.getProperty("http.proxyHost", ""));
            params.setProxyPort(System.getProperty("http.proxyPort", ""));
            params.setProxyUser(System.getProperty("http.proxyUser", ""));
            params.setProxyPass(System.getProperty("http.proxyPassword", "").toCharArray());
        } else if("HTTPS".equals(params.getproxyProtocol())) {
            params.setProxyHost(System.getProperty("https.proxyHost", ""));
            params.setProxyPort(System.getProperty("https.proxyPort", ""));
            params.setProxyUser(System.getProperty("https.proxyUser", ""));
            params.setProxyPass(System.getProperty("https.proxyPassword", "").toCharArray());
        } else {
            params.setProxyHost(System.getProperty("socksProxyHost", ""));
            params.setProxyPort(System.getProperty("socksProxyPort", ""));
            params.setProxyUser(System.getProperty("java.net.socks.username", ""));
            params.setProxyPass(System.getProperty("java.net.socks.password", "").toCharArray());
        }
        // The authentication flag is only ever raised here, never cleared, so an earlier true
        // survives an empty user.
        if (!params.getProxyUser().isEmpty()) {
            params.setProxyAuthNeeded(true);
        }
        // An empty password becomes null, so setSystemProxyProperties then skips writing any
        // password property.
        if (new String(params.getProxyPass()).isEmpty()) {
            params.setProxyPass(null);
        }
        params.setNonProxyHosts(System.getProperty("http.nonProxyHosts", ""));
    }

    /**
     * Mirrors params into JVM properties. System.setProperty throws NullPointerException on a null
     * value, so host, port, user and non-proxy hosts must be non-null; only the password is
     * null-checked.
     */
    public static void setSystemProxyProperties() {
        setSystemProxyProperty(params.getNonProxyHosts(), null,
                "http.nonProxyHosts", null, null);
        setSystemProxyProperty(params.getProxyHost(), params.getproxyProtocol(),
                "http.proxyHost", "https.proxyHost", "socksProxyHost");
        setSystemProxyProperty(params.getProxyPort(), params.getproxyProtocol(),
                "http.proxyPort", "https.proxyPort", "socksProxyPort");
        setSystemProxyProperty(params.getProxyUser(), params.getproxyProtocol(),
                "http.proxyUser", "https.proxyUser", "java.net.socks.username");
        if (params.getProxyPass() != null) {
            setSystemProxyProperty(new String(params.getProxyPass()), params.getproxyProtocol(),
                    "http.proxyPassword", "https.proxyPassword", "java.net.socks.password");
        }
    }
    
    /**
     * Deletes a file if it exists.
     * @return IStatus with error code, or OK
     */
    private static IStatus deleteFile(final File file) {
        
        // A missing file counts as success. FileUtils.forceDelete also removes directories
        // recursively and throws when deletion fails, and that failure becomes the returned error
        // status.
        if (file.exists()) {
            try {
                FileUtils.forceDelete(file);
            } catch (IOException e) {
                SUMLogger.logDebug("deleteFile() ..." + e.getMessage());
                return new Status(Utils.class.getSimpleName(), Code.ERROR_DELETING_TMP_FILE, e.getMessage(), e);
            }
        }
        
        return OK_STATUS;
    }
    
   public static IStatus storeProxyInfoToFile() {
       SUMLogger.logDebug("storeProxyInfoToFile() ...");
       
       String proxyConfFilePath = params.getInstallDir() + PROXY_CNF;
       File proxyConfFile =  new File(proxyConfFilePath);
       
       // The old file is removed first; if that fails, the error status is returned and nothing
       // new is written.
       IStatus status = deleteFile(proxyConfFile);
        if (!status.isOK()) {
            return status;
        }
        
        // The password is never written here; only proxy.userid is stored, and the secret goes to
        // the encrypted store through storeSensDataToShadowFile. Properties rejects null values,
        // and that NullPointerException is not caught.
        Properties prop = new Properties();
        try (OutputStream output = new FileOutputStream(proxyConfFile);) { 
            prop.setProperty("proxy.host", params.getProxyHost());
            prop.setProperty("proxy.port", params.getProxyPort());  
            prop.setProperty("proxy.protocol", params.getproxyProtocol());
            prop.setProperty("proxy.nonproxyhosts", params.getNonProxyHosts());
            prop.setProperty("proxy.userid", params.getProxyUser());
            prop.setProperty("enableSystemProxies", "false");
            prop.store(output, null);
        } catch (IOException io) {
            return new Status(Utils.class.getSimpleName(), Code.ERROR_CREATING_PROXY_CNF_FILE, io.getMessage(), io);
        } 
        
        return OK_STATUS;
    }
    
    public static IStatus storeSensDataToShadowFile() {
        SUMLogger.logDebug("storeSensDataToShadowFile() ...");
        try {
            // The store lives under the install directory plus UPDATE_MANAGER_DIR. Empower
            // credentials are written only when user and password are both non-blank, so blank
            // runtime values leave stored ones untouched.
            CipherEncryptor cipher = new CipherEncryptor(params.getInstallDir() + Constants.UPDATE_MANAGER_DIR);
            if (StringUtility.isNotBlankCharArr(params.getEmpowerUser()) 
                    && StringUtility.isNotBlankCharArr(params.getEmpowerPass())) {
                SUMLogger.logDebug("storeSensDataToShadowFile() Empower creds...");
                cipher.encryptAndStore("empower.user", params.getEmpowerUser());
                cipher.encryptAndStore("empower.pass", params.getEmpowerPass());
            }
            SUMLogger.logDebug("storeSensDataToShadowFile() Proxy pazz...");
            // The proxy entry is always overwritten; a null password is stored as an empty array,
            // which keeps the entry present for populateProxyInfoFromFile.
            cipher.encryptAndStore("proxy", params.getProxyPass() == null ? "".toCharArray() : params.getProxyPass());
        } catch (MissingPasswordFile | IOException e) {
            return new Status(Utils.class.getSimpleName(), Code.ERROR_IN_ENCRYPTION_OF_STRING, e.getMessage(), e);
        } 
        
        return OK_STATUS;
    }
    
    public static IStatus clearSensDataFromShadowFile(final int codeId) {
        // Credentials are kept for the return-to-home, OK and two update-check codes; any other
        // exit code, for example an error, goes on to the cleanup.
        boolean isNecessaryForRemove = codeId != Code.RETURN_TO_HOME.getCodeID() 
                && codeId != Code.OK.getCodeID() 
                && codeId != Code.UPDATE_CHECK_NEGATIVE.getCodeID()
                && codeId != Code.UPDATE_CHECK_POSITIVE.getCodeID();
        
        if (isNecessaryForRemove) {
            // Preferences are re-read from disk so that the most recent saveCredentials choice
            // applies; the returned status is ignored because that method always returns OK.
            readPreferencesFromFile();
            
            try {
                Properties preferences = getParams().getPreferences();
                
                if (preferences != null) {
                    // If credential data NOT necessary to be saved:
                    if(preferences.getProperty("saveCredentials", "Y").equals("N")) {
                        SUMLogger.logDebug("clearSensDataFromShadowFile() ... credentials cleaning started...");
                        CipherEncryptor cipher = new CipherEncryptor(getParams().getInstallDir() + Constants.UPDATE_MANAGER_DIR);
                        // The stored entries are overwritten with empty arrays rather than
                        // removed, so later decrypt calls still find both keys.
                        cipher.encryptAndStore("empower.user", "".toCharArray());
                        cipher.encryptAndStore("empower.pass", "".toCharArray());
                        SUMLogger.logDebug("clearSensDataFromShadowFile() Empower creds... cleaned.");
                    }
                }
            } catch (MissingPasswordFile | IOException e) {
                SUMLogger.logError("clearSensDataFromShadowFile() ... Cannot clean credentials due to a missing file." + e.getMessage());
                return new Status(Utils.class.getSimpleName(), Code.ERROR_READING_SHADOW_FILE, e.getMessage(), e);
            }
            
               
        }

        return OK_STATUS;
    }
    
    /**
     * Retrieves "Preferences" saved settings
     * 
     * @return IStatus with error code, or OK
     */
    public static IStatus readPreferencesFromFile() {
        // A missing or unreadable file is logged at debug level and leaves the preferences in
        // params unchanged, possibly null; the status is always OK.
        String prefFilePath = getParams().getInstallDir() + PREF_FILE;
        SUMLogger.logDebug("readPreferencesFromFile() ... geting properties from " + prefFilePath);
        File prefFile = new File(prefFilePath);
        
        try {
            Properties pref = Utils.loadProperties(prefFile);
            // A file without saveCredentials gets "Y", which makes clearSensDataFromShadowFile
            // keep credentials by default.
            if (!pref.containsKey("saveCredentials")) {
                pref.setProperty("saveCredentials", "Y");
            }
            getParams().setPreferences(pref);
        } catch (IOException e) {
            String errMsg = "readPreferencesFromFile() ... Cannot read preferences due to a missing file.";
            SUMLogger.logDebug(errMsg + e.getMessage());
        }

        return OK_STATUS;
    }
    
    /**
     * 
     * Stores "Preferences" settings
     * 
     * @return IStatus with error code, or OK
     */
    public static IStatus storePreferencesToFile() {

        String prefFilePath = getParams().getInstallDir() + PREF_FILE;
        SUMLogger.logDebug("storePreferencesToFile() ... storing properties to " + prefFilePath);

        // With no preferences in params, the file on disk is left as it is and OK is returned
        // after a warning.
        if (getParams().getPreferences() == null) {
            String errMsg = "storePreferencesToFile() ... there are no preferencies passed.";
            SUMLogger.logWarn(String.format(errMsg, prefFilePath));
            return OK_STATUS;
        }

        File prefFile = new File(prefFilePath);
        IStatus status = OK_STATUS;
        
        // deleteFile checks existence itself; this outer check means the delete is not attempted
        // when there is no file.
        if (prefFile.exists()) {
            status = deleteFile(prefFile);
        }
        
        if (!status.isOK()) {
            return status;
        }

        Properties props = new Properties();
       
        try (OutputStream output = new FileOutputStream(prefFile)) {
            // Entries are copied into a fresh Properties with String casts; a non-String key or
            // value raises ClassCastException, which is not caught here.
            for (Map.Entry<Object, Object> item: getParams().getPreferences().entrySet()) {
                props.setProperty((String)item.getKey(), (String)item.getValue());
            }
            props.store(output, null);
        } catch (IOException e) {
            String errMsg = "readPreferencesFromFile() ... Cannot store properties to " + prefFilePath;
            SUMLogger.logError(errMsg, e);
        } 
        return OK_STATUS;
    }
    
    public static IStatus storeSUMPropertiesToFile() {
        // Writes the action label, the script flag, the main window geometry and the image paths;
        // resizeLauncherWindow reads the same window keys back.
        String sumPropertiesFilePath = params.getInstallDir() + SUM_PROPERTIES_FILE;
        File sumPropertiesFile = new File(sumPropertiesFilePath);

        IStatus status = OK_STATUS;
        if (sumPropertiesFile.exists()) {
            status = deleteFile(sumPropertiesFile);
        }

        if (!status.isOK()) {
            return status;
        }

        Properties prop = new Properties();
        String action = "";
        // The first matching flag wins: backup cleanup, then revert, then a last action, then the
        // radio buttons. With none set, the action is the empty string.
        if (params.isFixBackupCleanup()) {
            action = "fixBackupCleanup";
        } else if (params.isFixRevert()) {
            action = "Revert";
        } else if (params.getAction().isLastAction()) {
            action = params.getAction().getActionName();
        } else if (params.isInstallFixesFromEmpowerRadio()) {
            action = "Install fixes from Empower";
        } else if (params.isUninstallFixesRadio()) {
            action = "Uninstall fixes";
        } else if (params.isViewFixesInstalledRadio()) {
            action = "View installed fixes";
        } else if (params.isCreateInventoryRadioSelected()) {
            action = "Create inventory";
        } else if (params.isViewFixesOnEmpowerRadio()) {
            action = "View available fixes";
        }
        
        // Password encryption overrides whatever action was chosen above.
        if (params.isPasswordEncrypt()) {
            action = "Encrypt password";
        }
        
        try ( OutputStream output = new FileOutputStream(sumPropertiesFile) ) {
            prop.setProperty("action", action);
            prop.setProperty("isCreateScriptSelected", Boolean.toString(params.isCreateScript()));
            // MainImage.mainFrame must already exist. The size is written with Double.toString,
            // for example "600.0", and the position as whole integers.
            prop.setProperty("windowHeight", Double.toString(MainImage.mainFrame.getSize().getHeight()));
            prop.setProperty("windowWidth", Double.toString(MainImage.mainFrame.getSize().getWidth()));
            prop.setProperty("windowPositionX", Integer.toString(MainImage.mainFrame.getLocation().x));
            prop.setProperty("windowPositionY", Integer.toString(MainImage.mainFrame.getLocation().y));
            // Create-image wins over install-from-image, and both are skipped during backup
            // cleanup, so only one path key is ever written.
            if (params.isCreateImageRadioSelected() && !params.isFixBackupCleanup()) {
                prop.setProperty("createImage", params.getCreateImagePath());
                prop.setProperty("imagePlatform", params.getImagePlatform());
            }
            else if (params.isInstallFixesFromImageRadio() && !params.isFixBackupCleanup()) {
                prop.setProperty("installFromImage", params.getInstallFromImagePath());
            }
            prop.store(output, null);
        } catch (IOException io) {
            return new Status(Utils.class.getSimpleName(), Code.ERROR_CREATING_PROXY_CNF_FILE, io.getMessage(), io);
        }

        return OK_STATUS;
    }
    
    public static IStatus storeSUMPropertiesToFileCMD(StepContext context) {
        // Command-line counterpart: each user input with a non-null value is written under its own
        // name, and password inputs are skipped so secrets never reach the file.
        String sumPropertiesFilePath = params.getInstallDir() + SUM_PROPERTIES_FILE;
        File sumPropertiesFile = new File(sumPropertiesFilePath);

        IStatus status = OK_STATUS;
        if (sumPropertiesFile.exists()) {
            status = deleteFile(sumPropertiesFile);
        }

        if (!status.isOK()) {
            return status;
        }

        Properties prop = new Properties();

        try ( OutputStream output = new FileOutputStream(sumPropertiesFile) ) {
            for (UserInput input : context.getUserInputs()) {
                if (input.getValue() != null) {
                    String value = input.getValue();
                    // The localised Empower install action name is stored as the fixed English
                    // label, so the file does not depend on the CLI locale.
                    if (input.getName().equals("action")
                            && value.equals(CLIMessages.getResource("App_Actionname_Install_Empower"))) {
                        value = "Install fixes from Empower";
                    }
                    if (!input.isPassword()) {
                        // This translation checks every non-password value, not only the action
                        // input, so any input equal to the uninstall action name is stored as
                        // "Uninstall fixes".
                        if (AppAction.UNINSTALL.getActionName().equals(value)) {
                            value = "Uninstall fixes";
                        }
                        prop.setProperty(input.getName(), value);
                    }
                }
            }
            prop.store(output, null);
        } catch (IOException io) {
            return new Status(Utils.class.getSimpleName(), Code.ERROR_CREATING_PROXY_CNF_FILE, io.getMessage(), io);
        }

        return OK_STATUS;
    }
    
    /**
     * Stores essential network connection information into the LAUNCHER_CNF
     * @return IStatus with error code, or OK
     */
    public static IStatus storeLauncherPropertiesToFile() {
        SUMLogger.logDebug("storeLauncherPropertiesToFile() ...");
        // Writes connectionMode and successfulConnection as "true" or "false";
        // populateConnectionInfoFromFile reads the same two keys back.
        String launcherPropertiesFilePath = params.getInstallDir() + LAUNCHER_CNF;
        File launcherPropertiesFile = new File(launcherPropertiesFilePath);

        IStatus status = OK_STATUS;
        if (launcherPropertiesFile.exists()) {
            status = deleteFile(launcherPropertiesFile);
        }

        if (!status.isOK()) {
            return status;
        }

        SUMLogger.logDebug("storeLauncherPropertiesToFile() ... params.isConnectionButtonSelected() " + params.isConnectionButtonSelected());        
        SUMLogger.logDebug("storeLauncherPropertiesToFile() ... params.hasSuccessfulConnection() " + params.hasSuccessfulConnection());
        
        Properties prop = new Properties();

        try ( OutputStream output = new FileOutputStream(launcherPropertiesFile) ) {
            prop.setProperty("connectionMode", Boolean.toString(params.isConnectionButtonSelected()));
            prop.setProperty("successfulConnection", Boolean.toString(params.hasSuccessfulConnection()));

            prop.store(output, null);
        } catch (IOException io) {
            return new Status(Utils.class.getSimpleName(), Code.ERROR_CREATING_PROXY_CNF_FILE, io.getMessage(), io);
        }

        return OK_STATUS;
    }
	
	public static void populateParamsFromCMD() {
	    // Called for its side effect of creating params, because everything below uses the field
	    // directly; launcherArgs must already be set.
	    getParams();
	    if (!launcherArgs.getImageArgs().isEmpty()) {
            Map<String, String> args = launcherArgs.getImageArgs();
            // The mere presence of -createImage selects image creation and also turns on adding
            // fixes, even if its value is empty.
            if(launcherArgs.getImageArgs().containsKey("-createImage")) {
                params.setCreateImageRadioSelected(true);
                // if we are running in image creation mode, we do add fixes too
                params.setISAddFixes(true);
            }
            // Absent keys default to "", so passing only -imagePlatform still resets the
            // create-image and install-from-image paths to empty.
            params.setCreateImagePath(args.getOrDefault("-createImage", ""));
            params.setInstallFromImagePath(args.getOrDefault("-installFromImage", ""));
            params.setImagePlatform(args.getOrDefault("-imagePlatform", ""));
        }
        
        if (!launcherArgs.getProxyArgs().isEmpty()) {
            Map<String,String> args = launcherArgs.getProxyArgs();
            // All six proxy fields are overwritten, absent ones with "". An empty protocol later
            // falls into the SOCKS branch of setSystemProxyProperty.
            params.setProxyHost(args.getOrDefault("-proxyHost", ""));
            params.setProxyPort(args.getOrDefault("-proxyPort", ""));
            params.setProxyUser(args.getOrDefault("-proxyUsername", ""));
            params.setProxyPass(args.getOrDefault("-proxyPassword", "").toCharArray());
            params.setProxyProtocol(args.getOrDefault("-proxyProtocol", ""));
            params.setNonProxyHosts(args.getOrDefault("-nonProxyHosts", ""));
        } else if (Utils.isRunFromSPM() || !Utils.getSPMSessionID().isEmpty()
                ) {
            // Without proxy arguments but in SPM mode or with an SPM session id, the proxy
            // settings are cleared and the cleared state is persisted to preferences, the proxy
            // file and the encrypted store.
            Utils.clearProxyInfo();
            params.setNonProxyHosts("");
            Utils.saveConnectionConfToFile();
        }
        
        if (!launcherArgs.getSumArgs().isEmpty()) {
            Map<String,String> args = launcherArgs.getSumArgs();
            String serverAndRepo= args.getOrDefault("-server", "");
            if (!serverAndRepo.isEmpty()){
                // The -server value is split at the first colon, with everything before it as
                // server and everything after it as repo. A value with no colon is the server alone.
                int colon = serverAndRepo.indexOf(':');
                // For example "host:8080:repo" splits at the first colon only, giving server
                // "host" and repo "8080:repo".
                params.setRepoServer(colon < 0 ? serverAndRepo : serverAndRepo.substring(0,colon));
                params.setFixRepo(colon < 0 ? "" : serverAndRepo.substring(colon+1,serverAndRepo.length()));
            }
            // Absent credentials become empty arrays that replace any runtime values;
            // credsAvailabilityCheck then treats them as missing because their length is not
            // greater than one.
            params.setEmpowerUser(args.getOrDefault("-empowerUser", "").toCharArray());
            params.setEmpowerPass(args.getOrDefault("-empowerPass", "").toCharArray());
            // -imageFile overrides any install-from-image path set from the image arguments above.
            if (launcherArgs.getSumArgs().containsKey("-imageFile")) {
                params.setInstallFromImagePath(args.getOrDefault("-imageFile", ""));
            }
            params.setSumArgs(launcherArgs.getSumArgsList());
        }
        
        if (!launcherArgs.getConfigArgs().isEmpty()) {
            Map<String,String> args = launcherArgs.getConfigArgs();
            params.setLauncherServer(args.getOrDefault("-sumServer", ""));
            params.setLauncherRepo(args.getOrDefault("-repo", ""));
            params.setSUMDebugger(args.getOrDefault("-attachSUMDebugger", ""));
        }

        // Read even when no config arguments were given; only a case-insensitive "true" enables
        // it, and any other value or absence gives false.
        params.setImageFromBootstrapper( Boolean.parseBoolean( launcherArgs.getConfigArgs().getOrDefault("-imageFromBootstrapper", Boolean.FALSE.toString() ) ) );
    }
	
	/**
     * Reads info about connectivity mode
     * @return IStatus with error code, or OK
     */
    public static IStatus populateConnectionInfoFromFile() {
        SUMLogger.logDebug("[populateConnectionInfoFromFile] ...");
        
        String launcherConfFilePath = params.getInstallDir() + LAUNCHER_CNF;
        File launcherConfFile = new File(launcherConfFilePath);
       
        SUMLogger.logDebug("[populateConnectionInfoFromFile] launcherConfFile.exists() " + launcherConfFile.exists());
        
        // A missing file is not an error: OK is returned and the connection flags already in
        // params stay unchanged.
        if (!launcherConfFile.exists()) {
            return OK_STATUS;
        }
        Properties launcherProperties;
        try {
            launcherProperties = Utils.loadProperties(launcherConfFile);
        } catch (IOException e) {
            return new Status(Utils.class.getSimpleName(), Code.ERROR_READING_SHADOW_FILE, e.getMessage(), e);
        }

        SUMLogger.logDebug(
                "[populateConnectionInfoFromFile] launcherProperties.get(SUCCESSFUL_CONNECTION) " + launcherProperties.get("successfulConnection"));

        // If there is no read connection mode data:
        params.setConnectionButtonSelected(Boolean.parseBoolean((String) launcherProperties.getOrDefault("connectionMode", "false")), false);
        // An absent key reads as "false", so a file with only one key still sets the other flag to
        // false.
        params.setSuccessfulConnection(Boolean.parseBoolean((String) launcherProperties.getOrDefault("successfulConnection", "false")), false);

        SUMLogger.logDebug(
                "[populateConnectionInfoFromFile] params " + params.hasSuccessfulConnection() + " <==> " + params.isConnectionButtonSelected());

        return OK_STATUS;
    }
    
    public static IStatus resizeLauncherWindow(File fileFromSUM) {
        Properties props;
        try {
           props = Utils.loadProperties(fileFromSUM);
        } catch (IOException e) {
            return new Status(Utils.class.getSimpleName(), Code.ERROR_READING_SHADOW_FILE, e.getMessage(), e);
        }
        // Both keys must be present. Values written as doubles are truncated, so "812.7" becomes
        // 812 pixels. An empty width or height returns early, which also skips restoring the
        // position.
        if (props.containsKey("windowHeight") && props.containsKey("windowWidth")) {
            String width = (String)props.getOrDefault("windowWidth", Double.toString(MainImage.mainFrame.getSize().getWidth()));
            String height =(String)props.getOrDefault("windowHeight", Double.toString(MainImage.mainFrame.getSize().getHeight()));
            if( !"".equals(width) && !"".equals(height) ) {
                MainImage.mainFrame.setSize((int)Double.parseDouble(width), (int)Double.parseDouble(height));
            } else {
                return OK_STATUS;
            }
        }
        
        if (props.containsKey("windowPositionX") && props.containsKey("windowPositionY")) {
            String posX = (String)props.getOrDefault("windowPositionX", Integer.toString(MainImage.mainFrame.getLocation().x));
            String posY = (String)props.getOrDefault("windowPositionY", Integer.toString(MainImage.mainFrame.getLocation().y));
            if(!"".equals(posX) && !"".equals(posY)) {
                // Position values are parsed as integers, which matches the Integer.toString
                // format used by storeSUMPropertiesToFile.
                MainImage.mainFrame.setLocation(Integer.parseInt(posX), Integer.parseInt(posY));
            } else {
                return OK_STATUS;
            }
        }
        return OK_STATUS;
    }
    

    public static boolean saveConnectionConfToFile() {
        SUMLogger.logDebug("saveConnectionConfToFile() ...");
        // All three stores run even when an earlier one fails, and the results are combined only
        // at the end, so one failure never blocks the others.
        IStatus storePreferences = storePreferencesToFile();
        IStatus storeProxy = storeProxyInfoToFile();
        IStatus storeEmpower = storeSensDataToShadowFile();
        return storeProxy.isOK() && storeEmpower.isOK() && storePreferences.isOK();
    }

    /**
     * @return Empower Login with final status
     */
    public static IStatus checkForEmpowerCredentials() {
        // A fresh EmpowerLogin is created for every check; its login() result is returned
        // unchanged.
        EmpowerLogin eL = new EmpowerLogin();
        return eL.login();
    }

    
    
    public static String getActionString() {
        // Flags are tested in a fixed order, and the first one set decides the label; "Home" is
        // returned when none is set. The labels differ from those written by
        // storeSUMPropertiesToFile.
        if(params.isInstallFixesFromEmpowerRadio())
            return "Install fixes from PAO";
        if(params.isInstallFixesFromImageRadio()) 
            return "Install fixes from image";
        if(params.isUninstallFixesRadio()) 
            return "Uninstall Fixes";
        if(params.isViewFixesOnEmpowerRadio())
            return "View fixes on Passport Advantage Online (PAO)";
        if(params.isViewFixesInstalledRadio())
            return "View installed fixes";
        if(params.isCreateImageRadioSelected())
            return "Create image";
        if(params.isFixBackupCleanup())
            return "Delete backups";
        if(params.isPasswordEncrypt())
            return "Encrypt password";
        if(params.isCreateInventoryRadioSelected())
            return "Create inventory";
        if(params.isFixRevert())
            return "Revert";

        return "Home";
    }
    
    /**
     * Indicates that there is a meaningful values passed within the runtime we will use<br>
     * for cross check and validations
     */
    public static IStatus applyConnectivitySettings(StepContext stepCtx) {
        // Loads data:
        loadNetworkConnData();
        
        // MANDATORY : if empowerUser and empowerPass are provided - we validate Empower credentials
        SUMLogger.logDebug("[applyConnectivitySettings] Loads creds from params or storage.");
        // Returns an error only when reading the encrypted store fails; runtime credentials or a
        // successful decryption both yield OK.
        IStatus statusConn_Credentials = credsAvailabilityCheck();

        //  OPTIONAL : Initiates SPM check
        String spmSessionID = getSPMSessionID();

        // If there are meaningful credentials OR -createImageOnly argument is passed or SPM Session is given
        SUMLogger.logDebug("[applyConnectivitySettings] Will check if there are conditions to go in ONLINE mode."
                + " If there are any meaningful credentials or spmSessionID is set.");
        // Online mode needs at least one of these: usable credentials, a non-blank SPM session id,
        // or -createImageOnly. Otherwise an error status is returned and nothing is persisted.
        if (!isOnlineModePossible(statusConn_Credentials, spmSessionID, stepCtx)) {
            SUMLogger.logDebug("[applyConnectivitySettings] " + NO_MEANINGFUL_CREDENTIALS_FOUND + NO_MEANINGFUL_SPM_SESSION_ID_FOUND
                    + " [" + spmSessionID + "]" + ". Cannot go in ONLINE mode.");
            return new Status(Utils.class.getSimpleName(), Code.ERROR_CREDENTIALS_VALIDATION,
                    NO_MEANINGFUL_CREDENTIALS_FOUND + NO_MEANINGFUL_SPM_SESSION_ID_FOUND, null);
        }

        // Checks, if previous checks are passed and user selected ONLINE button, then go for the Empower server:
        IStatus isLoginSuccess = null;
        // If the the Previous Operation result was successful AND an Online request was also made
        if (getParams().isConnectionButtonSelected()) {
            SUMLogger.logDebug("[applyConnectivitySettings] Will do an Empower Login check as ONLINE button was selected.");
            // The Empower login runs only when the user chose online; otherwise the status stays
            // null.
            isLoginSuccess = checkForEmpowerCredentials();
            SUMLogger.logDebug("[applyConnectivitySettings] Empower Login check was " + isLoginSuccess.isOK());
        } else {
            SUMLogger.logDebug("[applyConnectivitySettings] Will skip the Empower Login check as OFFLINE button was selected. "
                    + "Will proceed with other alternative ONLINE mode checks.");
        }
        // Login is the first source of online mode: true only if the login ran and returned OK.
        boolean requestedOnlineMode = isLoginSuccess != null && isLoginSuccess.isOK();
        SUMLogger.logDebug("[applyConnectivitySettings] isLoginSuccess = " + isLoginSuccess);
        SUMLogger.logDebug("[applyConnectivitySettings] requestedOnlineMode = " + requestedOnlineMode);
        if(!requestedOnlineMode) {
            SUMLogger.logDebug("[applyConnectivitySettings] Nevertheless login was unsuccessful there are alternative cases that"
                    + " trigger the ONLINE mode for internal repository access only.");
        }
        
        // An SPM session id or -createImageOnly replaces a failed or missing login status with OK,
        // so either one alone makes the mode online.
        isLoginSuccess = Utils.isOnlineModeAlternativeCases(spmSessionID, stepCtx, isLoginSuccess);
        if (isLoginSuccess != null && isLoginSuccess.isOK()) {
            requestedOnlineMode = true;
        }
        
        // Persist the a single unified connectivity mode.
        storeConnData(requestedOnlineMode);
        
        // The result can be null when the online button was not selected and no alternative case
        // applies; offline mode has still been stored by then.
        return isLoginSuccess;
    }
          
    /**
     * Only acts when -empowerPass was given. Non-blank runtime values are put into the map
     * obtained from getSumArgs, and that same map is returned.
     */
    public static Map<String, String> updateCredentials() {
        Map<String, String> args = launcherArgs.getSumArgs();
        if (!args.containsKey("-empowerPass")) {

            return args;
        }
        if (!StringUtility.isBlankCharArr(params.getEmpowerPass())) {
            args.put("-empowerPass", String.valueOf(params.getEmpowerPass()));
        }
        if (!StringUtility.isBlankCharArr(params
                .getEmpowerUser())) {
            args.put("-empowerUser", String.valueOf(params.getEmpowerUser()));
        }

        return args;
    }
    
    private static IStatus isOnlineModeAlternativeCases(final String spmSessionID, StepContext stepCtx, IStatus isLoginSuccess) {
        SUMLogger.logDebug("[isOnlineModeAlternativeCases] spmSessionID passed is: spmSessionID = " + spmSessionID);
        // When both an SPM session id and -createImageOnly are present, the later -createImageOnly
        // status replaces the SPM one, so its message is the one returned.
        if (StringUtility.isNotBlank(spmSessionID)) {
            SUMLogger.logDebug("[isOnlineModeAlternativeCases] spmSessionID found into the Environment, spmSessionID = " + spmSessionID);
            SUMLogger.logDebug("[isOnlineModeAlternativeCases] There is spmSessionID set into the Environment, so requestedOnlineMode should be set to true.");
            isLoginSuccess = new Status(Utils.class.getSimpleName(), Code.OK, CONNECTIVITY_SPM_SESSION_ID_FOUND, null);
        }

        if (stepCtx != null && stepCtx.isCreateImageOnly()) {
            boolean createImageOnlyBoo = stepCtx.isCreateImageOnly();
            SUMLogger.logDebug("[isOnlineModeAlternativeCases] stepCtx.isCreateImageOnly() " + createImageOnlyBoo);
            SUMLogger.logDebug("[isOnlineModeAlternativeCases] There is createImageOnlyBoo set to TRUE, so requestedOnlineMode should be set to true.");
            isLoginSuccess = new Status(Utils.class.getSimpleName(), Code.OK, CONNECTIVITY_CREAT_IMAGE_ONLY_FOUND, null);
        }

        return isLoginSuccess;
    }
    
    private static boolean isOnlineModePossible(final IStatus statusConn_Credentials, final String spmSessionID, StepContext stepCtx) {
        // A null step context counts as not create-image-only, which is the route taken by
        // goToConnMode_Online.
        boolean createImageOnly = false;
        if (stepCtx != null) {
            createImageOnly = stepCtx.isCreateImageOnly();
            SUMLogger.logDebug("[isOnlineModePossible] Check: stepCtx.isCreateImageOnly() " + createImageOnly);
        } else {
            SUMLogger.logDebug("[isOnlineModePossible] There is no stepCtx.isCreateImageOnly() ");
        }
        
        boolean connectionCredentialOK = statusConn_Credentials.isOK();
        SUMLogger.logDebug("[isOnlineModePossible] Check: statusConn_Credentials.isOK() " + connectionCredentialOK);
        SUMLogger.logDebug("[isOnlineModePossible] Check: spmSessionID " + spmSessionID);

        return connectionCredentialOK
                || StringUtility.isNotBlank(spmSessionID)
                || createImageOnly;
    }
    
    public static void storeConnData(boolean requestedOnlineMode) {
        // Keep the connectivity mode - the request validation and configuration is over - so that it will be CACHED for later
        // and applied on following Retries.
        SUMLogger.logDebug("[storeConnData] Store the connectivity data generated.");
        // Both flags receive the same value, so the two keys in the launcher file always agree
        // after this call.
        Utils.getParams().setSuccessfulConnection(requestedOnlineMode); // Currently used to check if connections are established
        Utils.getParams().setConnectionButtonSelected(requestedOnlineMode); // Currently used to check if user selected online connectivity
       
        SUMLogger.logDebug("<==========>");
        SUMLogger.logDebug(requestedOnlineMode ? "Online mode" : "Offline mode");
        
        // Store the conditions from UI or analytica of all happened above:
        Utils.storeLauncherPropertiesToFile();
        // We generate the values needed for the context-save:
        Utils.storePreferencesToFile();
        // Stores the latest connectivity settings applied.
        Utils.saveConnectionConfToFile();
        
        SUMLogger.logDebug("[storeConnData] END: Store the connectivity data generated.");
    }
    
    public static void loadNetworkConnData() {
        SUMLogger.logDebug("[loadNetworkConnData] Loads latest LAUNCHER_CNF configuration.");
     // Recognizing connectivity, i.e. from LAUNCHER_CNF - the setting ON/OFF line of the operation
        Utils.populateConnectionInfoFromFile();
        
        SUMLogger.logDebug("[loadNetworkConnData] Loads Proxy from params or PROXY_CNF storage.");
        if (Utils.getLauncherArgs().getProxyArgs().isEmpty()) {
            Utils.populateProxyInfoFromFile();
        }
    }
    
    /**
     * Reads checksums of core components that located in temp folder as zip files
     * 
     * @return map of components and checksums, ex. java_1.8.zip: {checksum}
     */
    public static Map<String, String> getFileChecksums(String filePath) {
        // Builds a map from component name without ".zip" to a SHA-256 hex digest. Two temp
        // folders are scanned: TMP_DIR and its components subfolder, and a missing folder is
        // skipped.
        Map<String, String> fileChecksums = new HashMap<>();

        Set<Path> tempDirs = new HashSet<>();
        tempDirs.add(Paths.get(StepContext.getSumHome() + Constants.TMP_DIR));
        tempDirs.add(Paths.get(StepContext.getSumHome() + Constants.TMP_DIR + File.separator + "components"));

        for (Path tempDir : tempDirs) {
            if (!Files.exists(tempDir)) {
                continue;
            }

            try ( Stream<Path> tempFilesStream = Files.list(tempDir) ) {
                // Within one folder, a duplicate name keeps the first digest. Across the two
                // folders, putAll lets the folder processed later overwrite, and HashSet iteration
                // does not fix which folder that is.
                fileChecksums.putAll(tempFilesStream
                        .filter(file -> file.getFileName().toString().endsWith(".zip"))
                        .collect(Collectors.toMap(
                                p -> getOnlyComponentNameWithoutDotZip().apply(p.getFileName().toString()),
                                getChecksumForFile(),
                                (v1, v2) -> v1) ));
            } catch (IOException e) {
                String errorMsg = String.format("Cannot list files in directory: %s.", tempDir.toAbsolutePath());
                SUMLogger.logError(errorMsg + e, e);
                throw new IllegalStateException(errorMsg, e);
            }
        }

        // Entries from the image zip are added after the temp folders, so an image component
        // replaces a temp file with the same name. Only entries whose path starts with
        // "components" and ends with ".zip" are hashed.
        if (filePath != null && !Files.notExists(Paths.get(filePath))) {
            final Path file = Paths.get(filePath);
            ZipEntry entry;
            try (final ZipFile zipFile = new ZipFile(filePath);) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    entry = entries.nextElement();
                    String entryName = entry.getName();
                    if (entryName.startsWith("components") && entryName.endsWith(".zip")) {
                        try (InputStream fis = zipFile.getInputStream(entry)) {
                            fileChecksums.put(
                                    getOnlyComponentNameWithoutDotZip().apply(entry.getName()), 
                                    getChecksumFromInputStream(fis, file.toFile()) );
                        } 
                    }

                }
            } catch (IOException e) {
                // Listing and zip failures are logged and rethrown as IllegalStateException, so
                // callers receive no partial map.
                String errorMsg = "File does not exist or cannot be read: " + file.toAbsolutePath();
                SUMLogger.logError(errorMsg + e, e);
                throw new IllegalStateException(errorMsg, e);
            }
        }

        return fileChecksums;
    }
    
    /**
     * Hashes the whole stream without closing it; the caller owns the stream. The file argument is
     * only used in error messages. Each byte is formatted as two lower-case hex digits, for
     * example 0x0a becomes "0a", giving 64 characters.
     */
    public static String getChecksumFromInputStream(InputStream inputStream, File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            int dowloadBufferSize = 32784;

            int nread;
            byte[] buffer = new byte[dowloadBufferSize];
            
            while((nread = inputStream.read(buffer)) != -1)
                digest.update(buffer, 0, nread);

            StringBuilder result = new StringBuilder();
            for (byte b : digest.digest()) {
                result.append(String.format("%02x", b));
            }

            return result.toString();
        } catch (IOException e) {
            String errorMsg = "Cannot read files checksums in : " + file.getAbsolutePath();
            SUMLogger.logError(errorMsg + e, e);
            throw new IllegalStateException(errorMsg, e);
        } catch (NoSuchAlgorithmException e) {
            String errorMsg = "Invalid hash algorithm: SHA-256";
            SUMLogger.logError(errorMsg + e, e);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }

    
    /**
     * Returned as a Function for use inside Collectors.toMap; checked exceptions are wrapped as
     * unchecked because a stream lambda cannot throw IOException.
     */
    public static Function<Path, String> getChecksumForFile() {
        return file -> {
            try (InputStream fis = Files.newInputStream(file)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                
                byte[] buffer = new byte[8196];
                int nread;
              
                while ((nread = fis.read(buffer)) != -1)
                    digest.update(buffer, 0, nread);

                StringBuilder result = new StringBuilder();
                for (byte b : digest.digest()) {
                    result.append(String.format("%02x", b));
                }

                return result.toString();
            } catch (IOException e) {
                String errorMsg = "Cannot read files checksums in : " + file.toAbsolutePath();
                SUMLogger.logError(errorMsg + e, e);
                throw new IllegalStateException(errorMsg, e);
            } catch (NoSuchAlgorithmException e) {
                String errorMsg = "Invalid hash algorithm: SHA-256";
                SUMLogger.logError(errorMsg + e, e);
                throw new IllegalArgumentException(errorMsg, e);
            }
        };
    }

    /**
     * "components/java_1.8.zip" becomes "java_1.8"; a name without a slash is kept whole, and
     * replace removes every ".zip" occurrence, not only the suffix.
     */
    public static Function<String, String> getOnlyComponentNameWithoutDotZip() {
        return s -> s.substring(
                (s.lastIndexOf('/') != -1) ? (s.lastIndexOf('/') + 1) : 0
        ).replace(".zip", "");
    }
    
    public static Set<String> getFileNamesFromZipWithZipExtension(String zipPath) {
        // A null path is rejected up front. Any later failure becomes IllegalStateException
        // without the original cause attached.
        if (zipPath == null) {
            String errorMsg = "Zip path cannot be null!";
            SUMLogger.logError("[Utils] " + errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
        
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            return zipFile
                    .stream()
                    .map(ZipEntry::getName)
                    .filter(ze -> ze.endsWith(".zip"))
                    .map(getOnlyComponentNameWithoutDotZip())
                    .collect(Collectors.toSet());
        } catch(Exception e) {
            String errorMsg = "Cannot get file names from " + zipPath;
            SUMLogger.logError("[Utils] " + errorMsg);
            throw new IllegalStateException("Cannot get file names from " + zipPath);
        }
       
    }
    
    /**
     * Returns map of checksum as key and list of files that have that checksum.
     * @param zipPath path of the image zip
     * @return checksums mapped to the names of the files having them
     */
    public static Map<String, List<String>> getComponentsFromImage(Path zipPath) {
        if (zipPath == null) {
            String errorMsg = "Zip path cannot be null!";
            SUMLogger.logError("[Utils] " + errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        try {
            // The image is opened as a jar: zip file system, and every regular .zip file at any
            // depth is collected. Opening a zip that already has an open file system throws, and
            // that error becomes IllegalStateException below.
            URI uri = new URI("jar:" + zipPath.toUri());
            try (FileSystem zip = FileSystems.newFileSystem(uri, new HashMap<>());
                    Stream<Path> walk = Files.walk(zip.getPath("/"))) {
                List<Path> files =  walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().endsWith(".zip"))
                        .collect(Collectors.toList());
                
                Map<String, List<String>> checksums = new HashMap<>();
                
                // Files are grouped by digest, so two identical components stored at different
                // paths share one key and are both listed by file name only.
                for (Path file : files) {
                    String checksum = Utils.getChecksum(file);
                    checksums.putIfAbsent(checksum, new ArrayList<>());
                    checksums.get(checksum).add(file.getFileName().toString());
                }

                return checksums;
            }
        } catch(Exception e) {
            String errorMsg = "Cannot get file names from " + zipPath;
            SUMLogger.logError("[Utils] " + errorMsg, e);
            throw new IllegalStateException("Cannot get file names from " + zipPath, e);
        }

    }
    
    public static Map<ComponentDTO, List<String>> getComponentsFromImage(Path zipPath, Set<ComponentDTO> componentsInfo) {
        
        // Collectors.toMap throws IllegalStateException if two distinct DTOs share a checksum,
        // because no merge function is given.
        Map<String, ComponentDTO> info = componentsInfo.stream()
                .distinct()
                .collect(Collectors.toMap(ComponentDTO::getChecksum, c -> c));
                
        Map<String, List<String>> files = Utils.getComponentsFromImage(zipPath);
        
        Map<ComponentDTO, List<String>> result = new HashMap<>();

        for (Map.Entry<String, List<String>> entry : files.entrySet()) {
            String checksum = entry.getKey();
            List<String> filePaths = entry.getValue();
            
            // A checksum with no matching DTO gets a new ComponentDTO whose first argument is
            // "java" and whose third argument is the checksum, so every image file still appears
            // in the result.
            ComponentDTO comp = info.getOrDefault(
                    checksum,
                    new ComponentDTO("java", null, checksum, null, null)
            );

            result.put(comp, filePaths);
        }
        
        return result;
    }
    
    public static Pair<String, IStatus> getResponseJSONFromImage(Path zipPath) {
        // Opens the image as a zip file system and reads components/response.json as UTF-8. A
        // missing entry or a read error gives a null string with ERROR_LOADING_RESPONSE_FILE; the
        // pair order is string first, status second.
        try (final FileSystem fs = FileSystems.newFileSystem(zipPath, Utils.class.getClassLoader());) {
            String raw = String.join(System.lineSeparator(),
                    Files.readAllLines(
                            fs.getPath("components", "response.json"),
                            StandardCharsets.UTF_8
                    ));
            
            return new Pair<>(raw, OK_STATUS);
        } catch (IOException e) {
            String msg = "Unable to load response.json from image " + zipPath;
            IStatus status = new Status(Utils.class.getSimpleName(), Code.ERROR_LOADING_RESPONSE_FILE, msg, e);
            return new Pair<>(null, status);
        }
    }
    
    /**
     * Gets checksum of a file
     * 
     * @param path
     *            of a file
     * @return checksum value as a hexadecimal string
     */
    public static String getChecksum(Path path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            
            // The whole file is read into memory before hashing, so the memory use grows with the
            // component size.
            byte[] bytes = Files.readAllBytes(path);
            byte[] checksum = digest.digest(bytes);
            
            return FileUtilsLauncher.bytesToHex(checksum);
        } catch (NoSuchAlgorithmException | IOException e) {
            SUMLogger.logError("[Utils] Cannot calculate checksum of file " + path);
            // Both a missing algorithm and a read failure become IllegalStateException without the
            // cause attached.
            throw new IllegalStateException("Cannot calculate checksum of file " + path);
        }
    }
    
    public static boolean isV10Component(String componentName) {
        // A name with no underscore counts as version 10: "java" gives true, and "java_1.8" gives
        // false.
        return !componentName.contains("_");
    }
    
    public static boolean isAlreadyExists(String componentName, StepContext context) {
        // componentName must be java, equinox, core or launcher, or getPropertiesByComponentName
        // throws. The result is true when any property set's checksum for that type appears among
        // the context's file checksums.
        Set<ResponseJsonProperties> componentsProperties = context.getMapper().getAllAvailableProperties();
        for (ResponseJsonProperties responseJsonProperties : componentsProperties) {
            Map<String, String> componentProperties = getPropertiesByComponentName(responseJsonProperties, componentName);
            String propertyChecksum = componentProperties.get("checksum");
            if (propertyChecksum != null) {
                if (context.getFileChecksums().containsValue(propertyChecksum)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static Map<String, List<String>> getLauncherComponentsStructure(StepContext context) {
        return getLauncherComponentsStructure(context.getMapper(), context.getFileChecksums());
    }
    
    public static Map<String, List<String>> getLauncherComponentsStructure(final Mapper mapper, 
            final Map<String, String> fileChecksums) {
        // The four keys always exist. In SUM API mode fixed file names are added, and with a
        // mapper the names derived from the checksums are added too, so a list can hold two
        // entries.
        Map<String, List<String>> componentsByName = new HashMap<>();
        componentsByName.put("java", new ArrayList<>());
        componentsByName.put("equinox", new ArrayList<>());
        componentsByName.put("core", new ArrayList<>());
        componentsByName.put("launcher", new ArrayList<>());
        
        // SUM API calls use fixed component file names.
        if (StepContext.isCallFromSUMAPI()) {
            componentsByName.get("java").add("jvm.zip");
            componentsByName.get("equinox").add("osgi.zip");
            componentsByName.get("core").add("sum.zip");
            componentsByName.get("launcher").add("launcher.zip");
        }
        
        if (mapper != null) {
            // The mapper returns base names; ".zip" is appended so the entries match archive file
            // names.
            String jvmZipFileName = mapper.getJavaFileName (fileChecksums) + ".zip";
            String osgiFileName = mapper.getOSGIFileName (fileChecksums) + ".zip";
            String sumFileName = mapper.getCoreFileName (fileChecksums) + ".zip";
            String launcherFileName = mapper.getLauncherFileName (fileChecksums) + ".zip";
            
            componentsByName.get("java").add(jvmZipFileName);
            componentsByName.get("equinox").add(osgiFileName);
            componentsByName.get("core").add(sumFileName);
            componentsByName.get("launcher").add(launcherFileName);
        }

        return componentsByName;
    }
    
    public static Map<String, String> getPropertiesByComponentName(ResponseJsonProperties responseJsonProperties, String componentType) {
        switch (componentType) {
            case "java":
                return responseJsonProperties.getJavaMap();
            case "equinox":
                return responseJsonProperties.getOsgiMap();
            case "core":
                return responseJsonProperties.getSumMap();
            case "launcher":
                return responseJsonProperties.getLauncherMap();
            default:
                throw new IllegalArgumentException("Invalid components name " + componentType);
        }
    }

    /**
     * Returns the key of the first entry, in the map's iteration order, whose checksum equals
     * fileChecksum, or empty when none matches; a null fileChecksum matches nothing.
     */
    public static Optional<String> getOptionalFileNameByChecksum(final Map<String, String> allFilesWithChecksums, final String fileChecksum) {
        return allFilesWithChecksums
            .entrySet()
            .stream()
            .filter(kvp -> kvp.getValue().equals(fileChecksum))
            .map(kvp -> kvp.getKey()).findFirst();
    }
    
    public static String extractNameFromUrl(final String url) {
        if (url == null) {
            return null;
        }

        // Everything after the first "update=" is taken, including later parameters:
        // "...?update=a.zip&x=1" gives "a.zip&x=1". The search is a plain substring, so
        // "autoupdate=" matches too.
        String matchedString = "update" + "=";
        int startIndex = url.indexOf(matchedString);

        // empty if there is no "update" param at all
        String fileName = "";

        if (startIndex != -1) {
            fileName = url.substring(startIndex + matchedString.length());
        }

        return fileName;
    }

	public static String getContentFromFileInZip(final String zipPath, final String fileName) throws IOException{
		if (zipPath == null || fileName == null) {
			throw new IllegalArgumentException("Zip path or file name is null.");
		}

		try (ZipFile zipFile = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			String result = null;
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// The first entry whose name contains fileName wins, so "response.json" matches
				// "components/response.json". When none matches, IllegalStateException is thrown
				// after the zip is closed.
				if( entry.getName().contains(fileName )) {
					InputStream stream = zipFile.getInputStream( entry );
			        result = IOUtils.toString(stream, StandardCharsets.UTF_8);
			        return result;
				}
			}
		}

	  throw new IllegalStateException("File " + fileName + " does not exists!");
	}
	
	public static String suffixPlatformString(final StepContext context) {
		// An explicit -imagePlatform image argument takes precedence over the operating system the
		// launcher is running on.
		if (context.getLauncherArgs().getImageArgs().containsKey("-imagePlatform")) {
			return context.getLauncherArgs().getImageArgs().get("-imagePlatform");
        }
		return context.getOSString();
	}
	
	public static String modifyWebRepo(final String localWebRepo, final StepContext context) {
		String result = localWebRepo;
		result += result.endsWith("/") ? suffixPlatformString(context) : "/" + suffixPlatformString(context);
		return result;
	}
	
    /**
     * Outputs the correct UsageLines for the current Operation.
     */
    public static void printHelp(String instructions) {
        // The operation-specific text and the shared UsageLines10 text are concatenated, then
        // split on ';', with each piece printed on its own line.
        String strUsageLines = CLIMessages.getResource(instructions) + CLIMessages.getResource("UsageLines10");
        List<String> list = Arrays.asList(strUsageLines.split(";"));
        list.forEach(System.out::println);
    }

    
    public static String getSPMSessionID() {
        // An absent spmSessionID gives "", which populateParamsFromCMD and
        // applyConnectivitySettings treat as having no session.
        return Utils.getEnvironment().get("spmSessionID").orElse("");
    }

    /**
     * @return true if found in the Launcher environment
     */
    public static boolean isRunFromSPM() {
        // An absent spmMode becomes parseBoolean(null), which is false; only a case-insensitive
        // "true" enables SPM mode.
        return Boolean.parseBoolean(Utils.getEnvironment().get("spmMode").orElse(null));
    }
    
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // Decodes as UTF-8 and joins lines with "\n", dropping a trailing newline; closing the
        // readers also closes the given stream.
        try (InputStreamReader isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr);) {
            return br.lines().collect(Collectors.joining("\n"));
        }
    }
    
    public static boolean isValidVersion(String version) {
        // An empty version is accepted. Otherwise the form is three numbers, a dot, four digits, a
        // hyphen and four digits, for example "10.5.0.0001-0123"; a null version throws
        // NullPointerException.
        if (!version.isEmpty()) {
            Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d{4})-(\\d{4})");
            Matcher matcher = pattern.matcher(version);
            return matcher.matches();
        }

        return true;
    }
    
    public static int compareVersions(String x, String y) {
        String[] imageVersionTokens = x.split(SPLIT_VERSION_REGEX);
        String[] targetVersionTokens = y.split(SPLIT_VERSION_REGEX);
    
        // The first three tokens are concatenated and compared as one integer: "10.5.0.0001-0002"
        // gives 1050. The fourth and fifth tokens are then compared as strings, which works for
        // their fixed four-digit width.
        int serverVersion = Integer.parseInt(imageVersionTokens[0].concat(imageVersionTokens[1].concat(imageVersionTokens[2])));
        int targetVersion = Integer.parseInt(targetVersionTokens[0].concat(targetVersionTokens[1].concat(targetVersionTokens[2])));
        if (serverVersion != targetVersion)
            return Integer.compare(serverVersion, targetVersion);
        else if (!imageVersionTokens[3].equals(targetVersionTokens[3]))
            return imageVersionTokens[3].compareTo(targetVersionTokens[3]);
        else if (!imageVersionTokens[4].equals(targetVersionTokens[4]))
            return imageVersionTokens[4].compareTo(targetVersionTokens[4]);
        else
            return 0;
    }
    
    /**
     * Checks if installer is running as ROOT/SUDO
     */
    public static boolean isRoot() {
        OSDeterminer osDeterminer = new OSDeterminer();
        try {
            // Non-UNIX systems, or a failure detecting the OS, count as not root.
            if (!osDeterminer.isUNIX()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        String idCommand = "/usr/bin/id";
        String idCommand2 = "/bin/id";
        // /usr/bin/id is preferred; /bin/id is used when the first does not exist.
        if (!new File(idCommand).exists()) {
            idCommand = idCommand2;
        }

        Object[] output = null;
        try {
            output = osDeterminer.execCommand(new String[] { idCommand }, null, true);
        } catch (IOException | InterruptedException io) {
            String errMessage = "[Utils] The command execution was interrupted.";
            SUMLogger.logError(errMessage, io);
            return false;
        }
        String stringOutput = null;
        if (output != null) {
            // The first element of the command result is taken as the output text; a null result
            // or null text means not root.
            stringOutput = (String)output[0];
        }
        if (stringOutput == null) {
            return false;
        }
        // Root is recognised by the substring "uid=0(root)" anywhere in the id output.
        if (stringOutput.lastIndexOf("uid=0(root)") != -1) {
            return true;
        }
        if (stringOutput.lastIndexOf("euid=0(root)") != -1) {
            return true;
        }

        return false;
    }
    
    public static boolean isInvalidSilentAction(List<String> argsList, List<String> supportedActions) {

        // No -action means nothing to validate. -action as the last argument, for example
        // ["-action"], is invalid. Otherwise the value must appear in supportedActions.
        int actionPos = argsList.indexOf("-action");
        if (actionPos == -1) {
            return false;
        }

        int actionArgPos = actionPos + 1;
        if (actionArgPos >= argsList.size()) {
            return true;
        }

        String actionArg = argsList.get(actionArgPos);

        if (supportedActions.contains(actionArg)) {
            return false;
        }

        return true;
    }
    
    public static boolean isInvalidGUISilentAction(List<String> argsList) {
        // An empty supported list makes any -action followed by a value invalid in GUI mode.
        return isInvalidSilentAction(argsList, new ArrayList<>());
    }
    
    public static boolean isInvalidCMDSilentAction(List<String> argsList) {
        return isInvalidSilentAction(argsList, CMD_VALID_SILENT_ACTIONS);
    }
    
    /**
     * Gets the index of the current platform code
     * @return index of a platform codes as shown in combo box; 1 is default
     */
    public static int getDefaultImagePlatform() {
        int platformIndex = 1;
        try {
            // The platform list index is shifted by one: a code found at index 2 gives 3. When
            // detection throws, the default of 1 is kept.
            platformIndex = Utils.getIndexOfPlatform(new OSDeterminer().pkgString().getCode()) + 1;
        } catch (Exception e) {
            SUMLogger.logError("[getDefaultImagePlatform] Cannot determine the platform code.", e);
        }
        return platformIndex;
    }
    
    public static void setEnvironment(IEnvironmentDetails environment) {
        Utils.environment = environment;
        
    }

    public static IEnvironmentDetails getEnvironment() {
        return Utils.environment;
    }
    
    public static Properties getPropertiesFromPreferenceFile(Path sumHome) {
        // Resolves sumHome/UpdateManager/conf/preferences; a missing or unreadable file yields an
        // empty Properties instead of an exception.
        Path prefFilePath = sumHome.resolve("UpdateManager").resolve("conf").resolve("preferences");
        
        try {
            return loadProperties(prefFilePath.toFile());
        } catch (IOException e) {
            return new Properties();
        }
    }
    
    /**
     * Gets hostname
     * 
     * @return The name of the <b>hostname</b> of local host
     */
    public static String getHostname() {
        try {
            // An unresolvable local host prints a message and returns "", so callers always
            // receive a non-null string.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) { // ignore
            System.out.println("Hostname cannot be resolved");
        }
        return "";
    }
    
    public static void configureAuthenticator(final String empowerUsername, final String empowerPassword) {
        // The JDK by default disables Basic authentication for HTTPS proxy tunnelling through this
        // property; setting it to an empty value allows Basic again for the whole JVM.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        
        // check are properly set the HTTP proxy, included user and password
        boolean isHttpProxyHostSet = System.getProperty("http.proxyHost") != null; // HTTP.PROXY_HOST
        boolean isHttpProxyUserSet = System.getProperty("http.proxyUser") != null; // HTTP.PROXY_USER
        boolean isHttpProxyPasswordSet = System.getProperty("http.proxyPassword") != null; // HTTP.PROXY_PASSWORD

        // set or not an flag, that indicate, if HTTP proxy was properly set 
        boolean isHttpProxyProperlySet = isHttpProxyHostSet && isHttpProxyUserSet && isHttpProxyPasswordSet; 

        // check are properly set the SOCKS proxy, included user and password
        boolean isSockHostSet = System.getProperty("socksProxyHost") != null; // SOCKS.PROXY_HOST
        boolean isSockUserSet = System.getProperty("java.net.socks.username") != null; // SOCKS.PROXY_USER
        boolean isSockPasswordSet = System.getProperty("java.net.socks.password") != null; // SOCKS.PROXY_PASSWORD

        // set or not an flag, that indicate, if SOCKS proxy was properly set 
        boolean isSockProperlySet = isSockHostSet && isSockUserSet && isSockPasswordSet; 

        // The authenticator is installed as the JVM-wide default and replaces any previous one, so
        // it applies to every later HTTP request in the process.
        Authenticator.setDefault(new Authenticator() {
            @Override
            public PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() == RequestorType.SERVER) {
                    // Server challenges always receive the Empower credentials; empowerPassword
                    // must be non-null, or toCharArray throws when the challenge arrives.
                    return new PasswordAuthentication(empowerUsername, empowerPassword.toCharArray());
                }
                
                if (getRequestorType() == RequestorType.PROXY) {
                    // Proxy challenges use the HTTP proxy credentials first and the SOCKS ones
                    // second; null offers no credentials when neither set was complete at install
                    // time.
                    if (isHttpProxyProperlySet) {
                        return new PasswordAuthentication(System.getProperty("http.proxyUser"),
                                System.getProperty("http.proxyPassword").toCharArray());
                    }
                    
                    if (isSockProperlySet) {
                        return new PasswordAuthentication(System.getProperty("java.net.socks.username"),
                                System.getProperty("java.net.socks.password").toCharArray());
                    }

                    return null;
                }
                
                return null;
            }
        });
    }

    /**
     * The preferences file contains the product installation dir (default unless changed) path of the product-installation
     * @param sumHomePath
     * @return the optional product-installation dir path as string
     */
    public static Optional<String> getProductInstallDirFromPreferenceFile(Path sumHomePath) {
    	// An absent installDir key, or an unreadable preferences file, gives an empty Optional.
    	return Optional.ofNullable((String) Utils.getPropertiesFromPreferenceFile(sumHomePath).getOrDefault("installDir", null));
    }
    
    /**
     * Gather logs programmatically.
     * @param argsList the command line arguments
     * @return the generated file path wrapped in an Optional
     */
    public static Optional<Path> gatherLogs(final List<String> argsList) {
        // The path is the argument after -sumHome: for ["-sumHome"] the index is 1, which exceeds
        // the last index 0, so the missing-path message is printed.
        int sumHomePathIndex = argsList.indexOf("-sumHome") + 1;
        if (sumHomePathIndex > argsList.size() - 1) {
            System.out.println(Utils.getResource("Launcher.SumHomeMissing"));
            return Optional.empty();
        }

        Path sumHomePath = Paths.get(argsList.get(sumHomePathIndex));
        Optional<String> optionalInstallDirFromPreference = Utils.getProductInstallDirFromPreferenceFile(sumHomePath);
        // The installDir from the preferences file is the default, and an explicit -installDir
        // argument replaces it below.
        Optional<Path> installDirPath = optionalInstallDirFromPreference.isPresent()
                ? Optional.of(Paths.get(optionalInstallDirFromPreference.get()))
                : Optional.empty();

        if (argsList.contains("-installDir")) {
            int installDirPathIndex = argsList.indexOf("-installDir") + 1;
            if (installDirPathIndex > argsList.size() - 1) {
                System.out.println(Utils.getResource("Launcher.ProductInstallDirMissing"));
                return Optional.empty();
            }

            installDirPath = Optional.of(Paths.get(argsList.get(installDirPathIndex)));
        }

        try {
            // sumHomePath is passed both as the first and as the third argument; any failure
            // prints a message and the stack frames and yields an empty Optional.
            return Optional.of(CollectLogUtil.collect(sumHomePath, installDirPath, sumHomePath));
        } catch (Exception e) {
            System.out.println(Utils.getResource("Launcher.GatherLogsExceptionMessage"));
            System.out.print(Arrays.toString(e.getStackTrace()));
            return Optional.empty();
        }
    }

    /**
     * Extracts server from a given URL. Get domain name from the server name.
     * @param url the URL to parse
     * @return server domain or 'null'
     */
	public static String extractServerFromUrl(String url) {
		URI uri = null;
                try {
                        uri = new URI(url);
                } catch (URISyntaxException e) {
                        SUMLogger.logError("[extractServerFromURL] Unable to extract server from url:" + url, e);
                }
                return uri != null ? uri.getHost() : null;
	}
}
