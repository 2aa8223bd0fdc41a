package com.zallador.plm.sd.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper class for common XML parsing operations.
 */
public final class XMLUtils {

  /**
   * Static helpers only; the private constructor keeps the class from being instantiated.
   */
  private XMLUtils(){

  }

  /**
   * Render provided DOM on the provided stream.
   *
   * @param doc - the DOM document
   * @param fos - the provided streamResource
   *
   * @throws TransformerException
   */
  public static void transformDom(Document doc, OutputStream fos) throws TransformerException {

    // With "infoset" set to true, normalizeDocument drops entity reference nodes and keeps
    // namespace declarations, so the output reflects the normalized tree rather than the raw one.
    DOMConfiguration docConfig = doc.getDomConfig();
    docConfig.setParameter("infoset", Boolean.TRUE);
    doc.normalizeDocument();
    // This marks the XML declaration standalone, so the output does not point to any external DTD
    // subset.
    doc.setXmlStandalone(true);

    XMLUtils.dumpDOM(doc, fos);
  }

  /**
   * Dump DOM node on the OutputStream.
   *
   * @param n - Node to render
   * @param stream the render target .
   *
   * @throws TransformerFactoryConfigurationError
   * @throws TransformerConfigurationException
   * @throws TransformerException
   */
  public static void dumpDOM(Node n, OutputStream stream) throws TransformerFactoryConfigurationError,
          TransformerConfigurationException, TransformerException {
    // The caller owns the stream and this method never closes it. UTF-8 must match what the stream
    // consumers expect.
    StreamResult sr = new StreamResult(stream);
    TransformerFactory trf = getTransformerFactory();
    Transformer tr = trf.newTransformer();
    tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    tr.setOutputProperty(OutputKeys.INDENT, "yes");
    tr.setOutputProperty(OutputKeys.METHOD, "xml");
    // This property is specific to Xalan. Without it, INDENT=yes may emit line breaks but no
    // indentation.
    tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
    // send DOM to the stream
    tr.transform(new DOMSource(n), sr);
  }

  /**
   * Returns a new factory on every call. On IBM Java it first asks for the Xalan implementation by
   * class name through the context class loader. If that fails, the error is logged and the
   * platform default is used instead, so callers always get a factory.
   */
  public static TransformerFactory getTransformerFactory() {
    if (Utils.isIBMJava()) {
      try {
        Utils.logDebug("Running on IBM Java");
        return TransformerFactory.newInstance("org.apache.xalan.processor.TransformerFactoryImpl",
                Thread.currentThread().getContextClassLoader());
      } catch (TransformerFactoryConfigurationError error) {
        Utils.logException("Error while creating instance of TransformerFactory. Will fallback to default instance",
                error);
      }
    }
    // This default is also reached after a failed Xalan lookup on IBM Java.
    return TransformerFactory.newInstance();
  }

  /**
   * Builds a XML Document from the provided fileName.
   *
   * @param strXmlFileName - the provided fileName
   * @return - the {@link Document}
   *
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws IOException
   */
  public static Document parseXml(String strXmlFileName) throws ParserConfigurationException, SAXException, IOException {
    // The argument is treated as a URI string by DocumentBuilder.parse, not as a plain file path.
    return getDocumentBuilder().parse(strXmlFileName);
  }

  /**
   * Builds a XML Document from the provided InputStream.
   *
   * @param is - the provided streamResource
   * @return - the {@link Document}
   *
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws IOException
   */
  public static Document parseInputStream(InputStream is) throws ParserConfigurationException, SAXException, IOException {
    return getDocumentBuilder().parse(is);
  }

