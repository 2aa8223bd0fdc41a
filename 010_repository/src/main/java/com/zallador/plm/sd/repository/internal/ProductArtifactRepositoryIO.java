/*
 * Reads and writes the XML descriptor of a product artifact repository. read runs a SAX parse with
 * this object as the handler. startElement and endElement fill in the repository data, the mapping
 * rules keyed by classifier and the artifact descriptors. read then builds a
 * ProductArtifactRepository from them, attaches the recorded errors and checks file sizes. Parse
 * state lives in instance fields, including the current data object and tag name inherited from
 * the base class, and nothing here clears the collections, so a second read on the same instance
 * would add to the first one's rules and artifacts. write goes the other way, building a DOM from
 * a repository and serializing it to a stream.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.XMLUtils;
import com.zallador.plm.sd.repository.internal.data.ProductArtifactDescriptor;
import com.zallador.plm.sd.repository.internal.data.RepositoryData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ProductArtifactRepositoryIO extends AbstractRepositoryIO {
  protected final static String OUTPUT_ATTR_NAME = "output";

  protected final static String FILTER_ATTR_NAME = "filter";

  protected final static String RULE_TAG_NAME = "rule";

  protected final static String MAPPINGS_TAG_NAME = "mappings";

  /**
   * The set, list and map hold the same descriptors. The set is handed to the repository. The list
   * keeps one entry per parsed artifact element, duplicates included, for the size check. The map
   * indexes by artifact key, so a later descriptor with an equal key replaces the earlier one
   * there.
   */
  protected HashSet<ProductArtifactDescriptor> m_hsArtifactDescriptors = new HashSet<>();

  protected ArrayList<ProductArtifactDescriptor> m_lstArtifactDescriptors = new ArrayList<>();

  protected HashMap<IArtifactKey, ProductArtifactDescriptor> m_hmArtifactDescriptors = new HashMap<>();

  /**
   * Maps a classifier to the output of its mapping rule; a second rule for the same classifier
   * overwrites the first.
   */
  protected HashMap<String, String> m_hmRules = new HashMap<>();

  /**
   * Raw size attribute of the artifacts element, kept as a string until the closing tag compares
   * it with the number of artifacts parsed.
   */
  protected String m_strArtifactsSize;

  protected RepositoryData m_objRepositoryData;

  protected IProvisioningAgent m_objAgent;

  /**
   * Size attribute of the most recently opened properties element; every properties start tag
   * overwrites it, so the check in endElement uses the latest one.
   */
  private String m_strPropertiesSize;

  public ProductArtifactRepositoryIO(IProvisioningAgent agent) {
    m_objAgent = agent;
  }

  public ProductArtifactRepository read(URI uri, InputStream isProductArtifactDescriptor,
      String platform, SubMonitor mon) {
    SAXParserFactory objSaxFactory = SAXParserFactory.newInstance();
    try {
      // Do not resolve external entities of the descriptor
      objSaxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      objSaxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser objSAXParser = objSaxFactory.newSAXParser();

      // parse drives startElement and endElement on this object. A failure stops parsing, but the
      // catch blocks only log and record it, so read still returns a repository built from
      // whatever was collected before the error.
      objSAXParser.parse(isProductArtifactDescriptor, this);
    } catch (ParserConfigurationException e) {
      Utils.logException("Cannot read artifact repo: " + uri, e);
      addException(e);
    } catch (SAXException e) {
      Utils.logException("Cannot read artifact repo: " + uri, e);
      addException(e);
    } catch (IOException e) {
      Utils.logException("Cannot read artifact repo: " + uri, e);
      addException(e);
    }
    // If no repository tag was parsed, m_objRepositoryData is still null here and the repository
    // data is left empty.
    boolean bHasData = m_objRepositoryData != null;
    String strRepositoryName = bHasData ? m_objRepositoryData.getName() : null;
    String strRepositoryType = bHasData ? m_objRepositoryData.getType() : null;
    String strRepositoryVersion = bHasData ? m_objRepositoryData.getVersion() : null;
    String strRepositoryDescription = bHasData ? m_objRepositoryData.getDescription() : null;
    String strRepositoryProvider = bHasData ? m_objRepositoryData.getProvider() : null;
    HashMap<String, String> properties = bHasData ? m_objRepositoryData.getProperties()
        : new HashMap<String, String>();

    ProductArtifactRepository repo = new ProductArtifactRepository(m_objAgent, strRepositoryName,
        strRepositoryType, strRepositoryVersion, uri, strRepositoryDescription,
        strRepositoryProvider, properties, m_hsArtifactDescriptors, m_hmArtifactDescriptors,
        m_hmRules);
    // Runs on every returned repository, even after a parse failure, so the recorded errors always
    // reach it.
    validateRepo(repo);
    repo.setPlatform(platform);
    return repo;
  }

  @Override
  public void startElement(String uri, String strLocalName, String strQName, Attributes attributes)
      throws SAXException {
    // Tags are matched on the qualified name, so a prefixed name such as x:repository is not
    // recognized.
    if (strQName.equals("repository")) {
      processRepoTag(attributes);
      return;
    }
    if (strQName.equals("properties")) {
      m_strPropertiesSize = attributes.getValue("size");
      return;
    }
    if (strQName.equals("property")) {
      addProperty(attributes);
      return;
    }
    if (strQName.equals(MAPPINGS_TAG_NAME)) {
      // Makes mappings the current data tag so that its closing tag falls into the generic branch
      // of endElement, which resets the state.
      m_objLastDataObject = null;
      m_strLastDataTagName = MAPPINGS_TAG_NAME;
      return;
    }
    // A rule lacking its filter or output attribute is reported through putError and skipped, and
    // parsing continues.
    if (strQName.equals(RULE_TAG_NAME)) {

      String strFilter = attributes.getValue(FILTER_ATTR_NAME);
      if (strFilter == null) {
        putError("Missing required attribute " + FILTER_ATTR_NAME + " in " + FILTER_ATTR_NAME
            + " tag.");
        return;
      }
      String strOutput = attributes.getValue(OUTPUT_ATTR_NAME);
      if (strOutput == null) {
        putError("Missing required attribute " + OUTPUT_ATTR_NAME + " in " + FILTER_ATTR_NAME
            + " tag.");
        return;
      }

      addRule(strFilter, strOutput);
      return;
    }
    if (strQName.equals("artifacts")) {

      m_strArtifactsSize = attributes.getValue("size");
      return;
    }
    // When createArtifactKey yields null, no descriptor is created and the current tag name is not
    // set to artifact, so the matching end tag adds nothing.
    if (strQName.equals("artifact")) {
      IArtifactKey artifactKey = createArtifactKey(attributes);
      if (artifactKey == null) {
        return;
      }
      m_objLastDataObject = new ProductArtifactDescriptor(artifactKey);
      m_strLastDataTagName = "artifact";
      return;
    }
  }

  /**
   * Any type other than the product artifact repository type records an error and throws, which
   * aborts the parse. read catches the exception and then finds m_objRepositoryData still null.
   */
  public void processRepoTag(Attributes attributes) throws SAXParseException {
    String strType = attributes.getValue("type");
    if (!"com.zallador.plm.sd.repository.productArtifactRepository".equals(strType)) {
      String strMessage = "Wrong repository type specified in sagProducts";
      putError(strMessage);
      throw new SAXParseException(strMessage, null);
    }

    m_objRepositoryData = createRepoData(attributes);
    m_objLastDataObject = m_objRepositoryData;
    m_strLastDataTagName = "repository";
  }

  @Override
  public void endElement(String uri, String strLocalName, String strQName) throws SAXException {

    // Example: size="3" on artifacts with two artifact elements parsed passes the declared "3" and
    // the count 2 to validateSize. The list is used so that duplicates count as they appear in the
    // file.
    if (strQName.equals("artifacts")) {
      int iSize = m_lstArtifactDescriptors.size();
      validateSize("Artifact repository: Artifacts size differ", m_strArtifactsSize, iSize);
    }
    // The second condition ensures a descriptor was actually created for this artifact element
    // before it is added.
    if (strQName.equals("artifact") && "artifact".equals(m_strLastDataTagName)) {
      addArtifactDescriptor((ProductArtifactDescriptor) m_objLastDataObject);
      m_objLastDataObject = null;
      m_strLastDataTagName = null;
      return;
    }
    // Closes the repository or mappings element, or any tag equal to the current data tag, by
    // clearing the current data state.
    if (strQName.equals(m_strLastDataTagName)) {
      m_objLastDataObject = null;
      m_strLastDataTagName = null;
      return;
    }
    // Only properties inside an artifact are size-checked; for the repository's own properties the
    // current data object is the repository data, so nothing is compared.
    if (strQName.equals("properties")) {

      if (m_objLastDataObject instanceof ProductArtifactDescriptor) {
        ProductArtifactDescriptor desc = (ProductArtifactDescriptor) m_objLastDataObject;
        int iSize = desc.getProperties().size();
        validateSize("Artifact properties size differ", m_strPropertiesSize, iSize);
        return;
      }
      return;

    }

  }

  private void addArtifactDescriptor(ProductArtifactDescriptor descr) {
    m_hsArtifactDescriptors.add(descr);
    m_lstArtifactDescriptors.add(descr);
    m_hmArtifactDescriptors.put(descr.getArtifactKey(), descr);
  }

  public void addRule(String strFilter, String strOutput) {
    // Finds "(classifier=" anywhere in the filter and captures the run of word characters and dots
    // after it. For example, "(& (classifier=osgi.bundle))" yields osgi.bundle, the same form
    // write emits. A filter without a classifier is ignored silently.
    Pattern patt = Pattern.compile(".*\\(classifier=([\\w\\.]*)");
    Matcher matcher = patt.matcher(strFilter);
    if (!matcher.find()) {
      return;
    }
    int iGroupCount = matcher.groupCount();
    if (iGroupCount < 1) {
      throw new RuntimeException("Missing classifier in Mapping rule");
    }
    String strClassifier = matcher.group(1);
    m_hmRules.put(strClassifier, strOutput);
  }

  public void write(ProductArtifactRepository repo, OutputStream stream,
      IProgressMonitor progress) {

    // Null arguments are rejected up front; later failures are logged and recorded via
    // addException instead of thrown.
    if (repo == null) {
      throw new IllegalArgumentException("repo cannot be null");
    }
    if (stream == null) {
      throw new IllegalArgumentException("OutputStream cannot be null");
    }

    // XML generation
    DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = null;
    try {
      docBuilder = dbfac.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      Utils.logException("failed to create DocumentBuilder", e);
      addException(e);
      return;
    }
    Document doc = docBuilder.newDocument();
    // Only the name and the fixed type go on the root; the properties element written below holds
    // just a fresh p2.timestamp.
    Element domRoot = doc.createElement("repository");
    domRoot.setAttribute("name", repo.getName());
    domRoot.setAttribute("type", "com.zallador.plm.sd.repository.productArtifactRepository");

    Element domProperties = doc.createElement("properties");
    Element domTimestampProp = doc.createElement("property");
    domTimestampProp.setAttribute("name", "p2.timestamp");
    domTimestampProp.setAttribute("value", String.valueOf(System.currentTimeMillis()));
    domProperties.appendChild(domTimestampProp);
    domRoot.appendChild(domProperties);

    Element elemMappings = doc.createElement(MAPPINGS_TAG_NAME);
    domRoot.appendChild(elemMappings);

    HashMap<String, String> hmRules = repo.getMappingRules();

    // Each rule is written back in the form addRule parses, e.g. classifier osgi.bundle becomes
    // "(& (classifier=osgi.bundle))". HashMap iteration order is unspecified, so rule order in the
    // output can vary.
    for (Map.Entry<String, String> entry : hmRules.entrySet()) {
      String strClassifier = entry.getKey();
      String strRule = entry.getValue();
      Element elemRule = doc.createElement(RULE_TAG_NAME);
      elemRule.setAttribute(FILTER_ATTR_NAME, "(& (classifier=" + strClassifier + "))");
      elemRule.setAttribute(OUTPUT_ATTR_NAME, strRule);
      elemMappings.appendChild(elemRule);
    }

    HashSet<ProductArtifactDescriptor> hsArtifactDescriptors = repo.getAllArtifactDescriptors();

    Element domArtifacts = doc.createElement("artifacts");
    // The size counts the distinct descriptors in the set, matching the number of artifact
    // elements written below.
    domArtifacts.setAttribute("size", String.valueOf(hsArtifactDescriptors.size()));

    for (ProductArtifactDescriptor desc : hsArtifactDescriptors) {
      Element domArtifact = doc.createElement("artifact");
      IArtifactKey artifactKey = desc.getArtifactKey();
      domArtifact.setAttribute("classifier", artifactKey.getClassifier());
      domArtifact.setAttribute("id", artifactKey.getId());
      domArtifact.setAttribute("version", artifactKey.getVersion().toString());
      Element domArtifactProps = doc.createElement("properties");
      Map<String, String> properties = desc.getProperties();
      // An artifact without properties gets no properties element at all; a non-empty one gets a
      // size attribute equal to its entry count.
      if (!properties.isEmpty()) {
        for (Map.Entry<String, String> props : properties.entrySet()) {
          Element domArtifactProp = doc.createElement("property");
          String key = props.getKey();
          String value = props.getValue();
          domArtifactProp.setAttribute("name", key);
          domArtifactProp.setAttribute("value", value);
          domArtifactProps.appendChild(domArtifactProp);
        }
        domArtifactProps.setAttribute("size", String.valueOf(properties.size()));
        domArtifact.appendChild(domArtifactProps);
      }

      domArtifacts.appendChild(domArtifact);
    }

    domRoot.appendChild(domArtifacts);

    doc.appendChild(domRoot);
    try {
      // Serialization errors are logged and recorded, not rethrown, so the caller receives no
      // exception from write.
      XMLUtils.transformDom(doc, stream);
    } catch (Exception e) {
      Utils.logException("Cannot print DOM of artifact repo", e);
      addException(e);
    }

  }

  /**
   * Set errors and validate the artifact file sizes
   * 
   * @param repo
   */
  private void validateRepo(ProductArtifactRepository repo) {
    repo.setErrors(m_treeErrorsSorted);
    repo.validateArtifactsFileSizes();
  }
}
