package com.zallador.plm.sd.repository.manager.utils;

import com.zallador.plm.sd.repository.manager.data.IU;
import com.zallador.plm.sd.repository.manager.data.UnitData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

public class RepoManUtils {
	
	public static final String DUE_HIST="e2ei/11/";	// typical due history prefix
	public static final String ID_ATTR_NAME="id";
	public static final String FEATURE_XML="feature.xml";
	public static final String FEATURE_TAG_NAME="feature";
	public static final String INCLUDES_TAG_NAME="includes";
	public static final String VERSION_ATTR_NAME="version";
	public static final String  TYPE_ATTR_NAME="type";
	public static final String  VALUE_ATTR_NAME="value";
	public static final String  NAME_ATTR_NAME="name";
	public static final String  SIZE_ATTR_NAME="size";
	public static final String  CLASSIFIER_ATTR_NAME="classifier";
	public static final String UNITS_TAG_NAME="units";
	
	private static final String P2_COMPRESSED_PROP_VAL="p2.compressed";	// content.jar marker - the real content.xml is stored compressed
	
	private static final int BUFFER_SIZE_IO = 8192*2;
	
	// VERSION REGEX
	public static final String VER_REG_EXP="([\\d]+)[\\.]([\\d]*)[\\.]*([\\d]*)[\\.]*([\\d]*)[\\.\\-]*([\\w\\d]*)";

	private  RepoManUtils() {
	}

	public static final Pattern m_pattVer = Pattern.compile(VER_REG_EXP); // v3.3.0.00-201307160314-SNAPSHOT
	
	/**
	 * Requires a '_' or '-' just before the version, so in "name_3.3.0" group 1 is "3.3.0".
	 */
	public static final String VERSION_PATTERN = "[_-]("+ RepoManUtils.VER_REG_EXP+")";
	public static final Pattern m_pattVersion = Pattern.compile(VERSION_PATTERN);
	
	/**
	 * "([\\w-_]*)[_-]+[\\d\\.-]*"
	 */
	public static final String BUILD_NAME_PATTERN = "([\\w-_]*)[_-]+[\\d\\.-]*";
	public static final Pattern m_pattBuildName = Pattern.compile(BUILD_NAME_PATTERN);
	
	public static final String BUILD_NAME_VER_PATTERN = DUE_HIST+"([\\w-_]*[_-]+[\\d\\.-]*)/";
	public static final Pattern m_pattBuildNameVer = Pattern.compile(BUILD_NAME_VER_PATTERN);
	public static final String BUILD_NAME_PATTERN_PATH = DUE_HIST+"([\\w-_]*)[_-]+[\\d\\.-]*/";
	public static final Pattern m_pattBuildNamePath = Pattern.compile(BUILD_NAME_PATTERN_PATH);
	public static final String FEATURE_JAR_IU_NAME_PATTERN = "([\\w\\.]*)[_-]+[\\d\\.-]*";
	public static final Pattern m_pattFetureJarIuName = Pattern.compile(FEATURE_JAR_IU_NAME_PATTERN);

	public static final int CANNOT_CREATE_TARGET_DIR_EXIT_CODE = -3;

	public static final String CONTENT_JAR = "content.jar";
	public static final String CONTENT_XML = "content.xml";
	
	public static final String COMPOSITE_CONTENT_XML = "compositeContent.xml";
	public static final String SAG_CONTENT_XML = "sagMetadata.xml";
	public static final String SAG_ARTIFACTS_XML = "sagProducts.xml";
	
	public static final String ARTIFACT_JAR = "artifacts.jar";
	public static final String ARTIFACT_XML = "artifacts.xml";
	
	private static final Map<String, String> filterOutputMapping = new HashMap<String, String>();
	
	static public String extractPropIuId(String strFullPropFileName) {
		return extractRegExp(strFullPropFileName, RepoManUtils.m_pattFetureJarIuName);
	}
	static public String extractBuildName(String strFullPropFileName) {
		return extractRegExp(strFullPropFileName, RepoManUtils.m_pattBuildName);
	}
	
	static public String extractBuildNameFromPath(String strFullPropFileName) {
		return extractRegExp(strFullPropFileName,m_pattBuildNamePath);
	}

	static public String extractBuildNameVer(String strFullPropFileName) {
		return extractRegExp(strFullPropFileName, m_pattBuildNameVer);
	}

	static public String extractVersion(String strFullPropFileName) {
		return extractRegExp(strFullPropFileName,RepoManUtils.m_pattVersion);
	}
	
	static public String extractOsgiVersion(String strFullPropFileName) {
		// Everything up to and including the history prefix is dropped first, so digits in the
		// path before it cannot be taken as the version.
		int iIndexOf = strFullPropFileName.indexOf(DUE_HIST);
		if (iIndexOf >= 0) {
			strFullPropFileName = strFullPropFileName.substring(iIndexOf + DUE_HIST.length());
		}
															// DUE & PROPERTY file
		String strVersion = extractRegExp(strFullPropFileName, RepoManUtils.m_pattVersion);
		return convertVersionToOsgi(strVersion);
	}

	/** use carefully 
	 * extracts the result from first matched group */
	static public String extractRegExp(String strFullPropFileName, String strPattern) {
		Pattern patt = Pattern.compile(strPattern);
		return extractRegExp(strFullPropFileName, patt);
	}
		
	/** use carefully 
	 * extracts the result from first matched group */
	static public String extractRegExp(String strFullPropFileName, Pattern patt) {
		
		Matcher matcher = patt.matcher(strFullPropFileName);
		boolean booFind = matcher.find();
		if (!booFind) {
			return null;
		}
		int iGroupCount = matcher.groupCount();
		if (iGroupCount > 0) {
			String group = matcher.group(1);
			return group;
			
		}
		
		return null;
	}
		
	
	/**
	 * converts 3.2.50.00
	 * (SAG version) to 3.2.50.0-0 (osgi version)
	 * @param strVersion
	 * @return
	 */
	static public String convertVersionToOsgi(String strVersion) {
		// A null version gives "" instead of throwing.
		if (strVersion == null) {
			return "";
		}
		Matcher matcher = m_pattVer.matcher(strVersion);
		// A failed find is only logged; the group calls below then throw IllegalStateException.
		if (!matcher.find()) {
			log("RepoManUtils.convertVersionToOsgi() ERROR NOT FOUND version to connvert in: " + strVersion);
		}
		
		// Group 1 (the leading number) is kept as text; groups 2 to 5 are turned into ints, with
		// missing or non-numeric parts giving 0.
		String strGroup = matcher.group(2);
		int iMajor = 0;
		iMajor = integerize(strGroup);
		
		strGroup = matcher.group(3);
		int iMinor = 0;
		iMinor = integerize(strGroup);
		
		strGroup = matcher.group(4);
		int iMicro = 0;
		iMicro = integerize(strGroup);
		
		strGroup = matcher.group(5);
		// The qualifier group allows letters, so a qualifier such as "SNAPSHOT" becomes 0.
		int iQualifier = integerize(strGroup);
		
			// UPDATE WITH OSGI VERSION
		return matcher.replaceAll("$1."+iMajor + '.' + iMinor + '.' + iMicro + '-' + iQualifier);
	}