  /**
   * Returns the configured {@link DocumentBuilder}.
   *
   * @return - the {@link DocumentBuilder}
   *
   * @throws ParserConfigurationException
   */
  public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
    // A new factory is built on every call, so one caller's settings never leak into another
    // parse.
    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
    domFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    // do not resolve external entities
    domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    // Parameter entities are disabled as well as general ones, so an external DTD cannot pull
    // content in through them.
    domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // Entity references stay in the tree as EntityReference nodes and are not replaced by their
    // text.
    domFactory.setExpandEntityReferences(false);
    return domFactory.newDocumentBuilder();
  }

  /**
   * Method to execute a search in the provided {@link Object doc} with the provided {@link String xPath}.
   *
   * @param doc - the provided {@link Object doc}
   * @param strXpathSearch - the provided xPath expression
   *
   * @throws XPathExpressionException
   */
  public static NodeList searchInXmlNode(Object doc, String strXpathSearch) throws XPathExpressionException {
    // A fresh XPath object is created per call because XPath instances are not thread-safe.
    XPath xpath = XPathFactory.newInstance().newXPath();
    XPathExpression expr = xpath.compile(strXpathSearch);
    Object result = expr.evaluate(doc, XPathConstants.NODESET);
    // For NODESET, the result is always a NodeList. An expression that matches nothing yields an
    // empty list, not null.
    NodeList lstNodes = (NodeList) result;
    return lstNodes;
  }

	/**
	 * Collect contained IU's via corresponding feature.xml for a requested
	 * IU of for given product.
	 * 
	 * @param jis
	 * @param strPropIuId
	 * @param strVersion
	 * @return {@link Set<String>}
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws XPathExpressionException
	 */
	public static Set<String> collectIusFromFeatureXml(JarInputStream jis, String strPropIuId, String strVersion)
			throws ParserConfigurationException, SAXException,
			IOException, XPathExpressionException {
		Document docFeatures = parseInputStream(jis);

		// The id and version are pasted into the expression as-is, inside double quotes. For id
		// "a.b" and version "1.0" this gives //feature[@id="a.b"][@version="1.0"]/includes.
		String strXpath = "//feature[@id=\"" + strPropIuId + "\"]" + "[@" + "version" + "=\""
				+ strVersion + "\"]/" + "includes";

		NodeList lstNodes = searchInXmlNode(docFeatures, strXpath);

		Set<String> collectedIus = new HashSet<String>();

		for (int i = 0; i < lstNodes.getLength(); i++) {
			Element e = (Element) lstNodes.item(i);
			// Each entry has the form id_version, for example "x.y_2.0". A missing attribute
			// contributes an empty string, so the result can be "_2.0". Identical pairs collapse
			// into one entry in the set.
			String str = e.getAttribute("id") + '_' + e.getAttribute("version");

			collectedIus.add(str);
		}
		return collectedIus;
	}

	/**
	 * Dumps the {@link NodeList lst} to the console.
	 * 
	 * @param lst - the provided {@link NodeList}
	 * 
	 * @throws TransformerConfigurationException
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	public static void dumpNodeList(NodeList lst) throws TransformerConfigurationException,
	    TransformerFactoryConfigurationError, TransformerException {

	  int iLength = lst.getLength();

	  for (int i = 0; i < iLength; i++) {
	    // Each node goes through its own Transformer, so every node is rendered as a separate
	    // fragment.
	    dumpDOM(lst.item(i), System.out);
	  }
	}

	/**
	 * Method sets the timestamp/"p2.timestamp" to the current time.
	 */
	public static void updateTimestamp(Document root) {

		Element props = root.getDocumentElement();
		// getElementsByTagName searches all descendants, not just direct children, so nested
		// property elements are also updated.
		NodeList nodeProps = props.getElementsByTagName("property");
		
		int nodesLen = nodeProps.getLength();
		
		for (int i = 0; i < nodesLen; i++) {
			Node node = nodeProps.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				if ("p2.timestamp".equals(element.getAttribute("name"))) {
					// Every matching element is overwritten, each with its own currentTimeMillis
					// reading. If no property is named p2.timestamp, the document is left
					// unchanged.
					element.setAttribute("value", String.valueOf(System.currentTimeMillis()));
				}
			}
		}
	}
}
