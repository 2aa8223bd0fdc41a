/*
 * Collects static helpers for the repository client. They classify and normalize repository URIs,
 * read jar manifests and properties files, walk IStatus trees, log through the class logger or
 * standard output, and query OSGi and system properties for platform data. The log helpers send
 * output to the Logger when the osgi.ws property is non-empty and to System.out otherwise, so
 * where a message lands depends on how the process was started. Remote login runs in two steps:
 * downloadRemoteInstallerProp does a GET for a temporary user and number, then calls
 * downloadRemoteProps for a POST whose zipped reply holds the properties. The only state filled
 * lazily is the cached set of supported platforms.
 */
package com.zallador.plm.sd.common;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.status.LoginStatus;
import com.zallador.plm.status.impl.LoginStatusImpl;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.RepositoryType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.SAXException;

public class Utils {
	private static Logger m_logger = LoggerFactory.getLogger(Utils.class);

	// To check if server is production this list should be used
	private static HashSet<String> m_hsProductionServers = new HashSet<>(
			Arrays.asList("prod-a.example", "prod-b.example",
					"prod-c.example"));

	/**
	 * Host names that isInternalServer checks by exact, case-sensitive HashSet lookup, so a name
	 * differing only in case, or carrying a port, does not match.
	 */
	private static HashSet<String> internalServers = new HashSet<>(
			Arrays.asList("repo-01.example", "repo-02.example", "repo-03.example",
					"repo-04.example", "repo-05.example", "repo-06.example",
					"repo-07.example","repo-08.example","repo-09.example",
					"repo-10.example","repo-11.example","repo-12.example"));

	/**
	 * All members are static, so no instance is ever created.
	 */
	private Utils() {
	}

	public static RepositoryType detectRepositoryType(URI uri) {
		
		if (uri == null) {
			throw new IllegalArgumentException("location cannot be null");
		}

		String strScheme = uri.getScheme();
		// file:/
		if ("file".equalsIgnoreCase(strScheme)) {
			return RepositoryType.Local;
		}
		// http:/
		if ("http".equalsIgnoreCase(strScheme)) {
			String strPath = uri.getPath();
			// cgi-bin/dataserve<repo_name>.cgi
			if (strPath.endsWith(".cgi")) {
				return RepositoryType.Sandbox;
			}
			return RepositoryType.CommandCentral;
		}
		return RepositoryType.Unknown;
	}

	/**
	 * True only when both URIs yield the same server name and the same sandbox name from
	 * StringUtils, compared ignoring case. A null res gives false; a null base throws
	 * IllegalArgumentException.
	 */
	public static boolean appliesTo(final URI base, final URI res) {

		Utils.notNull(base, "base");

		if (res != null) {
			String strBaseUrl = base.toString();
			Utils.logDebug("Utils.appliesTo() baseUrl = " + strBaseUrl);
			String strBaseServer = StringUtils.extractServerName(strBaseUrl);
			Utils.logDebug("Utils.appliesTo() baseServer = " + strBaseServer);
			String strBaseRepo = StringUtils.extractSandboxName(strBaseUrl);
			Utils.logDebug("Utils.appliesTo() baseRepo = " + strBaseRepo);

			String resUrl = res.toString();
			String resServer = StringUtils.extractServerName(resUrl);
			String resRepo = StringUtils.extractSandboxName(resUrl);

			return strBaseServer.equalsIgnoreCase(resServer)
					&& strBaseRepo.equalsIgnoreCase(resRepo);
		}

		return false;
	}

	/**
	 * For a path ending in .jar, the JarFile is opened only to count entries for the progress
	 * monitor and is closed at once. The real scan reads the in stream as a jar up to the entry
	 * named strFileName, so the returned stream yields only that entry's bytes. For any other
	 * path, in is returned unchanged. The caller closes the returned stream.
	 */
	public static InputStream findXmlFile(File file, String strFileName,
			InputStream in, URI uri, SubMonitor sub) throws IOException {
		String strPath = file.getAbsolutePath();

		JarInputStream jis = null;
		JarFile jarFile = null;
		int iEntriesSize = 0;
		// Searching the requested file in jar
		if (strPath.endsWith(".jar")) {
			try {
				jarFile = new JarFile(file);
				iEntriesSize = jarFile.size();
			} finally {
				if (jarFile != null) {
					jarFile.close();
				}
			}
			// Cycle with jar entries
			sub.setWorkRemaining(iEntriesSize);
			jis = new JarInputStream(in);
			JarEntry je = jis.getNextJarEntry();
			// The first entry is tested before the loop. Each later miss lowers the remaining work
			// by one, so the SubMonitor tracks progress through the jar.
			while (je != null && !strFileName.equals(je.getName())) {
				je = jis.getNextJarEntry();
				if (je == null) {
					break;
				}
				iEntriesSize--;
				sub.setWorkRemaining(iEntriesSize);
			}

			// No entry matched. Closing the jar stream also closes in before the exception is
			// thrown.
			if (je == null) {
				jis.close();
				throw new IOException("Cannot find " + strFileName + " in Jar: " + uri);
			}
		}

		// jis is non-null only on the jar path; sub.done() marks the monitor finished on both
		// paths.
		InputStream descriptorStream = (jis != null) ? jis : in;
		sub.done();
		return descriptorStream;

	}