	/**
	 * converts 3.2.50-00
	 * (OSGI version) to 3.2.50.0.0 (SAG version)
	 * @param strVersion
	 * @return
	 */
	static public String convertOsgiVersionToSag(String strVersion) {
		if (strVersion == null) {
			return "";
		}
		Matcher matcher = m_pattVer.matcher(strVersion);
		// As in convertVersionToOsgi, a failed find leads to an exception at the first group call.
		if (!matcher.find()) {
			log("RegularExpresionsTest.convertOsgiVersionToSag() ERROR NOT FOUND");
		}
		
			// enforce OSGI version numbers
		String strGroup;
		int iMicro = 0;
		int iQualifier = 0;
		strGroup = matcher.group(4);
		iMicro = integerize(strGroup);
		
		strGroup = matcher.group(5);
		iQualifier = integerize(strGroup);
		
		// Groups 1 to 3 are copied as they stand; only micro and qualifier are normalised, e.g.
		// "3.2.50-00" gives "3.2.50.0.0".
		String strSagVersion = matcher.replaceAll("$1.$2.$3."+iMicro + '.' + iQualifier);
		log("RepoManUtils.convertVersionToOsgi()"+ "strOsgiVersion = " + strSagVersion);
		return strSagVersion;
	}

	/**
	 * Returns 0 for null, empty, non-numeric or out-of-range input instead of throwing.
	 */
	static public int integerize(String strNumber) {
		int iResult = 0;
		try {
			iResult = Integer.parseInt(strNumber);
		} catch (Exception e) {
			// ignore
		}
		return iResult;
		
	}
	/** creates an empty namespace aware XML document
	 * @return
	 * @throws ParserConfigurationException
	 */
	static public Document newXmlDocument() throws ParserConfigurationException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true); // never forget this!
		DocumentBuilder builder = null;
			builder = domFactory.newDocumentBuilder();
			Document objSiteDocument = builder.newDocument();
		return objSiteDocument;
	}

	
	static public Element createRootElement(Document objSiteDocument, String strRootTagName) {
		Element objSiteRootElement = objSiteDocument.createElement(strRootTagName);
		objSiteDocument.appendChild(objSiteRootElement);
		return objSiteRootElement;
	}
	
	static public String getIuName(String strName) {
		return strName + ".iu";
	}

	
	static public ArrayList<File> recourseDirFileSearch(String strFileNamePattern, File objDir) {
		ArrayList<File> lstFoundFiles = new ArrayList<File>();
		recourseFileSearch(strFileNamePattern,  objDir, lstFoundFiles);
		return lstFoundFiles;
	}
	
	/**
	 * Matches the pattern against the whole absolute path, not just the file name, so a pattern
	 * for a bare name needs a leading ".*".
	 */
	static void recourseFileSearch(String strFileNamePattern, File objDir, ArrayList<File> lstFoundFiles) {
		File[] objFiles = objDir.listFiles();
		// listFiles gives null for a non-directory or an unreadable directory, which ends that
		// branch quietly.
		if (objFiles == null) {
			return;
		}
		for (int i = 0; i < objFiles.length; i++) {
			File objFile = objFiles[i];
			if (objFile.isDirectory()) {
				recourseFileSearch(strFileNamePattern, objFile, lstFoundFiles);
			} else {
				String strFilename = objFile.getAbsolutePath();
				if (strFilename.matches(strFileNamePattern)) {
					lstFoundFiles.add(objFile);
				}
			}
		}
	}


	public static void prepareDirs(File file) {
		File dir = file.getParentFile();
		mkdir(dir);
	}


	/**
	 * If the first mkdirs fails, it waits 10 seconds and tries once more; a second failure is only
	 * logged, so callers find out when they open the file.
	 */
	static public void mkdir(File dir) {
		if (dir.exists()) {	// OK, all nice
			return;
		}
		if (!dir.mkdirs()) {
            log("WARNING: CANNOT PREPARE DIRS FOR ZIP EXTRACTION: " + dir.getAbsolutePath());
            try {
				Thread.sleep(1000*10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!dir.mkdirs()) {
				log("ERROR: " + "CANNOT PREPARE DIRS FOR ZIP EXTRACTION: " + dir.getAbsolutePath());
			}
        }
	}

	/** stores the input stream to the file; the input stream is left open
	 * @param file
	 * @param is
	 * @throws IOException
	 */
	static public void storeStreamToFile(File file, InputStream is) throws IOException {
		// Parent directories are created first, so the FileOutputStream below can open a file in a
		// new subtree.
		prepareDirs(file);
		int buffSize =  8192;
		// The buffering wrapper is not closed, which keeps the caller's stream open.
		BufferedInputStream bis = new BufferedInputStream(is, buffSize);
		try (
			FileOutputStream fos = new FileOutputStream(file); 
			BufferedOutputStream bos = new BufferedOutputStream(fos, buffSize);
				){
			
			byte[] arrbBuffer = new byte[buffSize];
			int iReadBytes = bis.read(arrbBuffer, 0, buffSize);
			// Stops at a read of 0 as well as -1; a stream that reads 0 before its end would be
			// cut short.
			while (iReadBytes > 0) {		
				bos.write(arrbBuffer, 0, iReadBytes);

				iReadBytes = bis.read(arrbBuffer, 0, buffSize);
			}
		}
			    
	}

	/** changes the content.xml to use compressed content marker
	 * @param docSubRepo
	 */
	public static void adaptXMLForSave(Document docSubRepo) {
		// Assumes the content.xml layout with a properties element under repository.
		String strXpath = "/repository/properties/property";
		try {
			NodeList lstPropertyNodes = searchInXmlNode(docSubRepo, strXpath);
			int iLength = lstPropertyNodes.getLength();
			boolean booSet = false;
			for (int i = 0; i < iLength; i++) {
				final Element el = (Element) lstPropertyNodes.item(i);
				String strName = el.getAttribute(RepoManUtils.NAME_ATTR_NAME);
				if (P2_COMPRESSED_PROP_VAL.equals(strName)) {
					el.setAttribute(RepoManUtils.VALUE_ATTR_NAME, "true");
					booSet = true;
				}
			}
			if (!booSet) {	// SET COMPRESSED PROP VALUE
				// When no p2.compressed property exists, the first matched property's parent is
				// used; with no property at all, item(0) is null and this throws.
				Element elProps = (Element) lstPropertyNodes.item(0).getParentNode();
				
					Element elProperty = docSubRepo.createElement("property");
					elProps.appendChild(elProperty);
					elProperty.setAttribute(RepoManUtils.NAME_ATTR_NAME, P2_COMPRESSED_PROP_VAL);
					elProperty.setAttribute(VALUE_ATTR_NAME, "true");
				
					String strSize = elProps.getAttribute(SIZE_ATTR_NAME);
					// The size attribute must hold a number, since parseInt throws on a missing or
					// empty value; it is raised by one to count the added property.
					int iSize = Integer.parseInt(strSize);
					iSize++;
					elProps.setAttribute(SIZE_ATTR_NAME, String.valueOf(iSize));
					
			}
		} catch (XPathExpressionException e1) {
			e1.printStackTrace();
		}
	}


	/** stores the input stream to a jar file 
	 * @param file
	 * @param is - not closed here, caller should close
	 * @return
	 * @throws IOException
	 */
	static public String storeStreamToJar(File file, InputStream is) throws IOException {
		log("RepoManUtils.storeStreamToJar()BEGIN");
		prepareDirs(file);

		String strAbsolutePath  = file.getAbsolutePath();
		// The output replaces a ".xml" ending with ".jar", while the entry inside keeps the
		// original ".xml" name.
		String strOutAbsolutePath = convertXmlFileNameToJarFileName(strAbsolutePath);

		log("Storring file: " + strOutAbsolutePath);
		FileOutputStream fos = null;
		JarOutputStream jos = null;
			try {
				final File outFile = new File(strOutAbsolutePath);
				fos = new FileOutputStream(outFile);
			    jos = new JarOutputStream(fos);
			    ZipEntry entry = new ZipEntry(file.getName());
			    jos.putNextEntry(entry);
			    byte[] arrbBuffer = new byte[0x1000]; // 4K
				int iReadBytes = 0;
				while ((iReadBytes = is.read(arrbBuffer)) > 0) {
					jos.write(arrbBuffer, 0, iReadBytes);
				}
				return strOutAbsolutePath;
			} finally {
					log("RepoManUtils.storeStreamToJar()FINISHED");
					if (jos != null) {
					    // finish writes the jar's end data; closeEntry after it does nothing more,
					    // and close then also closes the file stream below.
					    jos.finish();
					    jos.closeEntry();
						jos.close();
						jos = null;
					}
					if (fos != null) {
						fos.flush();
						fos.close();
						fos = null;
					}
			}
	}


	public static String convertXmlFileNameToJarFileName(String strAbsolutePath) {
		String strOutAbsolutePath = strAbsolutePath;
		if (strAbsolutePath.endsWith(".xml")) {
			final int length = strAbsolutePath.length();
			// Cuts only the last three characters, so "content.xml" becomes "content.jar"; other
			// names are returned as given.
			strOutAbsolutePath = strAbsolutePath.substring(0, length-3)+"jar";
		}
		return strOutAbsolutePath;
	}


	public static void dumpZipFiles(String strOutAbsolutePath) {
		FileInputStream inputStream = null;
		ZipInputStream zis = null;
		try {
			inputStream = new FileInputStream(strOutAbsolutePath);
			zis = new ZipInputStream(inputStream);
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				String strFileName = ze.getName();
				if (ze.isDirectory()) {
					log("DIR = " + strFileName);
				} else {
					// Reads one entry's content; the reader stops at that entry's end because
					// ZipInputStream reports end of stream per entry.
					String strContent = readStreamToString(zis);
					log(strContent);
				}

				zis.closeEntry();  
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/** extracts the input zip stream to the new target
	 * @param zis
	 * @param dirNewTargetDir
	 * @return content file name
	 * @throws IOException
	 */
	public static String extractZipInputStream(ZipInputStream zis, File dirNewTargetDir) throws IOException {
		ZipEntry ze = null;
		String strContentFileName = "";
		while ((ze = zis.getNextEntry()) != null) {
			final String strFileName = ze.getName();
			if (ze.isDirectory()) {
				// Directory entries are resolved through the same containment check as file
				// entries, so a directory cannot be created outside the target either.
				File dir = resolveZipEntryFile(dirNewTargetDir, strFileName);
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						log("ERROR: CANNOT CREATE TARGET DIR FOR ZIP EXTRACTION: '" + dir.getAbsolutePath()+'\'');
					}
				}
			} else {
				// The entry stream is passed open; storeStreamToFile leaves it open so closeEntry
				// and getNextEntry can continue with the next entry.
				storeStreamToFile(resolveZipEntryFile(dirNewTargetDir, strFileName), zis);
				if (isRepoContent(strFileName)) {
					// When several content or artifact files exist, the last one met in stream
					// order is returned; an empty string means none was found.
					strContentFileName = strFileName;
				}
				
			}
			zis.closeEntry();  
		}
		return strContentFileName;
	}
	
	/** resolves the zip entry name against the target directory; the result must lie inside the target directory
	 * @param dirTarget
	 * @param strEntryName
	 * @return file for the zip entry
	 * @throws IOException
	 */
	private static File resolveZipEntryFile(File dirTarget, String strEntryName) throws IOException {
		File file = new File(dirTarget, strEntryName);
		// A null target resolves against the working directory; comparing canonical paths rejects
		// entry names such as "../x" that would escape the target.
		String strBase = (dirTarget == null ? new File("") : dirTarget).getCanonicalPath();
		String strPath = file.getCanonicalPath();
		// The separator is appended so that a sibling like "/tmp/outX" is not accepted as lying
		// inside "/tmp/out".
		String strBasePrefix = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;
		// The target itself is allowed so that a directory entry naming the root does not throw.
		if (!strPath.equals(strBase) && !strPath.startsWith(strBasePrefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + strEntryName);
		}
		return file;
	}
	
	
	/** extracts the input zip stream to the new target. It will return the location of p2BMs within the archive
	 * @param zis
	 * @param targetDir
	 * @return list of location of content.xml files which indicate a p2 metadata location.
	 * @throws IOException
	 */
	public static Set<File> extractP2BMs(ZipInputStream zis, File targetDir) throws IOException {
		// A directory counts as a repository only when two repo content files with the same
		// extension are found in it, e.g. content.jar followed by artifacts.jar.
		Set<File> foundRepositories = new HashSet<>();
		ZipEntry ze = zis.getNextEntry();
		Map<String, String> dirExtMapping = new HashMap<>();
		while (ze != null) {
			final String strFileName = ze.getName();
			if (ze.isDirectory()) {
				File dir = resolveZipEntryFile(targetDir, strFileName);
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						log("ERROR: CANNOT CREATE TARGET DIR FOR ZIP EXTRACTION: '" + dir.getAbsolutePath()+'\'');
					}
				}
			} else {
				File extractedFile = resolveZipEntryFile(targetDir, strFileName);
				storeStreamToFile(extractedFile, zis);
				if (isRepoContent(strFileName)) {
					String directoryName = extractedFile.getParentFile().getAbsolutePath();
					// we store whether the previous found directory had
					// an extension that is the same as this.
					// So if we find a match in record we have found a repo.
					String fileExt = getFileExtension(strFileName);
					// The lookup happens before the put, so the first file in a directory never
					// matches on its own; a second file with the same extension does.
					if (fileExt.equals(dirExtMapping.get(directoryName))) {
						foundRepositories.add(extractedFile.getParentFile());
					}
					// Only the most recent extension per directory is kept, so xml, jar, xml in
					// one directory never pairs the two xml files.
					dirExtMapping.put(extractedFile.getParentFile().getAbsolutePath(), fileExt);
				}
			}
			zis.closeEntry();
			ze = zis.getNextEntry();
		}
		return foundRepositories;
	}
	
	/**
	 * Matches either a bare name at the zip root or a name ending in "/" plus the file name, so a
	 * name like "mycontent.xml" does not match.
	 */
	public static boolean isRepoContent(String strZipEntryFileName) {
			// TODO WHICH PRIORITY - JAR or XML
		return CONTENT_XML.equals(strZipEntryFileName) || 
				CONTENT_JAR.equals(strZipEntryFileName) ||
				strZipEntryFileName.endsWith('/'+CONTENT_XML) || 
				strZipEntryFileName.endsWith('/'+CONTENT_JAR)||
				ARTIFACT_XML.equals(strZipEntryFileName) || 
				ARTIFACT_JAR.equals(strZipEntryFileName) ||
				strZipEntryFileName.endsWith('/'+ARTIFACT_XML) || 
				strZipEntryFileName.endsWith('/'+ARTIFACT_JAR);
	}

	/**
	 * Applies the same pairing rule as extractP2BMs, but on the zip directory listing without
	 * extracting anything.
	 */
	public static boolean isRepository(ZipFile zip) {
		// RULE: if we find two repo content entries (content/artifacts) with the same
		// extension in the same directory of the zip, then we have a repository
		Enumeration<? extends ZipEntry> zipEntries = zip.entries();
		
		Map<String,String> dirExtMapping = new HashMap<>();

		while(zipEntries.hasMoreElements()) {
			ZipEntry zipEntry = zipEntries.nextElement();
			if(zipEntry == null) {
				continue;
			}
			String entryName = zipEntry.getName();
			if(isRepoContent(zipEntry.getName())) {
				int idx = entryName.lastIndexOf('/');

				// Entries at the zip root have no '/', so index 0 gives the empty string as their
				// directory key.
				idx = idx == -1 ? 0 : idx;
				String directory = entryName.substring(0, idx);
				String fileExtension = getFileExtension(entryName); 

				// Returns on the first pair found; later entries are not examined.
				if(dirExtMapping.containsKey(directory) && dirExtMapping.get(directory).equals(fileExtension)) {
					return true;
				}
				dirExtMapping.put(directory,fileExtension);
			}
		}
		return false;
	}

	/**
	 * Returns the text after the last dot, or "" when there is none; "a.b/content" would give
	 * "b/content".
	 */
	public static String getFileExtension(String filename) {
		int idx = filename.lastIndexOf('.');
		String ext = "";
		if (idx != -1) {
			ext = filename.substring(idx+1);
		}
		return ext;
	}
	
	/** parses xml file
	 * @param strXmlFileName
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Document parseXml (String strXmlFileName) throws ParserConfigurationException, SAXException, IOException {
		javax.xml.parsers.DocumentBuilderFactory domFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		return builder.parse(strXmlFileName);
	}

	public static Document parseInputStream(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder		docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(is);
		return doc;
	}
	
	/** reads input stream to string
	 * @param objInputStream
	 * @return
	 * @throws IOException
	 */
	public static String readStreamToString(InputStream objInputStream) throws IOException {
		final StringBuffer sb = new StringBuffer();
		// Uses the platform default charset and turns each line break into the system separator,
		// so the text can differ from the raw bytes.
		final BufferedReader objInBufferedReader = new BufferedReader(new InputStreamReader(objInputStream));
		final String strNewLine = System.getProperty("line.separator");
		String strLine = objInBufferedReader.readLine();
		while (strLine != null) {
		    sb.append(strLine);
		    sb.append(strNewLine);
			strLine = objInBufferedReader.readLine();
		}
		return sb.toString();
	}
	
	/** reads file to string
	 * @param strFileName
	 * @return
	 * @throws IOException
	 */
	public static String readFileToString(String strFileName) throws IOException {
		// The file stream opened here is never closed by this method.
		return RepoManUtils.readStreamToString(new FileInputStream(strFileName));
	}
	
	static public void dumpMap(Map properties, PrintStream out) {
		Collection keys = properties.keySet();
		for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
			Object key = iterator.next();
			Object object = properties.get(key);
			out.println(key + " = " + object);
		}
	}

	static void dumpMap(Map hmSandboxProductsVers) {
			dumpMap(hmSandboxProductsVers, System.out);
	}
	
	static public void dumpArray(Object[] arr) {
		for (Object obj : arr) {
			log(obj.toString());
		}
	}

	/**
	 * /repository
	 * /properties
	 * /property[@name='p2.compressed']
	 * /property[@name='email.host']
	 * @param doc
	 * @param strXpathSearch
	 * @return
	 * @throws XPathExpressionException 
	 */
	public static NodeList searchInXmlNode(Object doc, String strXpathSearch) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
				
		XPathExpression expr = xpath.compile(strXpathSearch); 
		Object result = expr.evaluate(doc, XPathConstants.NODESET);
		NodeList nodes = (NodeList) result;

		return nodes;
	}
	
	/** searches the object (Node|Document) for the xPath expression
	 * @param doc
	 * @param xpathExpr
	 * @return
	 * @throws XPathExpressionException
	 */
	public static NodeList searchInXmlNode(Object doc, XPathExpression xpathExpr) throws XPathExpressionException {
		
		Object result = xpathExpr.evaluate(doc, XPathConstants.NODESET);
		NodeList nodes = (NodeList) result;

		return nodes;
	}
	
	static public String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			Writer writer = new StringWriter();
	
			char[] buffer = new char[1024*4];
			// Always reads as UTF-8 and closes the given stream, even when the read fails.
			try {
				Reader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return writer.toString();
		} else {
			return "";
		}

	}

	public static String calcMD5Sum(File file) throws NoSuchAlgorithmException, IOException {
		
		MessageDigest md5Digest = MessageDigest.getInstance("MD5");
		
		//Get the checksum
		byte[] buffer = new byte[16384];
		try (InputStream is = new FileInputStream(file)){
			int bytesRead = 0;
			while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
				md5Digest.update(buffer, 0, bytesRead);
			}
		}
		byte[] md5Bytes = md5Digest.digest();

        //Convert it to hexadecimal format
        StringBuilder sb = new StringBuilder();
        for(int i=0; i< md5Bytes.length ;i++)
        {
           // Each byte is masked to 0..255 and padded to two hex digits, so a 16-byte MD5 always
           // gives 32 characters.
           String hex=Integer.toHexString(0xff & md5Bytes[i]);
           if(hex.length()==1) sb.append('0');
           sb.append(hex);
        }
        return sb.toString();
	}

	public static Element dumpNodeAttribs(Node obj) {
		final Element item = (Element) obj;
			dumpElementAttribs(item);
		return item;
	}

	public static void dumpElementAttribs(Element item) {
		dumpNamedNodeMap(item.getAttributes());
	}

	public static void dumpNamedNodeMap(NamedNodeMap objNamedNodeMap) {
		int iLength = objNamedNodeMap.getLength();
		for (int i = 0; i < iLength; i++) {
			String strItem = objNamedNodeMap.item(i).toString();
			log(strItem);
		}
	}

	public static void transformDom(Document doc, OutputStream fos) throws FileNotFoundException, TransformerException {
		DOMConfiguration docConfig = doc.getDomConfig();
		// The infoset setting is applied before normalizeDocument so that normalisation follows
		// it.
		docConfig.setParameter("infoset",Boolean.TRUE);
		doc.normalizeDocument();
		transformDom((Node)doc,fos);
	}
	
	public static void transformDom(Node node, OutputStream fos) throws FileNotFoundException, TransformerException {
		String strCopyXML = "CopyXML.xsl";;

		final DOMSource objDOMSource = new DOMSource(node);
		TransformerFactory objTransformerFactory = TransformerFactory.newInstance();
		// The stylesheet is loaded from the classpath; if it is absent the stream is null and
		// creating the transformer fails.
		InputStream objInputStream = RepoManUtils.class.getClassLoader().getResourceAsStream(strCopyXML);
		final StreamSource objStyleSheetStreamSource = new StreamSource(objInputStream);

		Transformer tr = objTransformerFactory.newTransformer(objStyleSheetStreamSource);
		
		tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		tr.setOutputProperty(OutputKeys.METHOD, "xml");
		tr.setOutputProperty(OutputKeys.INDENT, "yes");
		tr.setOutputProperty(OutputKeys.METHOD, "xml");
		tr.setOutputProperty(OutputKeys.INDENT, "yes");
		tr.setOutputProperty("{http://xml.apache.org/xslt}content-handler", "org.apache.xalan.serialize.SerializerToXML");
		tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

		final StreamResult objStreamResult = new StreamResult(fos);
		tr.transform(objDOMSource, objStreamResult);
		
		
	}

	/** loads properties file like text.
	 * @see {@link RepoManUtils#loadPropertiesFileLikeText(InputStream, Properties)}
	 * @param strProductPropertiesFilename - file to load
	 * @return
	 * @throws IOException
	 */
	public static Properties loadProperties(String strProductPropertiesFilename) throws IOException {
		Properties prop = new Properties();
		InputStream in = new FileInputStream(strProductPropertiesFilename);		
		RepoManUtils.loadPropertiesFileLikeText(in,prop);
		return prop;
	}
	
	/** loads properties stream like text 
	 * i.e. it allows the usage of comments ( string starting with '#'). <br> 
	 * 	Closes the input stream when done.
	 * @param is - input stream
	 * @param objProperties - output collection
	 */
	public static void loadPropertiesFileLikeText(InputStream is, Properties objProperties) {
	
		// try-with-resources closes the reader, which also closes the caller's stream.
		try (InputStreamReader		isr = new InputStreamReader(is);
			BufferedReader	in = new BufferedReader(isr)){		
			String readLine = in.readLine();
			while (readLine != null) {
				readLine = readLine.trim();
				// Splits at the first '=', so values may hold further '=' signs; the key and value
				// are taken from the trimmed line as they stand.
				final int indexEq = readLine.indexOf('=');
				// Blank lines, lines starting with '#' and lines without '=' are skipped; read
				// errors are printed and the properties read so far are kept.
				if (!readLine.isEmpty() && readLine.charAt(0) != '#' && indexEq != -1) {
							// 1. add non empty strings only
							// 2. do not continue with comment lines
							// 3. do not add without value 
					String strKey = readLine.substring(0, indexEq);
					String strVal = readLine.substring(indexEq+1);
					objProperties.put(strKey, strVal);
				}
				readLine = in.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** deletes the file, logs the failure
	 * @param f
	 * @return true if the file was deleted
	 */
	public static boolean delFile(File f)
	{
		
		if(!f.delete())
		{
			log("CANNOT DELETE FILE:"+f.getAbsolutePath());
			return false;
		}
		return true;
	}
	
	public static boolean removeDir(File dir)
	{
		boolean booRet = false;
		File listFiles[] = dir.listFiles();
		
		// might be that there are no files at all
		// in this case just delete the empty dir
		// and return..
		if(listFiles == null)
		{
			// listFiles is null for a plain file too, so a file passed here is deleted directly.
			return dir.delete();
		}
		
		for (File f : listFiles)
		{
			if(f.isFile())
			{
				if(delFile(f))
					booRet = true;
			}
			else if(f.isDirectory())
			{
				if(removeDir(f))
					booRet = true;
			}
		}
		boolean booDeleted = dir.delete();
		// Returns true if anything inside was deleted or the directory itself was; it can be true
		// while the directory still exists.
		if(!booRet && booDeleted)
		{
			booRet = true;
		}
		return booRet;
	}

	/** creates a metadataRepository document with repository root element and timestamp property
	 * @return
	 * @throws ParserConfigurationException
	 */
	public static Document createEmptyMetadataDoc() throws ParserConfigurationException {
		Document xmlDocument = newXmlDocument();
		ProcessingInstruction processingInstruction = xmlDocument.createProcessingInstruction("metadataRepository", "version='1.1.0'");
			xmlDocument.appendChild(processingInstruction);
		Element rootElement = createRootElement(xmlDocument, "repository");
			rootElement.setAttribute("name", "Software AG Repository");
			rootElement.setAttribute("type", "com.zallador.plm.sd.repository.productMetadataRepository");
			rootElement.setAttribute("version", "1.0.0");
		addTimeStampProperty(xmlDocument, rootElement);
		return xmlDocument;
	}

	/** creates an empty document of type metadataRepository - 
	 * i.e. wihtout timestamp property
	 * @return
	 * @throws ParserConfigurationException
	 */
	public static Document createMetadataEmptyDoc() throws ParserConfigurationException {
		return createEmptyDoc("metadataRepository","com.zallador.plm.sd.repository.productMetadataRepository");
	}
	
	/** adds a properties element with the p2.timestamp property to the root element
	 * @param xmlDocument
	 * @param rootElement
	 */
	public static void addTimeStampProperty(Document xmlDocument, Element rootElement) {
		Element elemProps;
		Element elemProp;
		elemProps = xmlDocument.createElement("properties");
		rootElement.appendChild(elemProps);
		
		elemProp = xmlDocument.createElement("property");
		elemProps.appendChild(elemProp);
		elemProp.setAttribute("name", "p2.timestamp");
		elemProp.setAttribute("value", String.valueOf(System.currentTimeMillis()));

		elemProps.setAttribute("size","1");
	}
	
	public static Document createEmptyDoc(String metadataType, String productRepositoryType) throws ParserConfigurationException {
		Document xmlDocument = newXmlDocument();
		// The second parameter is not used; only the processing instruction is added, with no root
		// element.
		ProcessingInstruction processingInstruction = xmlDocument.createProcessingInstruction(metadataType, "version='1.1.0'");
		xmlDocument.appendChild(processingInstruction);
		return xmlDocument;
	}
	
	/** Create a new <code>Element</code> root element <code>repository</code> and populates its
	 * attibutes following the repository specification.
	 * @param doc
	 * @param productRepositoryType
	 * @return
	 */
	public static Element createRepositoryElement(Document doc, String productRepositoryType) {
		Element rootElement = doc.createElement("repository");
		Map<String,String> properties = new HashMap<>();
		properties.put("name", "Software AG Repository");
		properties.put("type", productRepositoryType);
		properties.put("version", "1.0.0");
		addElementAttributes(rootElement, properties);
		return rootElement;
	}
	
	/** Create a new property <code>Element</code> and adds the
	 *  atributes from the <code>entry</code>
	 * @param doc
	 * @param e - repo property
	 * @return
	 */
	public static Element createPropertyElement(Document doc, Map.Entry<String, String> e) {
		Element element = doc.createElement("property");
		Map<String,String> properties = new HashMap<>();
		properties.put("name", e.getKey());
		properties.put("value", e.getValue());
		addElementAttributes(element, properties);
		return element;
	}
	
	/** Transforms a <code>rootElement</code> into a valid repository element with
	 * the collection of <code>repositoryProperties</code> as sub elements.
	 * @see #createRepositoryElement(Document, String)
	 * @param doc Document to add the resulting Node to. The root element
	 * of the document must be the <code>rootElement<code>
	 * @param rootElement the root element of the document, should be a valid repository
	 * such as the one created in {@link #createRepositoryElement(Document, String)}
	 * @param repositoryProperties map entries that will be added as repository property
	 * elements. The properties are in read only mode
	 * @return the Document where the repository element was appended
	 */
	public static Document populateRepositoryElement(Document doc, Element rootElement, Map<String, String> repositoryProperties) {
		Element propertiesElement = doc.createElement("properties");
		// The size is always set to 3, whatever the number of entries in the map.
		propertiesElement.setAttribute("size", "3");
		// appendChild returns the node it added, so the properties element ends up under the root
		// element, which becomes the document's root.
		Node properties = doc.appendChild(rootElement).appendChild(propertiesElement);
		repositoryProperties.entrySet().stream().forEach(e -> {
			properties.appendChild(createPropertyElement(doc, e));
		});
		return doc;
	}
	
	/** this method adds attributes in the {@code properties} map to the specified element {@code element}
	 * 
	 * @param element element to add attributes to
	 * @param properties mapping of attribute names and their values
	 */
	public static void addElementAttributes(Element element,
			Map<String, String> properties) {
		properties.entrySet().stream().forEach(e -> {
			element.setAttribute(e.getKey(), e.getValue());
		});
	}

	public static Element addUnitsElement(Document doc) {
		Element elemUnits = doc.createElement(UNITS_TAG_NAME);
		Element elemRoot = doc.getDocumentElement();
		elemRoot.appendChild(elemUnits);
		return elemUnits;
	}
	
	/** inserts the filter -> output mapping
	 * @param xmlDocument - dom referenced document
	 * @param rootElement - root element of the xml document, where the mapping element will be inserted
	 * @param defaultMapping - filter output map or null for default mapping
	 */
	public static void addMapping(Document xmlDocument, Element rootElement, Map<String, String> defaultMapping) {
		if (defaultMapping == null) {
			defaultMapping = getDefaultArtifactMapping();
		} 
		
		Element elemMappings = xmlDocument.createElement("mappings");
		rootElement.appendChild(elemMappings);
		Set<Map.Entry<String, String>> mappingEntries = defaultMapping.entrySet();
		Element elemRule = null;
		for (Map.Entry<String, String> entry : mappingEntries) {
			String filter = entry.getKey();
			String output = entry.getValue();
			elemRule = xmlDocument.createElement("rule");
			elemMappings.appendChild(elemRule);
			elemRule.setAttribute("filter", filter);
			elemRule.setAttribute("output", output);
		}
		
		// The size attribute is the number of rules written.
		elemMappings.setAttribute(SIZE_ATTR_NAME, Integer.toString(mappingEntries.size()));		
	}
	
	/** creates default filter-output mapping 
	 * @param xmlDocument
	 * @param rootElement
	 */
	public static void addMapping(Document xmlDocument, Element rootElement) {
		addMapping(xmlDocument, rootElement, null);
	}
	/**
	 * @return the default filter -> output artifact mapping
	 */
	public static Map<String, String> getDefaultArtifactMapping() {
		// The shared mapping is filled on first use; the same map is returned each time, so
		// changes by a caller are seen by all later callers.
		if (filterOutputMapping.isEmpty()) {
			
			filterOutputMapping.put("(& (classifier=colliding.osgi.bundle))", 
					"${repoUrl}/${subdir}/plugins/${id}_${version}.jar");
			filterOutputMapping.put("(& (classifier=colliding.binary))", 
					"${repoUrl}/${subdir}/binary/${id}_${version}");
			filterOutputMapping.put("(& (classifier=colliding.org.eclipse.update.feature))", 
					"${repoUrl}/${subdir}/features/${id}_${version}.jar");
			filterOutputMapping.put("(& (classifier=osgi.bundle))", 
					"${repoUrl}/${subdir}/plugins/${id}_${version}.jar");
			filterOutputMapping.put("(& (classifier=binary))", 
					"${repoUrl}/${subdir}/binary/${id}_${version}");
			filterOutputMapping.put("(& (classifier=org.eclipse.update.feature))", 
					"${repoUrl}/${subdir}/features/${id}_${version}.jar");
			filterOutputMapping.put("(& (classifier=meta.xml))", 
					"${repoUrl}/${subdir}/"+CONTENT_XML);
			filterOutputMapping.put("(& (classifier=meta.jar))", 
					"${repoUrl}/${subdir}/"+CONTENT_JAR);
			filterOutputMapping.put("(& (classifier=artifacts.xml))", 
					"${repoUrl}/${subdir}/"+ARTIFACT_XML);
			filterOutputMapping.put("(& (classifier=artifacts.jar))", 
					"${repoUrl}/${subdir}/"+ARTIFACT_JAR);
					
		}
		return filterOutputMapping;
	}
	
	
	public static String trimWhiteSpaces(String strOsBms) {
		if(strOsBms==null)	// SAFE CALL MODE
			return null;
		
		return strOsBms.replaceAll("\\s", "");
	}


	public static String convertListToComaSepString(Object lst) {
		String str = lst.toString();
		// Strips the first '[' and last ']' from a list's toString form, and all whitespace is
		// then removed, so "[a, b]" becomes "a,b".
		str = str.replaceAll("(.*)\\[(.*)\\](.*)", "$1$2$3");
		str = trimWhiteSpaces(str);
		return str;
	}
	
	
	@Deprecated
	public static boolean isExecutedInOsgi(Object objMyObject)
	{ return isExecutedInOsgi();}	//inverted dependency
	
	public static boolean isExecutedInOsgi() {
		// Treated as running under OSGi only when the "osgi.ws" system property is set to a
		// non-empty value.
		return !System.getProperty("osgi.ws","").isEmpty();
	}
	
	
	public static void log(Object obj) {
		log(obj.toString());
	}

	public static void log(String strMessage) {
		// Logs go through the reflected traceString method of the set logger; reflection failures
		// are printed and the message is lost.
		if (isExecutedInOsgi() && m_logger != null) {
			try {
				invokeMethod(m_logger, "traceString", new Object[]{strMessage});
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println(strMessage);
		}
	}
	
	private static RepoManUtils m_instance;
	private static Object m_logger;

	private static RepoManUtils getInstance() {
		if(m_instance == null)
			m_instance = new RepoManUtils();
		return m_instance;
	}


	public static void setLogger(Object logger) {
		m_logger = logger;
	}

	/** invokes method calculates parameters classes.
	 * Usefull to invoke Osgi methods, and same class arguments . ie. byte Vs Byte,
	 * Caution! when primitive types are passed as arguments of the method the
	 * parameters should be the Object equivalent ie (byte -> Byte)
	 * @param objMethodOwner
	 * @param strMethodName
	 * @param arrParams - object arguments
	 * @return
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static Object invokeMethod(Object objMethodOwner, String strMethodName, Object[] arrParams) throws SecurityException, NoSuchMethodException,
	IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Class objClass = objMethodOwner.getClass();
		return invokeMethod(objClass, objMethodOwner, strMethodName, arrParams);
	}

	public static Object invokeMethod(Class objClass, Object objMethodOwner, String strMethodName, Object[] arrParams) throws SecurityException, NoSuchMethodException,
	IllegalArgumentException, IllegalAccessException, InvocationTargetException {

		Class[] arrParamClasses = getParamClasses(arrParams);
		final Method method = objClass.getMethod(strMethodName,arrParamClasses);
		return method.invoke(objMethodOwner, arrParams);
	}


	public static Class[] getParamClasses(Object[] arrParams) {
		if (arrParams == null) {
			return new Class[]{};
		}
		int iLength = arrParams.length;
		Class[] arrParamClasses = new Class[iLength];
		for (int i = 0; i < iLength; i++) {
			Object obj = arrParams[i];
			// Parameter types come from the runtime classes of the arguments, so a null argument
			// throws and primitive-parameter methods are not found.
			arrParamClasses[i] = obj.getClass();
		}
		return arrParamClasses;
	}


	static public void dumpCollection (Collection col) {
		for (Iterator iterator = col.iterator(); iterator.hasNext();) {
			Object str = iterator.next();
				System.out.println(str.toString());
		}
	}
	
	/**
	 * compares two versions of sag products component by component (separated by dots)
	 * 
	 * @param ver1 Product 1 version to compare
	 * @param ver2 Product 2 version to compare to
	 * 
	 * @return Returns the comparison difference: 0 : equal, > 0 : ver1 > ver2, < 0 : ver1 < ver2
	 */
	static public int compareSagVersion(String ver1, String ver2) {
		
		// Components that cannot be parsed are logged and skipped.

		String[] aVer1 = ver1.trim().split("\\.");
		String[] aVer2 = ver2.trim().split("\\.");
		// Only the common leading components are compared, so "1.2" and "1.2.5" are equal;
		// components that fail to parse are logged and skipped.
		for (int i = 0; i < aVer1.length && i < aVer2.length; i++) {
			try {
				// Subtraction gives the sign; values far apart near the int limits could overflow.
				int result = Integer.parseInt(aVer1[i]) - Integer.parseInt(aVer2[i]);
				if (result == 0)
					continue;
				else
					return result;
			} catch (NumberFormatException nfe) {
				RepoManUtils.log("Cannot parse object: " + ver1 + " or " + ver2 + " Reason: " + nfe);
			}
		}

		return 0;
	}
	
	/** reads  the feature.jar
	 * @param unitData
	 * @param lstIus
	 * @param objInputStream
	 */
	public static void getFeatureIusForPropIu(UnitData unitData, Collection<UnitData> lstIus, InputStream  objInputStream) {
		JarInputStream jis = null;
		try {
			jis = new JarInputStream(objInputStream);
			ZipEntry je = null;
			while ((je = jis.getNextEntry()) != null) {
				// Only the first feature.xml entry is read; the loop stops after it.
				if (RepoManUtils.FEATURE_XML.equals(je.getName())) {
											// BINGO
					colectIusFromFeatureXml(jis,unitData,lstIus);
					break;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}	catch (ParserConfigurationException e) {
			e.printStackTrace();
		}	catch (SAXException e) {
			e.printStackTrace();
		}
		catch (XPathExpressionException e) {
			e.printStackTrace();
		}	 finally {
			if (jis != null) {
				try {
					jis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}


	/** colects iUs from feature xml and adds them to the <code>lstIus</code>
	 * @param jis
	 * @param unit
	 * @param lstIus
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws XPathExpressionException 
	 */
	public static void colectIusFromFeatureXml(JarInputStream jis,
			UnitData unit, Collection<UnitData> lstIus)
			throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		
		final Document docFeatures = parseInputStream(jis);
		// The unit's id and version are put into the XPath unescaped, so a double quote in either
		// breaks the expression.
		final String strXpath = "//"+RepoManUtils.FEATURE_TAG_NAME+"[@"+RepoManUtils.ID_ATTR_NAME+"=\""+unit.getId()+"\"][@"+RepoManUtils.VERSION_ATTR_NAME+"=\""+unit.getVersion()+"\"]/"+RepoManUtils.INCLUDES_TAG_NAME;
		final NodeList lstNodes = searchInXmlNode(docFeatures,strXpath);
		final int iLength = lstNodes.getLength();
		for (int i = 0; i < iLength; i++) {
			final Element e = (Element) lstNodes.item(i);
			lstIus.add(new UnitData(e.getAttribute(RepoManUtils.ID_ATTR_NAME),e.getAttribute(RepoManUtils.VERSION_ATTR_NAME)));
		}
	}

	/**
	 * This method reads a list of elements separated by comma (,) and returns
	 * a list of the elements found, skipping blank elements
	 * @param commaSeparatedList list of values separated by comma (,)
	 * @return list of the non blank strings
	 */
	public static List<String> convertCommaSepToList(String commaSeparatedList) {
		if(commaSeparatedList == null || commaSeparatedList.trim().isEmpty()) {
			return new ArrayList<String>();
		}

		String[] array = commaSeparatedList.split(",");
		int arrLen = array.length;
		if(arrLen == 0) {
			return new ArrayList<String>();
		}
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < arrLen; i++) {
			String value = array[i];
			if(value != null && !value.trim().equals("")) {
				// Non-blank values are added untrimmed, so " a" keeps its leading space.
				result.add(value);
			}
		}
		return result;
	}

	/**
	 * This method receive a group of add products and a group of delete products
	 * and return a list of those products in both input groups to be removed. The method is 
	 * able to detect the duplication in terms of names and versions of the products received
	 * @param addProducts text with the collection of products in the 'add' group
	 * @param delProducts text with the collection of products in the 'delete' group
	 * @return a list of the products in both groups that should be added and delete to the 
	 * virtual product request.
	 */
	public static Set<String> removeDuplicateAddRemoveProducts(List<String> addProducts,
			List<String> delProducts) {
		// If either list is empty, an empty set is returned and delProducts is left unchanged.
		if(addProducts.isEmpty() || delProducts.isEmpty()) {
			return new HashSet<String>();			
		}
		Iterator<String> it1 = addProducts.iterator();
		Set<String> result = new HashSet<String>();
		while (it1.hasNext()) {
			String addPrd = it1.next();
			
			Iterator<String> it2 = delProducts.iterator();
			while (it2.hasNext()) {
				String delPrd = it2.next();
				
				// A delete entry matches when it shows up as a whole path segment, e.g. "abc"
				// matches ".../abc/..." but not ".../abcd/...".
				if(addPrd.contains(String.format("/%s/", delPrd))) {
					result.add(delPrd);
				}
			}
		}
		// Matched entries are removed from the caller's delete list, so the list must allow
		// changes.
		delProducts.removeAll(result);

		return result;
	}
	
	/**
	 * This method received as an attribute a version string in any of the accepted version mask
	 * from the BAMS system and return an array of strings with the version components in the
	 * following order: [Major, Minor, Micro, Service Pack, Build, Year, Month, Day, Build Name]
	 * This method is compatible with all versions masks received: 
	 * 1. Major = N1
	 * 2. Major = N1.N2
	 * 3. Major = N1.N2.N3
	 * 4. Major = N1.N2.N3.N4
	 * 5. Major = N1.N2.N3.N4.N5
	 * 6. Major = yyyy.mm.dd
	 * 7. Major = DD.MM.YYYY
	 * 8. Major = YYYY.MM.DD.Build
	 * 9. Major = DD.MM.YYYY.Build
	 *10. Major = MM.DD.YYYY.Build
	 * 
	 * Where Nx are number portion of each component on the version, the component are separated
	 * with dots '.'. Also any of the components Major, Minor, Micro, Service Pack and BUild could be missed,
	 * but always in this precise order of the accepted formats specified.
	 * 
	 * @param version the version string received
	 * @return the array ot the version components according to the format accepted. The positions
	 * of the components not on the input version are defaulted to 0 if they are numbers and "" of they are text
	 * 
	 */
	public static String[] extractVersionStrings(String version) {
		
		// Constants that define the index on the input array to the output array
		final int MAJOR_I = 0;
		final int MINOR_I = 1;
		final int MICRO_I = 2;
		final int SP_I = 3;
		final int BUILD_I = 4;
		final int DAY_I = 5;
		final int MONTH_I = 6;
		final int YEAR_I = 7;
		final int BUILD_NAME_I = 8;
		
	    // Value to return when the version is null or empty
	    String[] retArray = {"0","0","0","0","0","0","0","0",""};
		if(version == null || version.equals("")){
			return retArray;
		}
		//Position on the string of the current character
		int stringIndex = 0;
		//Position on return array that will be modified
		int retIndex = -1;
		//Temporary variable to store value to be stored in the array
		StringBuffer sB = null;
		//Store the sB at the end of the while loop iteration
		boolean storeSB = true;								

		// retIndex -1 skips leading non-digits; the loop ends when the input runs out or the build
		// name slot has been filled.
		while(stringIndex < version.length() && retIndex < 9) {
			sB = new StringBuffer();
			storeSB = true;
			switch(retIndex) {
			case -1 :
				// get position of the first character number
				storeSB = false;
				while(stringIndex < version.length() && !Character.isDigit(version.charAt(stringIndex))) {
					stringIndex++;
				}
				retIndex++;
				break;
			case BUILD_NAME_I :	
				// add the rest of the String to the Build Name 
				while(stringIndex < version.length() && Character.isWhitespace(version.charAt(stringIndex))) {
					stringIndex++;
				}
				if(stringIndex < version.length()) {
					sB.append(version.substring(stringIndex));
				}
				break;
			case MAJOR_I :
			case MINOR_I :
			case MICRO_I :
			case SP_I :
			case BUILD_I :
				// until white space or dot, add to current sB
				while(stringIndex < version.length()) {
					if(Character.isDigit(version.charAt(stringIndex))) {
						sB.append(version.charAt(stringIndex));
						stringIndex++;
						continue;
					}
					if(Character.isWhitespace(version.charAt(stringIndex))) {
						// set the build name
						if(sB.length() != 0) {retArray[retIndex] = sB.toString();}
						storeSB = false;
						// Whitespace ends the number part at once; setting index 5, then adding
						// one through storeSB false, leaves 5, and the day and month cases then
						// read the text after it.
						retIndex = 5; 	// finish number processing
						break;
					} 
					
					// next character
					stringIndex++;
					// A non-digit such as '.' ends the current component; it is consumed and the
					// collected digits are stored below.
					break;
				} 
				break;
			case DAY_I :
			case MONTH_I :
				// add the two first digits found to the current sB
				while(stringIndex < version.length() && sB.length() < 2) {
					if(Character.isDigit(version.charAt(stringIndex))) {
						sB.append(version.charAt(stringIndex));
					}
					stringIndex++;
				}
				// A day or month needs two digits; otherwise the rest goes to the build name, e.g.
				// "10.1 b" keeps only major 10 and minor 1.
				if(sB.length() != 2) {
					// this is a Major version only
					storeSB = false; 	// avoid to add the sb to the array
					retIndex = BUILD_NAME_I;
				} 
				break;
			case YEAR_I :
				// add item on the blocks to the year to complete 4 digits if input is 2
				while(stringIndex < version.length() && sB.length() < 4 && Character.isDigit(version.charAt(stringIndex))) {
					sB.append(version.charAt(stringIndex));
					stringIndex++;
				} 
				// Two-digit years get a "20" prefix, e.g. "13" becomes "2013".
				if(sB.length() == 2) {
					// this must be the year and it is 2 digits
					sB.insert(0, "20");
				} else {
					if(sB.length() != 4) {
						// The block is not a valid year
						storeSB = false;
						retIndex++;
					}
				}
				break;
			}
			if(storeSB) {
				// Set the string found in the appropriate position
				if(sB.length() != 0) {retArray[retIndex] = sB.toString();}
				retIndex++;
			}
		}

		// reorder the date components to year, month, day
			String month = retArray[DAY_I];
			String day = retArray[MONTH_I];
			String year = retArray[YEAR_I];

			retArray[DAY_I] = year;
			retArray[MONTH_I] = month;
			retArray[YEAR_I] = day;
		if(retArray[BUILD_NAME_I].length() != 0) {
			retArray[BUILD_NAME_I] = retArray[BUILD_NAME_I].trim();
		}
		return retArray;
	}

	/** return set of properties key value from the xml document. The selection is based on <code>xpath</code>
	 * The keys and values are attributes
	 * 
	 * @param doc
	 * @param xpath
	 * @param keyAttribute
	 * @param valueAttribute
	 * @return
	 * @throws XPathExpressionException
	 */
	public static Map<String,String> getAttributesOfXmlNode(Document doc, String xpath, String keyAttribute, String valueAttribute) throws XPathExpressionException {
		NodeList nodes = RepoManUtils.searchInXmlNode(doc, xpath);
		Map<String,String> properties = new HashMap<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element)nodes.item(i);
			// Only element nodes are expected; a non-element node would throw at the cast first.
			if (node!=null) {
			properties.put(node.getAttribute(keyAttribute),node.getAttribute(valueAttribute));
			}
		}
		return properties;
	}
	
	
	
	/** calculates the SHA-256 signature of the stream.
	 * the caller is responsible for proper closing of the input stream
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static String calcSHA256(InputStream is) throws IOException {
		MessageDigest md = null;
		try {
		  md = MessageDigest.getInstance("SHA-256");
		}
		catch(NoSuchAlgorithmException nsae) {
		  RepoManUtils.log("WARNING: no SHA-256 algorithm ..." +nsae.toString());
		  // Returns "0" instead of a hash when SHA-256 is not available.
		  return "0";
		}
	
		// The stream is read to its end but not closed here.
		md.reset();
	
		//Get the checksum
		byte[] buffer = new byte[16384];
		
		int bytesRead = 0;
		while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
			md.update(buffer, 0, bytesRead);
		}
		byte[] sha256Bytes = md.digest();
		
		//Convert it to hexadecimal format
		StringBuilder sb = new StringBuilder();
		for(int i=0; i< sha256Bytes.length ;i++)
		{
		   String hex=Integer.toHexString(0xff & sha256Bytes[i]);
		   if(hex.length()==1) sb.append('0');
		   sb.append(hex);
		}
	
		RepoManUtils.log("File SHA256 sig is " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * {@link RepoManUtils#calcSHA256(InputStream)}
	 * @param fileToChecksum
	 * @return
	 * @throws IOException
	 */
	public static String calcSHA256(File fileToChecksum) throws IOException {
		try (	
				FileInputStream fis = new FileInputStream(fileToChecksum);
				BufferedInputStream bis = new BufferedInputStream(fis);)
		{
			return calcSHA256(bis);
		}
	}

	/**
	 * p2_bm_list (from properties) has a comma separated list of P2 bms names (without versions), 
	 * check if these name match directory name found under directory subRepositories. If yes, then
	 * return a p2_bm_location containing a comma separated list of P2 Metadata location
	 * (relative to subrepositories), otherwise return an empty string
	 * @param iuPropIu PropIU iu
	 * @return p2 bm list location. Empty if nothing found
	 */   
	public static String getP2BmLocationList(IU iuPropIu) {
		Set<File> strRepoDirName = iuPropIu.getLocalSubReposFile();
		String p2BmListStr = iuPropIu.getProperty("p2_bm_list");
		Set<String> p2BmLocations = new HashSet<>();

		if (p2BmListStr == null || p2BmListStr.trim().isEmpty()) {
			return "";
		}
		Set<String> p2BmList = new HashSet<>(Arrays.asList(p2BmListStr.split(",")));
		// check if P2 bm list (from property file ) contains repositories found
		String version = iuPropIu.getVersion();
		for (String p2Bm : p2BmList) {
			// Names are joined to the version with '_' and searched anywhere in the path; names
			// are not trimmed, so spaces after commas block a match.
			String p2BmWithVersion =  p2Bm +'_'+version;

			for(File repoDirName:strRepoDirName) {
				String repoDirPathStr = repoDirName.getAbsolutePath();
				int indexOfP2Bm = repoDirPathStr.indexOf(p2BmWithVersion);
				if(indexOfP2Bm < 0) {
					continue;
				}
				// Skips the matched name, its version and one separator; the rest of the path is
				// the location relative to that directory.
				int startIndexSubString = Math.min(indexOfP2Bm + p2BmWithVersion.length()+1, repoDirPathStr.length());
				p2BmLocations.add(repoDirPathStr.substring(startIndexSubString));
			}

		}
		return p2BmLocations.size() > 0 ? String.join(",", p2BmLocations) : "";
	}
}
