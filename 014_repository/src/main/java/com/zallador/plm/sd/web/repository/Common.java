/*
 * Static helpers shared by the web repository code: request-parameter and file-name constants,
 * lookup of this bundle's context, XPath node searches, extraction of a version string from a
 * repository's sagMetadata.xml, lazily cached localized messages and implementation properties,
 * and an exception logger. The two caches are static and filled by synchronized getters, so all
 * callers in the class loader share one Properties and one ResourceBundle.
 */
package com.zallador.plm.sd.web.repository;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.XMLUtils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Common 
{
	static final String REPO_INFO_FILE = "repo.info";
	static final String FIX_REPO_INFO_FILE = "fixRepo.info";
    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";
    
    public static final String REQUEST_PARAM_ADD = "add";
    public static final String REQUEST_PARAM_REMOVE = "remove";
    public static final String REQUEST_PARAM_CTX_NAME = "ctxName";
    public static final String REQUEST_PARAM_CTX_VER = "ctxVer";
    public static final String REQUEST_PARAM_HOSTNAME = "host";
    public static final String REQUEST_PARAM_REPO_LOCATION="repoLocation";

    protected static final String DISCOVERY_CONTEXT = "/allPublished";

	final static String RESOURCES = "resources";
    
	static public BundleContext getBundleContext()
	{
		// Finds the bundle that loaded Common through FrameworkUtil, so it only yields a context
		// when Common comes from a started OSGi bundle.
		return FrameworkUtil.getBundle(Common.class).getBundleContext();
	}
	public static NodeList searchInXmlNode(Object doc, String strXpathSearch) throws XPathExpressionException{
		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expr = xpath.compile(strXpathSearch);
		// Evaluated as NODESET, so the expression must select nodes; doc may be a Document or any
		// Node to search from, and a new XPath is compiled on each call.
		Object result = expr.evaluate(doc, XPathConstants.NODESET);
		return (NodeList)result;
	}
	
	 /**
	  * Returns the first non-empty version attribute of the CustomInstall.prop.iu unit in
	  * path/sagMetadata.xml; a missing file, no matching unit, only empty versions, or any XPath,
	  * parse or read error yields the empty string.
	  */
	 public static String getRepoVersions(String path){
	    	/*sagMetadata.xml will contain following. return something like-:
	    	 * 
	    	 * <unit id="CustomInstall.prop.iu" version="1.0.0.00000000_00-00-00" singleton="true">
	    	 * */
	        log.trace("ENTER WebRepositoryServiceImpl.getRepoVersions()");
	        File sagMetadata = new File(path, "sagMetadata.xml");
	        String versions = "";
	        // Matches unit elements anywhere in the document that have this id and also carry a
	        // version attribute.
	        String strXpathSearch = "//unit[@id=\"CustomInstall.prop.iu\"][@version]";
	        if (!sagMetadata.exists()){
	            log.error(sagMetadata.getAbsolutePath() + " doesn't exist");
	            return versions;
	        }
	        FileInputStream fis = null;
	        try{
	        	//read the metadata file from extracted repository
	            fis = new FileInputStream(sagMetadata);
				Document doc = XMLUtils.parseInputStream(fis);
				NodeList nodes = searchInXmlNode(doc, strXpathSearch);
				int nodeLen = nodes.getLength();
				for(int i=0; i<nodeLen; i++){
					Element e = (Element)nodes.item(i);
					String ver = e.getAttribute("version");
					log.trace("Found version: "+ver);
					// Empty versions are skipped, so for two matching units with versions "" and
					// "2.0" the method returns "2.0".
					if(!"".equals(ver))
						return ver;
				}
	            log.trace("Version map: " + versions);
	        }
	        catch (XPathExpressionException e){
	            log.error("Cannot evaluate xpath expr: "+e.getMessage());
	            Utils.logException(e.getMessage(), e, log);
	        }
	        catch (ParserConfigurationException e){
	            log.error("Cannot parse xml " + e.getMessage());
	            Utils.logException(e.getMessage(), e, log);
			} catch (SAXException e) {
	            log.error("Cannot parse xml " + e.getMessage());
	            Utils.logException(e.getMessage(), e, log);
			} catch (IOException e) {
	            log.error("Exception while reading file " + e.getMessage());
	            Utils.logException(e.getMessage(), e, log);
			}finally{
				// Running in finally releases the stream on the early return of a found version
				// and after every caught error.
				if(fis != null)
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						log.debug("Common.getRepoVersions(): IOException" + e.getMessage());
					}
			}
	        log.trace("EXIT WebRepositoryServiceImpl.getRepoVersions()");
	        return versions;
	    }
	
    /** localized resource bundle */
    private static ResourceBundle m_resBundle;

    /** 
     * return the resource bundle
     * @return The resource bundle.
     */  
    static synchronized ResourceBundle getResourceBundle (  ) 
    {
        
        // If getBundle throws MissingResourceException the field stays null, so the next call
        // tries again.
        if ( m_resBundle == null ) {
            m_resBundle = ResourceBundle.getBundle("OSGI-INF/l10n/messages");
        }
        return m_resBundle;
    }

    final static Logger log = LoggerFactory.getLogger(Common.class);
    /** the properties */
    private static Properties m_props = null;
    /**
     * @return the properties
     */
    public static synchronized Properties getProperties() throws IOException 
    {
        // if properties have not been loaded...
        if ( m_props == null ) 
        {
            // load properties from file
            InputStream objResourceAsStream = Common.class.getClassLoader().getResourceAsStream(
                    "currentWebRepoServiceImpl.properties");
            // The Properties object is cached before loading, so a missing resource or a failed
            // load leaves an empty or partly filled cache that later calls return without
            // retrying.
            m_props = new Properties();
            if (objResourceAsStream != null) 
            {
                m_props.load(objResourceAsStream);
            }
        }
        return m_props;
    }
    
	/**
	 * Logs only the message at warn level and the full stack trace at debug level.
	 */
	public static void debugException(Exception e) {
		log.warn(e.getMessage());
		log.debug("Exception: ", e);
	}

}