	/**
	 * Deletes any existing file, then opens a new jar with one entry named strJarEntryName already
	 * started, so every byte written goes into that entry. Closing the returned stream finishes
	 * the jar. Returns null when file is null or the jar cannot be created; the error is logged.
	 */
	public static OutputStream createCompressedOutput(File file, String strJarEntryName) {

		if (file == null) {
			m_logger.debug("WARNING: Why The file parameter IS NULL to: com.zallador.plm.sd.repository.internal.Utils.createCompressedOutput(File, String) !?");
			return null;
		}

		FileUtils.deleteFile(file);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				JarOutputStream jas = new JarOutputStream(fos);
				jas.putNextEntry(new JarEntry(strJarEntryName));
				// The caller writes the entry and closes the stream
				return jas;
			} catch (IOException e) {
				// If the entry cannot be started, the file stream is closed here so its handle is
				// released before the outer catch logs the error.
				fos.close();
				throw e;
			}
		} catch (IOException e) {
			logFileException("Cannot create jar file", file, e);
		}
		return null;
	}

	public static URI concatUri(URI base, String strFileName) {
		StringBuilder strUrlBuilder = new StringBuilder(base.toString());
		URI uri = null;
		try {
			if ((strUrlBuilder.charAt(strUrlBuilder.length() - 1) == '/')) {
				uri = new URI(base + strFileName);
			} else {
				uri = new URI(base + "/" + strFileName);
			}
		} catch (URISyntaxException e) {
			logException("Cannot concat URI '" + base + "' and '" + strFileName
					+ "'", e);
		}
		return uri;
	}


	/**
	 * Logs at debug level with the message, the file's absolute path and the throwable. A null
	 * file is reported in the text rather than dereferenced.
	 */
	public static void logFileException(String strMessage, File file, Throwable e) {
		if (file == null) {
			m_logger.debug("WISException",strMessage + " that is null object", e);
		}
		else {
			m_logger.debug("WISException", strMessage + ": " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Under OSGi this goes to the class logger at warn level, cause chain included; otherwise the
	 * message is printed and the stack trace is written to standard error.
	 */
	public static void logException(String strMessage, Throwable e) {
		if (isExecutedInOsgi()) {
			logException(strMessage, e, m_logger);
		}
		else {
			System.out.println(strMessage);
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the message, then the whole printed stack trace as one warn entry, then recurses on
	 * the cause with "Cause " prefixed. A chain of three exceptions therefore gives three
	 * message-and-trace pairs, the last headed "Cause Cause ".
	 */
	public static void logException(String strMessage, Throwable e, Logger objLogger) {
		objLogger.warn("Exception: " + strMessage);
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			e.printStackTrace(pw);
			objLogger.warn(sw.toString());
			//If exception have cause, lets log it
			Throwable cause = e.getCause();
			if(cause != null ) {
				logException("Cause " + strMessage, cause, objLogger);
			}
		}
		
	}

	/**
	 * Walks a status tree depth first and logs only leaves; a multi-status's own message is never
	 * logged. A leaf with an exception goes through logException at warn level; any other leaf
	 * goes to debug with its severity text.
	 */
	public static void logStatus(IStatus stat, Logger logger) {
		if (stat == null) {
			logger.warn("Status is null");
			return;
		}

		if (stat.isMultiStatus()) {
			IStatus[] arrChildren = stat.getChildren();
			for (IStatus statusChild : arrChildren) {
				logStatus(statusChild, logger);
			}
			return;
		}

		String strMessage = stat.getMessage() + " ; " + stat.getPlugin();
		
		Throwable exc = stat.getException();
		if (exc != null) {
			logException(strMessage, exc, logger);
		}
		else {
			logger.debug("Severity: " + StringUtils.getSeverityText(stat) + "," + strMessage);
		}
	}

	public static void logStatus(IStatus stat) {
		logStatus(stat, m_logger);
	}

	/**
	 * Reads the whole stream as UTF-8, line by line, tracing each line. The returned text ends
	 * every line, including an unterminated last one, with the platform separator. A null stream
	 * returns null, and a read error returns the text read so far. The finally block closes the
	 * reader and, through it, the stream.
	 */
	public static StringBuilder logStream(InputStream stream) {
		if (stream == null) {
			return null;
		}
		m_logger.trace("Utils.logStream()");
		final String strLineSep = getLineSeparator();
		StringBuilder sb = new StringBuilder();
		BufferedReader in = null;
		try {
			in = new BufferedReader (new InputStreamReader(stream, "UTF-8"));
			for (String strLine = in.readLine(); strLine != null; strLine = in.readLine()) {
				m_logger.trace(strLine);
				sb.append(strLine);
				sb.append(strLineSep);
			}
		} 
		catch (IOException e) {
			Utils.logException(e.getMessage(), e);
			Utils.logException("Utils.logStream(InputStream) :", e);
		} 
		finally {
			if ( in != null ) {
				try{
					in.close();
				}
				catch (IOException e) {
					m_logger.debug("Utils.logStream() Exception: " + e.getMessage());
				}
			}
		}
		
		return sb;
	}
	
	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	/**
	 * Runs a two-step login. A GET to the repository's dataserve CGI for the build number returns
	 * a body holding a temporary user and number. The same DownloadTool, now using those as its
	 * own credentials, then posts the customer's user name, platform, build number and password
	 * masked by encodePassword. The tool goes into arrDownloadTool[0] before any network call, so
	 * the caller can reach it even if a later step throws. Returns null when the first reply lacks
	 * the user and number pair.
	 */
	public static Properties downloadRemoteInstallerProp(
			final String strBuildNo, final String strRepoHost,
			final String strRepoName, final String strUsername,
			final String strCustomerPassword, final String strPlatform,
			String strEncryption, DownloadTool[] arrDownloadTool) throws IOException {

        String strLocale = "en_US";        
        // Locale is fixed at en_US, and the URL is always plain http whatever isSSLEnabled
        // returns.
        String strTweekGspotUrl = "http://" + strRepoHost + "/cgi-bin/dataserve" + strRepoName + ".cgi?G&locale=" + strLocale + "&buildNo=" + strBuildNo;
        
		logDebug("Using strTweekGspotUrl::" + strTweekGspotUrl, m_logger);
		
        DownloadTool downloadTool = new DownloadTool(strTweekGspotUrl);
		arrDownloadTool[0] = downloadTool;
        downloadTool.setMethod("GET");
        						
		// The reply is written to a temporary file and read back as a string. The finally block
		// deletes the file, or schedules deletion at exit, even when the download throws.
		File file = File.createTempFile("tmpFile", ".dat");
		String strFilename = file.getAbsolutePath();

		logDebug("Outputting to " + strFilename, m_logger);
		String strRet;
		try {
			try (OutputStream out = new FileOutputStream(strFilename) ) {
			    downloadTool.download(out);
			}

			strRet = FileUtils.readFileAsString(strFilename);
		} finally {
			if (!file.delete()) {
				logWarn("Cannot delete temporary file: " + strFilename);
				file.deleteOnExit();
			}
		}
		// The response carries credentials, so only its size is logged
		logDebug("strRet length:" + strRet.length(), m_logger);
		        
        // Takes the first ",a=" followed by word characters, a colon and digits. In
        // "...,a=tmp_user:12345,..." group 1 is tmp_user and group 2 is 12345. Only digits are
        // accepted in the second part, which encodePassword parses as an int.
        String strRegExp   = ",a=([\\w_]+):([\\d]+)"; /*user:pass*/
        Pattern patt   = Pattern.compile(strRegExp);
        Matcher matcher = patt.matcher(strRet);            
        if(!matcher.find()) {
            logDebug("Utils.downloadRemoteInstallerProp()NOT FOUND USR/PASS", m_logger);
            return null;
        }
        
        String strTmpUser = matcher.group(1);
        String strTmpPass = matcher.group(2);
        
        downloadTool.setUserName(strTmpUser);
        downloadTool.setUserPass(strTmpPass);

		try {
			// A host or repository name that makes an invalid URI surfaces as an IOException
			// wrapping the URISyntaxException.
			DownloadToolRequestParams requestParams = new DownloadToolRequestParams(new URI("http://" + strRepoHost + "/dataserve" + strRepoName));
			requestParams.setBuildNumber(strBuildNo);
			requestParams.setPlatform(strPlatform);
			requestParams.setUserName(strUsername);
		    requestParams.setUserPassword(encodePassword(strCustomerPassword, strTmpPass));
		    
		    downloadTool.setRequestParams(requestParams);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		LoginStatus loginStatus = downloadRemoteProps(downloadTool);
		Properties properties = loginStatus.getProperties();
		//store session id
		properties.put("JSESSIONID", ((LoginStatusImpl)loginStatus).getSessionId().orElse("Does not exists"));
	
		return properties;
	}
	
	/**
	 * Posts the tool's request parameters and saves the reply to a temporary file, then reads it
	 * as a zip. The first non-directory entry is loaded as properties into an OK status. A reply
	 * with no zip entry is read as text and turned into an error status by
	 * getLoginErrorFromResponse. The tool's session id is attached in both cases.
	 */
	public static LoginStatus downloadRemoteProps(DownloadTool downloadTool) throws IOException {
		downloadTool.setMethod("POST");
		logDebug("Utils.downloadRemoteProps():" + downloadTool.getEncodedParams(), m_logger);
		File file = File.createTempFile("DOWNLOADED_install.prop",".zip");
        
        LoginStatusImpl loginStatus = new LoginStatusImpl(LoginStatus.Case.OK);

        try (FileOutputStream fout = new FileOutputStream(file)) {
            downloadTool.download(fout);
        }
        
        try (FileInputStream fis = new FileInputStream(file);
             ZipInputStream zis = new ZipInputStream(fis)) {
			// getNextEntry returns null both for an empty archive and for bytes that are not a zip
			// at all, so a plain-text error reply reaches the else branch.
			ZipEntry ze = zis.getNextEntry();
			if (ze != null) {
				while (ze != null) {
					if (!ze.isDirectory()) {
						Properties prop = new Properties();
						// ZipInputStream reports end of stream at the end of the current entry, so
						// load parses only this entry; on a byte stream, load decodes as ISO
						// 8859-1.
						prop.load(zis);
						String serverProducts = prop.getProperty("products");
						m_logger.trace("Server returned products: " + serverProducts);
						loginStatus.setProperties(prop);
						break;
					}
					ze = zis.getNextEntry();
				}
			} else {
				loginStatus = getLoginErrorFromResponse(file);
			}
			loginStatus.setSessionId(downloadTool.getSessionId());
        } finally {
        	// The temporary file is kept rather than deleted when the status is UNKNOWN_ERROR,
        	// which getLoginErrorFromResponse returns when it could not read the reply.
        	if (loginStatus.getStatus() != LoginStatus.Case.UNKNOWN_ERROR &&  ! file.delete()) {
        		logWarn("Cannot delete temporary file: " + file.getAbsolutePath());
        		file.deleteOnExit();
        	}
        }
		return loginStatus;
	}

	/**
	 * Logs each reply line at error level, up to and including the first line starting with
	 * "ERROR: ", because peek runs only for lines that findFirst pulls. That line, or "Unknown
	 * error" when none matches, becomes the status. A failure while streaming arrives as
	 * UncheckedIOException and becomes an UNKNOWN_ERROR status; a failure to open the file
	 * propagates as IOException.
	 */
	static LoginStatusImpl getLoginErrorFromResponse(File file) throws IOException {
		try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
			String err = reader.lines()
					.peek(Utils::logError)
					.filter(line -> line.startsWith("ERROR: "))
					.findFirst()
					.orElse("Unknown error");
			return LoginStatusImpl.getLoginStatusFromServerError(err);
		} catch (UncheckedIOException e) {
			LoginStatusImpl loginStatus = new LoginStatusImpl(LoginStatus.Case.UNKNOWN_ERROR, e.getMessage(), e);
			logException("Couldn't read file " + file.getAbsolutePath(), e);
			return loginStatus;
		}
	}
	
	/**
	 * XORs each UTF-8 byte of password with a one-byte mask and writes it as two upper-case hex
	 * digits. The mask is the int value of authPass's last nine characters, kept to its low eight
	 * bits; nine digits always fit in an int. Example: authPass 12345 gives 12345 & 0xFF = 57
	 * (0x39), and password "A" (0x41) gives 0x41 ^ 0x39 = 0x78, so the result is "78". A null or
	 * empty password gives null; a non-numeric authPass throws NumberFormatException.
	 */
	public static String encodePassword(String password, String authPass) {
		StringBuilder retVal = new StringBuilder();
		if (password == null) {
			return null;
		}

		int sessionMask = 0;
		String subStr = authPass;
		if (subStr.length() > 9) {
			subStr = subStr.substring(subStr.length() - 9);
		}
		sessionMask = Integer.parseInt(subStr);
		sessionMask = sessionMask & 0xFF;

		// Xoring is working with bytes
		byte[] bytes;
		try {
			bytes = password.getBytes("UTF-8");
		} catch (UnsupportedEncodingException uee) {
			m_logger.debug("Utils.encodePassword()"
					+ "DSC> UTF-8 encoding is not supported on this platform?"
					+ uee.getMessage());
			return null;
		}
		if (bytes.length == 0) {
			return null;
		}

		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF undoes sign extension, so the byte -61 becomes 195 before the XOR.
			int intValue = bytes[i]; // byte will be xored as integer
			intValue &= 0xFF; // we won't work with bytes here, all operation
								// should be done only by integer
			String encodedString = Integer.toHexString(intValue ^ sessionMask)
					.toUpperCase(Locale.ENGLISH);

			// Pads single-digit results, so each input byte yields exactly two characters: 0x07
			// becomes "07".
			if (encodedString.length() == 1) {
				StringBuilder sb = new StringBuilder("0");
				encodedString = sb.append(encodedString).toString();
			}
			retVal = retVal.append(encodedString);
		}

		m_logger.trace("PW> password encoded");
		return retVal.toString();
	}
	
	//Helper to retrieve current bundleContext
	public static BundleContext getBundleContext(Class<?> clsBundleActivator) { 
	    // Uses the bundle that loaded the given class. FrameworkUtil.getBundle returns null for a
	    // class not loaded by a bundle, and this line then throws NullPointerException.
	    return FrameworkUtil.getBundle(clsBundleActivator).getBundleContext();

	}
	
	/**
	 * Asks the installer service for the distman/install/buildNo variable, raising any numeric
	 * value below 33 to 33, so 20 gives 33 and 40 stays 40. When the service has no value, the
	 * distmanlocal resource bundle supplies it. Returns null when the service throws
	 * IllegalAccessException or when neither source has a value. A non-numeric service value
	 * throws NumberFormatException, which is not caught here.
	 */
	public static String getBuildNumber(BundleContext bundleContext) {
		String strBuildNo = null;		
		InstallerService service = getInstallerService(bundleContext);
		String strBuildNoKey = "distman/install/buildNo";
		try {
			strBuildNo = service.getInstallVar(strBuildNoKey);

			if (strBuildNo != null && Integer.parseInt(strBuildNo) < 33) {
				strBuildNo = Integer.toString(33);
			}

			try{
				if(strBuildNo == null) {
					ResourceBundle res = ResourceBundle.getBundle("com.wm.distman.install.distmanlocal");
					strBuildNo = res.getString("distman/install/buildNo");
				}
			} catch (MissingResourceException mre) {
				Utils.logException("Cannot get resource bundle for installer build number", mre);
			}

		} catch (IllegalAccessException e) {
			Utils.logException(e.getMessage(), e);
			return null;
		}
		
		return strBuildNo;
	}

	/**
	 * Gathers all ius generated feature 
	 * 
	 * @param strPropIuId
	 * @param strVersion
	 * @param objInputStream
	 * @return
	 */
	public static Set<String> getFeatureIusForPropIu(String strPropIuId, String strVersion, InputStream objInputStream) {
			
		// Scans the jar stream for the first entry named exactly feature.xml and passes the
		// stream, positioned on that entry, to XMLUtils. A missing entry, or any read or XML
		// error, gives an empty set, and the error is logged. The stream is closed on return.
		Set<String> collectedIus = new HashSet<String>();

	
		try (JarInputStream jis = new JarInputStream(objInputStream)) {
			while (true) {
				ZipEntry je = jis.getNextEntry();
				if( je == null ){
					break;
				}
				if( "feature.xml".equals(je.getName()) ) {
					collectedIus.addAll(XMLUtils.collectIusFromFeatureXml(jis, strPropIuId, strVersion));
					break;
				}
			}
		} catch (IOException | ParserConfigurationException | SAXException | XPathExpressionException e) {
				Utils.logException(e.getMessage(), e);
		}

		return collectedIus;
	}
	
	//Retrieval of build number in standalone mode
	public static String getBuildNoStandalone() {
		// Reads the same buildNo key from the distmanlocal.properties classpath resource without
		// using OSGi. Returns null when the resource or the key is absent. A load error is
		// printed, and the lookup then runs on whatever was loaded.
		System.out.println("Utils.getBuildNoStandalone()");
		InputStream in = null;
		try {
			// check if the resource exists, if not return null
			in = Utils.class.getResourceAsStream("/com/wm/distman/install/distmanlocal.properties");
			if (in == null) {
				return null;
			}
			Properties prop = new Properties();
			try {
				prop.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}

            String strBuildNo = prop.getProperty("distman/install/buildNo"); 
			System.out.println("Utils.getBuildNoStandalone()strBuildNo = " + strBuildNo);
			return strBuildNo;
		} finally {
			if ( in != null) {
				try {
					in.close();
				} catch (IOException e) {
					m_logger.debug("Utils.getBuildNoStandalone() IOException: " + e.getMessage());
				}
			}
		}
	} 
	
	public static boolean isExecutedInOsgi() {
		// OSGi is detected only through a non-empty osgi.ws system property, read on every call.
		// Every level-routing log helper here depends on this check.
		String prop = System.getProperty("osgi.ws", "");
		return !prop.isEmpty();
	}
	
	public static void logStackTrace() {
		StackTraceElement[] arrStackTrace = java.lang.Thread.currentThread().getStackTrace();
		logObjectArray(arrStackTrace);
	}
	

	/**
	 * Logs each element's toString at debug level, then a separator line; a null element in the
	 * array throws NullPointerException.
	 */
	public static void logObjectArray(Object[] arrObjects) {
		if ( arrObjects == null ) {
			m_logger.debug("NULL array");
			return;
		}
		
		for (Object obj : arrObjects) {
			m_logger.debug(obj.toString());
		}
		
		m_logger.debug(getLineSeparator());
	}
	
	/**
	 * Decodes the file as UTF-8, whereas Properties.load on a raw byte stream assumes ISO 8859-1.
	 * A missing file propagates FileNotFoundException.
	 */
	public static Properties loadProperties(String strProductPropertiesFilename) throws IOException {
		Properties prop = new Properties();
		try (FileInputStream fis = new FileInputStream(strProductPropertiesFilename);
			 InputStreamReader reader = new InputStreamReader(fis, "UTF-8")) {
			prop.load(reader);
		}
		return prop;
	}
	
	/*
	 * Properties.load rejects content with malformed backslash escapes.
	 * In that case every backslash is escaped and the content is loaded again.
	 */

	public static Properties loadPropertiesAndEscapeBackslash(File f) throws IOException {
		Properties ps = new Properties();
		try (InputStream is = new FileInputStream(f)) {
			ps.load(is);
		} catch (IllegalArgumentException e) {
			try (InputStream is = new FileInputStream(f);
				 InputStreamReader isr = new InputStreamReader(is, "UTF-8")) {
				StringBuilder sb = new StringBuilder();
				while (true) {
					int temp = isr.read();
					if (temp < 0) {
						break;
					}
					char c = (char) temp;
					sb.append(c);
				}
				String inputString = sb.toString().replace("\\", "\\\\");
				byte[] bs = inputString.getBytes("UTF-8");
				ByteArrayInputStream bais = new ByteArrayInputStream(bs);
				ps.load(bais);
			}
		}
		return ps;
	}
	
	public static boolean isVersionRange(String version) {
		notNull(version, "version");
		// Accepts text that opens with [ or (, closes with ] or ), and contains a comma, such as
		// [1.0,2.0). A null version throws IllegalArgumentException.
		return Pattern.matches("([\\[|\\(]).*,.*[\\]|\\)]", version);
	}
	
	/**
	 * Returns 0 for any unparsable input, null included, so a failed parse cannot be told apart
	 * from a real 0.
	 */
	public static int integerize(String str) {
		int result = 0;
		try{
			result = Integer.parseInt(str);
		}
		catch(NumberFormatException nfe) {
			m_logger.debug("Utils.integerize() NumberFormatException: " + nfe.getMessage());
		}
		return result;
	}
	
	//Reads the implementation version from the manifest of the given jar stream
	public static String getJarImplVer(InputStream is, String jarName) {
        // Returns the empty string when the stream has no manifest, no Implementation-Version, or
        // cannot be read. The caller keeps ownership of is and closes it.
        String jarImplVer = "";
        try {
            JarInputStream jis = new JarInputStream(is);
            Manifest jarMan = jis.getManifest();
            jarImplVer = getImplementationVersion(jarMan, jarName);
        } catch (IOException e) {
          logException("Error while reading zip entries", e);
        }
        return jarImplVer;
    }
	
	public static String getJarImplVer(File fileLocalJar) throws IOException {
		// Only the name suffix is checked; a name not ending in .jar returns the empty string
		// without opening the file.
		if (! fileLocalJar.getName().endsWith(".jar") ) {
			logWarn("This is not a jar: " +fileLocalJar.getAbsolutePath());
			return "";
		}
		
		try (JarInputStream jfLocalJar = new JarInputStream(new FileInputStream(fileLocalJar)) ) {
			return getImplementationVersion(jfLocalJar.getManifest(), fileLocalJar.getAbsolutePath());
		} 
	}

	public static String getImplementationVersion(Manifest manifest, String jarName) {

		if (manifest == null) {
			logDebug("Missing manifest in " + jarName);
			return "";
		}

		String strOsgiVersion;

		Attributes mainAttributes = manifest.getMainAttributes();

		String strLocalJarVersion = mainAttributes.getValue("Implementation-Version");
		if (strLocalJarVersion == null) {
			m_logger.trace("Missing Implementation-Version in manifest of jar: {} ", jarName);
			return "";
		}

		String strLocalJarBuildNumber = mainAttributes.getValue("Build-Number");
		if (strLocalJarVersion.split("\\.").length == 4) { // this might cause
															// error to be ingore
															// here
			if (strLocalJarBuildNumber == null) {
				m_logger.trace("Missing Build-Number in manifest of jar: {} ", jarName);
			} else {
				strLocalJarVersion = strLocalJarVersion + '.' + strLocalJarBuildNumber;
			}
		}

		strOsgiVersion = StringUtils.convertVersionToOsgi(strLocalJarVersion);
		strOsgiVersion = StringUtils.extractVersion(strOsgiVersion);

		m_logger.trace("Jarfile {} has version {} in its manifest", jarName,
				strOsgiVersion);
		return strOsgiVersion;
	}
	
	/**
	 * Like logStatus, visits only leaf statuses, but sends non-OK leaves to warn and OK leaves to
	 * debug. Severity is printed as its int code, followed by the status's toString. A null status
	 * logs the current stack trace to show where the call came from.
	 */
	public static void dumpStatus(IStatus stat) {
		if (stat == null) {
			Utils.logDebug("Utils.dumpStatus( was called with null status here is stacktrace: "
					+ StringUtils.dumpObjectArrayToString(
							Thread.currentThread().getStackTrace()));
			return;
		}

		if (stat.isMultiStatus()) {
			IStatus[] arrChildren = stat.getChildren();
			for (IStatus statusChild : arrChildren) {
				dumpStatus(statusChild);
			}
			return;
		}

		String msg = String
				.format("Severity %s Message: %s Plugin %s",
						stat.getSeverity(), stat.getMessage(),
						stat.getPlugin());
		if (!stat.isOK()) {
			logWarn(msg, m_logger);
			logWarn("stat = " + stat, m_logger);
		} else {
			logDebug(msg, m_logger);
			logDebug("stat = " + stat, m_logger);
		}
	}
	
	/**
	 * Rejects only the exact lower-case file scheme; a URI with no scheme is still tested. The
	 * whole string must match SDC_SANDBOX_PATTERN, whereas isUriSdcSandbox accepts a match
	 * anywhere in the string.
	 */
	public static boolean isSandboxRepo(URI uri) {
		if ("file".equals(uri.getScheme())) {
			throw new IllegalArgumentException("This is not remote host");
		}

		String sUri = uri.toString();

		Matcher matcher = Patterns.SDC_SANDBOX_PATTERN.matcher(sUri);
		boolean booMatches = matcher.matches();
		return booMatches;
	}
	
	//Methods for logging different levels of log
	public static void logTrace(String str) {
		logTrace(str,m_logger);
	}
	
	public static void logDebug(String str) {
		logDebug(str,m_logger);
	}
	
	public static void logWarn(String str) {
		logWarn(str,m_logger);
	}
	
	public static void logInfo(String str) {
		logInfo(str,m_logger);
	}
			
	public static void logError(String str) {
		logError(str, m_logger);
	}

	/**
	 * LOG STATEMENTS
	 * @param str
	 */

	public static void logDebug(String str, Logger loggerP) {
		// Each level helper checks isExecutedInOsgi on every call. Outside OSGi the level is
		// dropped, and every message, errors included, goes to standard output.
		if ( isExecutedInOsgi() ) {
			loggerP.debug(str);
		} else {
			System.out.println(str);
		}
	}
	
	public static void logWarn(String str, Logger loggerP) {
		if ( isExecutedInOsgi() ) {
			loggerP.warn(str);
		} else {
			System.out.println(str);
		}
	}
	
	public static void logInfo(String str, Logger loggerP) {
		if ( isExecutedInOsgi() ) {
			loggerP.info(str);
		} else {
			System.out.println(str);
		}
	}
	
	public static void logTrace(String str, Logger loggerP) {
		if ( isExecutedInOsgi() ) {
			loggerP.trace(str);
		} else {
			System.out.println(str);
		}
	}

	/**
	 * Log error messages
	 * @param str
	 * @param loggerP
	 */

	public static void logError(String str, Logger loggerP) {
		if ( isExecutedInOsgi() ) {
			loggerP.error(str);
		} else {
			System.out.println(str);
		}
	}

	//Logging calls with out level
	public static void trace(String str) {
		// These four go straight to m_logger whatever isExecutedInOsgi returns, unlike the log*
		// helpers.
		m_logger.trace(str);
	}

	public static void debug(String str) {
		m_logger.debug(str);
	}

	public static void info(String str) {
		m_logger.info(str);
	}

	public static void warn(String str) {
		m_logger.warn(str);
	}
	
	//Helper to retrieve current port
	public static String getPort(Class<?> clsActivator) {
		// Reads the port from the bundle context's properties. getPortAsInt throws
		// NumberFormatException when the property is absent, because parseInt rejects null.
		return getBundleContext(clsActivator).getProperty("org.eclipse.equinox.http.tomcat.http.port");
	}
	
	public static int getPortAsInt(Class<?> clsActivator) {
		String str = getPort(clsActivator);
		return Integer.parseInt(str);
	}
	/**
	 * Pattern matcher for Sdc repostory urls
	 * @param strUri
	 * @return
	 */
	public static boolean isUriSdcRepo(String strUri) {
		return genericUriRecognizer(strUri, Patterns.SDC_REPO_PATTERN);
	}

	public static boolean isUriSdcSandbox(String strUri) {
		return genericUriRecognizer(strUri, Patterns.SDC_SANDBOX_PATTERN);
	}

	/**
	 * Null or blank input gives false. Otherwise the result is true when the pattern occurs
	 * anywhere in the string, since find is used and not a full match. Any exception thrown while
	 * matching is logged and treated as no match.
	 */
	private static boolean genericUriRecognizer(String strUri, Pattern pattern) {
		if (strUri == null || strUri.trim().isEmpty()) {
			return false;
		}
		try {
			Matcher matcher = pattern.matcher(strUri);

			if (!matcher.find()) {
				return false;
			}

			Utils.logTrace("Utils.genericUriRecognizer()return true; strUri = " + strUri);
			return true;
		} catch (Exception th) {
			logException("Throwable when checking url: " + strUri, th, m_logger);
			return false;
		}
	}
	
	/**
	 * Checks whether the uri is remote and not an SDC uri.
	 * @param uri
	 * @return
	 */
	public static boolean isPublished(URI uri) {
		boolean isLocal = uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme());
		return ! isLocal && ! isSdcUri(uri);
	}
	
	/**
	 * Builds HTTP Basic authentication from user:pass encoded as UTF-8, then Base64. For user a
	 * and pass b the header value is "Basic YTpi".
	 */
	public static void addAuthorizationHeader(URLConnection connection, String strUser, String strPass) throws UnsupportedEncodingException {
		
		String strCredentials = strUser + ':' + strPass;
		String strBase64EncodedCred = Base64.getEncoder().encodeToString(strCredentials.getBytes(StandardCharsets.UTF_8));
		connection.addRequestProperty("Authorization", "Basic " + strBase64EncodedCred );
	}

	/**
	 * Deletes a file or a directory tree depth first after resolving each path canonically, so a
	 * symbolic link is resolved and its target is processed. A missing path counts as success.
	 * Returns false at the first child file that cannot be deleted, and that file is marked for
	 * deletion at exit. A directory that is not empty afterwards, or that fails to delete, is only
	 * logged and leaves the result true.
	 */
	public static boolean deleteAllInDir(final File file) {

		Utils.notNull(file, "file");

		File lFile = file;
		try {
			lFile = lFile.getCanonicalFile();
		} catch (IOException e) {
			logException(e.getMessage(), e);
		}
		Utils.logTrace("Deleting " + lFile);

		String
				addAbsPath = lFile.getAbsolutePath()
				;

		if (!lFile.exists()) {
					Utils.logDebug("Given file or directory for delete does not exist: " + addAbsPath);
			return true;
		}

		boolean success = true;

		if (lFile.isDirectory()) {
			File[] children = lFile.listFiles();
			if (children != null) {
				for (File fileChild : children) {
					success = deleteAllInDir(fileChild);
					if (!success) {
						return false;
					}
				}
			}
			String[] list = lFile.list();

			if (list == null || list.length == 0) {
				if (!lFile.delete()) {
					Utils.logDebug("Failed to delete empty directory: " + addAbsPath);
				}
			}
		} else {
			success = lFile.delete();
			if (!success) {
				lFile.deleteOnExit();
						Utils.logDebug("Failed to delete file: " + addAbsPath);
			} else {
				Utils.logTrace(addAbsPath + " was deleted!");
			}
		}
		return success;
	}

	/**
	 * Utility function to compare versions strings
	 * 
	 * @param strVersion
	 * @param strWithVer
	 * @return returns 0 if the versions are equal, a negative integer if
	 *         strVersion is lower than strWithVer, or a positive integer if
	 *         strVersion is greater than strWithVer.
	 */
	public static int compareVersions(String strVersion, String strWithVer) {
		// Each string goes through convertVersionToOsgi and then org.osgi.framework.Version, which
		// throws IllegalArgumentException for text it cannot parse. Version compares major, minor
		// and micro as numbers and the qualifier as a string.
		Version version = new Version(StringUtils.convertVersionToOsgi(strVersion));
		Version verWith = new Version(StringUtils.convertVersionToOsgi(strWithVer));
		return version.compareTo(verWith);
	}
	
	public static void logElementAttribs(Element item) {
		NamedNodeMap attributes = item.getAttributes();
		logNamedNodeMap(attributes);
	}
	
	/**
	 * Logs each attribute node's toString through logDebug, in the map's index order.
	 */
	public static void logNamedNodeMap(NamedNodeMap objNamedNodeMap) {
		int iLength = objNamedNodeMap.getLength();
		for (int i = 0; i < iLength; ++i) {
			String str = objNamedNodeMap.item(i).toString();
			logDebug(str);
		}
	}
	public static void logSaxAttribs(org.xml.sax.Attributes attributes) {
		logDebug(StringUtils.attrToString(attributes));
	}
	
	public static InstallerService getInstallerService(final BundleContext bundleContext) {
		return ServiceAccess.instance().get(bundleContext, InstallerService.class);
	}
	
	/**
	 * Exact, case-sensitive membership test against the fixed production host set; a null hostname
	 * throws IllegalArgumentException.
	 */
	public static boolean isProductionServer(String hostname) {

		notNull(hostname, "hostname");

		return m_hsProductionServers.contains(hostname);
	}

    public static boolean isInternalServer( String hostname ) {
        
        notNull(hostname, "hostname");

        return internalServers.contains(hostname);
    }
	
	public static void notImplemented() {
		throw new RuntimeException("NOT IMPLEMENTED");
	}

	/**
	 * A null value throws IllegalArgumentException naming the argument, not NullPointerException;
	 * many methods here rely on this guard.
	 */
	public static void notNull(final Object val, final String name) {
		if (val == null) {
			throw new IllegalArgumentException(String.format(
					"Invalid argument value: '%s' cannot be null", name));
		}
	}

	public static boolean isNotNull(final Object o) {
		return o != null;
	}
	
    public static <T> T safeCast(final Object val, final Class<T> type) {
        
        return safeCast(val, type, null);
    }
    
    /**
     * Returns val when type is null or when val's runtime class is assignable to type; a null val
     * gives null. A mismatch throws IllegalArgumentException, whose text names the property when
     * name is given. The cast is unchecked and relies on the isAssignableFrom test.
     */
    public static <T> T safeCast(final Object val, final Class<T> type, final String name) {
        
        if (val != null) {
            if (type != null) {
                if (type.isAssignableFrom(val.getClass())) {
                    return (T)val;
                } else {
                    final String message = String.format("The value supplied %s is of type %s, which cannot be assigned to the rquested output type: %s",
                            name != null ? String.format("(in the '%s' property)", name) : "",
                            val.getClass().getName(),
                            type.getClass().getName());
                    
                    throw new IllegalArgumentException(message);
                }
            } else {
                return (T)val;
            }
        } else {
            return null;
        }
    }
    
    /**
     * Invokes a public no-argument method found by name; getMethod also finds inherited public
     * methods. Any reflection failure, including an exception thrown by the method itself, is
     * logged and gives null, as does a void method.
     */
    public static Object callInternalMethod(String strMethodName, Object objMethodHolder) {
        Object obj = null;
        
        try {
            Method method = objMethodHolder.getClass().getMethod(strMethodName);
            obj = method.invoke(objMethodHolder);
        } catch (SecurityException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Utils.logException("Cannot " + strMethodName + " from " + objMethodHolder.getClass().getName() + " object", e);
        }
        
        return obj;
    }

	@SafeVarargs
	public static<T> List<T> asList(T ... a) {
		// Arrays.asList gives a fixed-size list backed by the argument array: set works, while add
		// and remove throw UnsupportedOperationException.
		return Arrays.asList(a);
	}

	@SafeVarargs
	public static<T> Set<T> asSet(T ... a) {
		return new HashSet<>(Arrays.asList(a));
	}

	/**
	 * Expects exactly three dot-separated parts in os.ws.arch order and passes them as os, arch,
	 * ws, the order currentPlatformId uses. linux.gtk.x86_64 gives os linux, arch x86_64 and ws
	 * gtk. Any other part count throws IllegalArgumentException.
	 */
	public static PlatformId parsePlatformId(final String value) {

		notNull(value, "value");

		final String[] parts = value.split("\\.");

		if (parts.length != 3) {
			throw new IllegalArgumentException("input string is not of format " +
					"os.ws.arch");
		}

		return new ProvisioningTargetOsId(parts[0], parts[2], parts[1]);
	}


	/**
	 * Needs osgi.os and osgi.arch to be set, or IllegalStateException is thrown; an os unknown to
	 * P2TargetOsId throws IllegalArgumentException from wsOf.
	 */
	public static PlatformId currentPlatformId() {
		return new ProvisioningTargetOsId(currentOS(), currentArchitecture(), currentWindowSystem());
	}

	public static String currentWindowSystem() {
		return wsOf(currentOS());
	}

	/**
	 * Linear, case-insensitive search of the os-to-ws map. An unknown os throws instead of
	 * returning null.
	 */
	public static String wsOf(final String os) {

		final Set<Map.Entry<String, String>> entries = P2TargetOsId.getOsWsMap().entrySet();

		for (final Map.Entry<String, String> entry : entries) {
			if (entry.getKey().equalsIgnoreCase(os)) {
				return entry.getValue();
			}
		}

		throw new IllegalArgumentException("Unknown os id: " + os);
	}

	public static String currentOS() {
		final String val = System.getProperty("osgi.os");

		if (val == null) {
			throw new IllegalStateException("The run-time variable 'osgi.os' is not present or NULL.");
		}

		return val;
	}

	public static String currentArchitecture() {
		final String val = System.getProperty("osgi.arch");

		if (val == null) {
			throw new IllegalStateException("The run-time variable 'osgi.arch' is not present or NULL.");
		}

		return val;
	}
	
	//Downloaded url could be either url or simple link
	public static URI normalize(URI uri) throws IOException, URISyntaxException {
		// A null uri throws NullPointerException here; normalizeAsUri is the variant that accepts
		// null.
		return normalizeAsUri(uri.toString());
	}

	public static URI normalizeAsUri(String strUri) throws IOException, URISyntaxException {

		if (strUri == null) {
			return null;
		}

		//To force URI to read it as final item, helps to avoid #FRAGMENT
		if (! strUri.endsWith("/")) {
			strUri = strUri + '/';
		}

		URI uri;
		try {
			uri = new URI(strUri);
		} catch (URISyntaxException e) {
			//Lets suppose this is not an URL but file path
			return new File(strUri).toPath().normalize().toFile().toURI(); //Return normalized URI
		}
		String scheme = uri.getScheme();
		if (scheme != null &&  ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
			uri = uri.normalize();
			if (! uri.toString().endsWith("/")) {
				uri=new URI(uri.toString() + '/');
			}
			return uri;
		}
		else if (scheme != null && "file".equalsIgnoreCase(scheme)) {
			//If scheme exists we need to use constructor which use uri
			return new File(uri).toPath().normalize().toFile().toURI(); //Return normalized URI
		}
		//Last case using normal file constructor
		return new File(uri.toString()).toPath().normalize().toFile().toURI(); //Return normalized URI

	}
		
	
	/**
	 * Collects every regular file below objDir, at any depth, whose absolute path, not just its
	 * name, fully matches the regex. A pattern must therefore look like .*\.jar rather than \.jar.
	 * Directories that cannot be listed are skipped, since listFiles returns null for them.
	 */
	public static ArrayList<File> recourseDirFileSearch(String strFileNamePattern, File objDir) {
		ArrayList<File> lstFoundFiles = new ArrayList<File>();
		recourseFileSearch(strFileNamePattern, objDir, lstFoundFiles);
		return lstFoundFiles;
	}
	
	static void recourseFileSearch(String strFileNamePattern, File objDir, ArrayList<File> lstFoundFiles) {
		File[] objFiles = objDir.listFiles();
		if (objFiles == null) {
			return;
		}
		
		for (int i = 0; i < objFiles.length; ++i) {
			File objFile = objFiles[i];
			if (objFile.isDirectory()) {
				recourseFileSearch(strFileNamePattern, objFile, lstFoundFiles);
			}
			else {
				String strFilename = objFile.getAbsolutePath();
				if ( strFilename.matches(strFileNamePattern)) {
					lstFoundFiles.add(objFile);
				}
			}
		}
		
	}
	
	/**
	 * Appends leaf statuses back to back with no separator between leaves; a null stat throws
	 * NullPointerException.
	 */
	public static void dumpStatusToString(IStatus stat, StringBuilder sb) {
		if (stat.isMultiStatus()) {
			IStatus[] arrChildren = stat.getChildren();
			for (IStatus statusChild : arrChildren) {
				dumpStatusToString(statusChild, sb);
			}
			return;
		}

		sb.append("Severity ").append( stat.getSeverity())
			.append(stat.getMessage())
			.append(" plugin: ")
			.append(stat.getPlugin())
			.append("stat = ")
			.append(stat);
	}
	
	/**
	 * Null-safe entry point: returns the top status's toString, a line separator, then the dump of
	 * its leaves.
	 */
	public static String dumpStatusToString(IStatus status) {

		if (status == null) {
			return "Status object is null";
		}

		StringBuilder sb = new StringBuilder();
		dumpStatusToString(status, sb);
		return status.toString() + Utils.getLineSeparator() + sb;
	}


	/*
	 * Reads install/etc/installconfig.prop below the given directory and
	 * extracts JVMHomeAbs property
	 */
	
	public static String getJDKPath(Path installDir) {
		// Returns null when the file cannot be read, which is logged at error level, or when it
		// has no JVMHomeAbs entry.
		Properties installConfigProp = new Properties();
		installDir = installDir.resolve("install").resolve("etc")
				.resolve("installconfig.prop");

		String jdkProp = null;
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(
				installDir.toFile()), "UTF-8")) {
			installConfigProp.load(reader);
			jdkProp = installConfigProp.getProperty("JVMHomeAbs");

		} catch (IOException exc) {
			m_logger.error(String.format("Cannot read property file %s", installDir.toFile().getAbsolutePath()), exc);
		}

		return jdkProp;
	}
	
	/**
	 * getInputStream throws on an HTTP error status. The response code and the error body, joined
	 * without line breaks, are then logged, and the original exception is rethrown, so callers see
	 * the same IOException. The error stream is closed before the rethrow.
	 */
	public static InputStream getInputStream(HttpURLConnection connection) throws IOException{
		try {
			return connection.getInputStream();
		}catch(IOException io) {
			try (InputStream errStream = connection.getErrorStream()){
				if (errStream != null) {
					try (InputStreamReader isr = new InputStreamReader(errStream);
							BufferedReader reader = new BufferedReader(isr)){
						logError(String.format("Error while connecting to '%s' response code '%s' response message '%s'",
								connection.getURL(), connection.getResponseCode(), reader.lines().collect(Collectors.joining())));
					}catch(IOException errReadException) {
						logException("Error reading error stream", errReadException);
					}
				} 
			}
			throw io;
		}
	}
	
	/**
	 * True when java.vm.vendor or java.fullversion contains IBM in any case; the second property
	 * is read only when the first does not match.
	 */
	public static boolean isIBMJava() {
		String strVmVendor = System.getProperty("java.vm.vendor");
        if (strVmVendor != null && strVmVendor.toUpperCase().indexOf("IBM") >= 0)  {
            return true;
        }

        String strFullVer = System.getProperty("java.fullversion");
		return strFullVer != null && strFullVer.toUpperCase().indexOf("IBM") >= 0;
	}
	
	public static boolean isWindows() {
		return System.getProperty("os.name").toUpperCase().contains("WINDOWS");
	}
	

	/**
	 * Expands each non-null platform id into every id it should also match: itself and ALL. W64
	 * adds W32 and WNT, W32 adds WNT, and WNT adds W32; UNIX is added when BMTargetOsId.isUNIX
	 * accepts the id. Null entries are skipped, and a null array throws NullPointerException.
	 */
	public static Set<String> fixPlatforms(String[] osPlatforms) {
		// Ambiguous way of specifying platforms in different places
		Set<String> osSet = new HashSet<>();
		for (String os : osPlatforms) {
			if (os != null) {
				osSet.add(os);
				osSet.add("ALL");
				if ("W64".equals(os)) {
					osSet.add("W32");
					osSet.add("WNT");
				} else if ("W32".equals(os)) {
					osSet.add("WNT");
				} else if ("WNT".equals(os)) { // WNT
					osSet.add("W32");
				}
				if (BMTargetOsId.isUNIX(os)) {
					osSet.add("UNIX");
				}
			}
		}
		return osSet;
	}

	public static Set<String> fixPlatforms(String os) {
		return fixPlatforms(new String[] { os });
	}
	
	public static ResourceBundle getResourceBundle(List<URL> lstJarURLs, String bundleName) {
		ResourceBundle bundle = null;
		// The temporary loader searches the given jar URLs and is parented by the loader that
		// loaded this code.
		try (URLClassLoader cl = AccessController.doPrivileged(new PrivilegedAction<URLClassLoader>() {
			@Override
			public URLClassLoader run() {
				return new URLClassLoader(lstJarURLs.toArray(new URL[lstJarURLs.size()]), getClass().getClassLoader());
			}
		});) {
			bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), cl);
			// Clearing the cache for this loader drops the ResourceBundle cache entries tied to
			// the loader before try-with-resources closes it. A missing bundle throws
			// MissingResourceException to the caller; a failure to close the loader is only
			// logged.
			ResourceBundle.clearCache(cl);
		} catch (IOException io) {
			logWarn("Cannot close classloader: " + io.getMessage());
		}
		return bundle;
	}
	
	/**
	 * Reads resource bundle and returns message value associated with set code
	 * prefix. Code prefix example: 'pmrep.FileDownload_301'
	 * 
	 */
	public static String getResourceBundleValue(ResourceBundle props, String key) {
		// Returns the empty string when key is null or absent from props.
		String message = "";
		try {
			if (key != null && props.containsKey(key)) {
				message = props.getString(key);
			}
		} catch (MissingResourceException e) {
			logWarn(String.format(
					"Exception when reading id:'%s' from resourceBundle: '%s'. Reason %s", key, props.getBaseBundleName(),
					e.getMessage()));
		}
		return message;

	}
	
	/**
	 * -1 means no explicit port: URI.getPort is -1 when none is written, and URL.getPort also
	 * returns -1 then. A URI whose scheme has no URL handler is logged and gives -1.
	 */
	public static int getPortFromUri(URI uri) {
		int port = uri.getPort();
		if(port == -1) {
			try {
				port = uri.toURL().getPort();
			} catch (MalformedURLException e) {
				logException(String.format("Cannot convert URI '%s' to URL", uri), e);
			}
		}
		return port;
	}
	
	/**
	 * Supported platforms without the "LNX" id
	 */
	private static volatile Set<String> supportedPlatforms;

	/**
	 * Fills the cache from DistManUtils on first use, leaving out LNX. The filling call returns an
	 * unmodifiable view of the cached set; later calls return a modifiable copy. The field is
	 * volatile, so a reader sees either null or a fully built set.
	 */
	public static Set<String> getSupportedPlatforms() {
		if (supportedPlatforms != null) {
			return new HashSet<>(supportedPlatforms);
		}
		supportedPlatforms = Arrays.stream(DistManUtils.supportedPlatforms())
				.filter(plt -> ! "LNX".equals(plt))
				.collect(Collectors.toSet());
		return Collections.unmodifiableSet(Utils.supportedPlatforms);
	}
	
	//Upper-cases the platform and checks that it is supported, "LNX" is not accepted
	public static String validatePlatform(String platform) {
		// Upper-cases with Locale.US, so w64 becomes W64, then requires an exact match among the
		// supported platforms. A null platform returns null without any check. The error message
		// lists the cached set, which getSupportedPlatforms has just filled.
		String correctedPlatform = platform != null ? platform.toUpperCase(Locale.US) : null;
		if (correctedPlatform != null) {
			Utils.getSupportedPlatforms().stream()
			.filter(plt -> plt.equals(correctedPlatform) && ! "LNX".equals(plt))
			.findFirst()
			.orElseThrow(() -> new IllegalArgumentException(
					String.format("Requested platform '%s' is not supported. Supported platforms are '%s'", platform,
							String.join(",", Utils.supportedPlatforms))));
		}
		return correctedPlatform;
	}
	
	/**
	 * Recognizes SDC repository uris by their path when no port is given
	 * @param uri
	 * @return
	 */
	public static boolean isSdcUri(URI uri) {
		String strUri = uri.toString();
		return getPortFromUri(uri) == -1 && 
				(strUri.contains("/e2ei/11/") || 
						strUri.contains(".cgi") || 
						strUri.endsWith("/repository") || 
						strUri.contains("/repository/"));
	}
	
	/**
	 * Converts hash to string. 
	 */
	public static String getPlatformStringFromHash(int flags) {
		// Picks the first supported platform whose String hashCode has all its set bits present in
		// flags, that is, (hash & flags) == hash. HashSet iteration order decides between several
		// matches. flags of -1 matches whichever platform comes first.
		return getSupportedPlatforms().stream()
				.filter(plt -> plt.hashCode() == (plt.hashCode() & flags)).findFirst()
				// If platform is not defined we suppose that is ALL
				.orElse("ALL");
	}



	public static void safeSleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ie) {
			//Restore interrupted state for future interrupts to know this happened
			Thread.currentThread().interrupt();
			// The sleep ends early without an exception, so a loop calling this should test the
			// thread's interrupt flag to stop.
			logException(ie.getMessage(), ie);
		}
	}

		
	/**
	 * Used to determine whether to instantiate URL objects with "http" or "https" protocol
	 */
	public static boolean isSSLEnabled()
	{
	  // HTTPS is the default. Only this system property set to true, case-insensitive as
	  // Boolean.getBoolean reads it, turns it off.
	  return ! Boolean.getBoolean("com.zallador.plm.sd.platfom.preferHttp");
	}
	
	public static String adjustHostNameForSSL(String serverName)
	{
	    return isSSLEnabled() ? "https://" + serverName : "http://" + serverName;
	}
	
	/**
	 * Only URLs that isUriSdcRepo recognizes are switched. Others come back unchanged, as does the
	 * input when toURI fails.
	 */
	public static URL adjustURLForSSL(URL url)
	{
		try
		{
			if (isUriSdcRepo(url.toURI().toString()))
			{
				url = adjustURL(url,isSSLEnabled());
			}
		} catch (MalformedURLException | URISyntaxException me)
		{
			logException("Cannot convert url", me);
		}

		return url;
	}

	public static URL adjustURL(URL url, boolean ssl) throws MalformedURLException
	{
		// make sure we can still handle file:// and dosfs://. Otherwise
		// we might lose these protocols
		// by calling the https arg of Utils

		String proto = url.getProtocol();

		if (proto.equals("http") && ssl)
		{

			url = new URL("https", url.getHost(), url.getPort(), url.getFile());
		}
		if (proto.equals("https") && !ssl)
		{
			debug("turning off SSL (https -> http) on " + url.toExternalForm());
			url = new URL("http", url.getHost(), url.getPort(), url.getFile());
		}
		return url;
	}

	/**
	 * A null or empty release gives false. A release with fewer than three dot parts gets ".0"
	 * appended once; 10.5 becomes 10.5.0 and is compared through compareVersions. If it still has
	 * fewer than three parts, as when 10 becomes 10.0, the method returns true without comparing.
	 */
	public static boolean isVersionGreaterThanOrEqualTo(String release, String releaseToCompareTo) {
		if(StringUtils.isNullOrEmpty(release)) {
			return false;
        }
		if(release.split("\\.").length < 3) {
            release = release + ".0";
        }
		return (release.split("\\.").length<3)?true:(compareVersions(release, releaseToCompareTo) >= 0);
    }
	
	/**
	 * Exact negation, so a null or empty release counts as lower, and a single-part release such
	 * as 10 never does.
	 */
	public static boolean isVersionLowerThan(String release, String releaseToCompareTo) {
		return !isVersionGreaterThanOrEqualTo(release, releaseToCompareTo);
	}
	
	public static boolean isStartedFromSPM(Class<?> clazz) {
		// The bundle context must carry this product property; when it is absent, equals is called
		// on null and throws NullPointerException.
		return FrameworkUtil.getBundle(clazz).getBundleContext()
				.getProperty("com.zallador.install.osgi.profiles.ProductPropName").equals("SPM");
	}
	
	public static String getOSPlatform(String os, String arch) {
		// Maps os and arch to an installer platform id through InstallerOSID, then validates it,
		// so an unsupported result or LNX throws IllegalArgumentException.
		InstallerOSID installerOS = new InstallerOSID(os, arch);
		return Utils.validatePlatform(installerOS.getInstallerPlatform());
	}
}
