package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.XMLUtils;
import com.zallador.plm.sd.repository.internal.data.Copyright;
import com.zallador.plm.sd.repository.internal.data.IU;
import com.zallador.plm.sd.repository.internal.data.License;
import com.zallador.plm.sd.repository.internal.data.ProvidedCapability;
import com.zallador.plm.sd.repository.internal.data.RepositoryData;
import com.zallador.plm.sd.repository.internal.data.Requirement;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.ICopyright;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;
import org.eclipse.equinox.p2.metadata.ITouchpointType;
import org.eclipse.equinox.p2.metadata.IUpdateDescriptor;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Passed as the handler to the SAX parser. The superclass supplies the current data object, the
 * current tag name, error and exception recording, and size checking.
 */
public class ProductMetaRepositoryIO extends AbstractRepositoryIO {

	/**
	 * Tag and attribute names are shared by the reader and the writer, so a written file uses
	 * exactly the names the reader dispatches on.
	 */
	private static final String REQUIRED_TAG_NAME = "required";
	private static final String REQUIRES_TAG_NAME = "requires";
	private static final String COPYRIGHT_TAG_NAME = "copyright";
	private static final String LICENSE_TAG_NAME = "license";
	private static final String LICENSES_TAG_NAME = "licenses";
	private static final String INSTRUCTIONS_TAG_NAME = "instructions";
	private static final String TOUCHPOINT_DATA_TAG_NAME = "touchpointData";
	private static final String TOUCHPOINT_TAG_NAME = "touchpoint";
	private static final String FILTER_TAG_NAME = "filter";
	private static final String PROVIDED_TAG_NAME = "provided";
	private static final String PROVIDES_TAG_NAME = "provides";
	private static final String UNITS_TAG_NAME = "units";
	private static final String UNIT_TAG_NAME = "unit";
	private static final String NAMESPACE_ATTR_NAME = "namespace";
	private static final String OPTIONAL_ATTR_NAME = "optional";
	private static final String RANGE_ATTR_NAME = "range";

	private static final String UPDATE_TAG_NAME = "update";
	private static final String INSTRUCTION_TAG_NAME = "instruction";
	public static final String META_REQUIREMENTS_TAG_NAME = "metaRequirements";
	static final String HOST_REQUIREMENTS_TAG_NAME = "hostRequirements";

	/**
	 * Handed unchanged to every repository that read builds.
	 */
	protected IProvisioningAgent m_objAgent;

	public ProductMetaRepositoryIO(IProvisioningAgent agent) {
		m_objAgent = agent;
	}

	/**
	 * Receives each unit when its unit end tag is reached, in document order; a list, so repeated
	 * id/version pairs are all kept.
	 */
	protected ArrayList<IInstallableUnit> m_hsIu = new ArrayList<IInstallableUnit>();
	/**
	 * Set only when a repository tag of the expected type is read; while it is null, read returns
	 * null.
	 */
	private RepositoryData repositoryData;
	/**
	 * These hold the size attributes as raw strings. They are compared with the parsed counts when
	 * their section or unit closes, and unit start resets most of them to "0".
	 */
	private String unitsSize;
	private String artifactsSize;
	private StringBuilder sb;
	private License license;
	private Copyright copyright;
	private String licensesSize;
	private String providesSize;
	private String requiresSize;
	private String propertiesSize;
	private String instructionsSize;
	/**
	 * Captured at the instruction start tag and read back at its end tag, where the buffered body
	 * is stored under this key.
	 */
	private String instructionKey;
	private String instructionImport;
	/**
	 * Created afresh by each instructions start tag, filled at each instruction end, and turned
	 * into touchpoint data at the touchpointData end, after which it is nulled. LinkedHashMap
	 * keeps document order; a repeated key replaces the body but keeps its first position.
	 */
	private LinkedHashMap<String, ITouchpointInstruction> instructions;
	private String touchPointDataSize;
	private String metaRequirementsSize;
	private String m_strHostRequirementsSize;

	/**
	 * Selects where a required entry goes. It is set by the requires, metaRequirements or
	 * hostRequirements start tag and is not reset at their end, so it stays in force until the
	 * next such tag.
	 */
	private static final int IU_REQ_TYPE = 0;
	private static final int META_REQ_TYPE = 1;
	private static final int HOST_REQ_TYPE = 2;

	private int typeOfRequirement = IU_REQ_TYPE;
	/**
	 * Holds an IU-level requirement from its required start tag to its end tag, so a nested filter
	 * can attach to it. While it is null, a filter end tag applies the filter to the unit instead.
	 */
	private IRequirement m_objLastRequirement;

	/**
	 * Parse failures do not reach the caller; they are recorded by parseXml. Example: a repository
	 * tag with a different type attribute throws SAXParseException, parseXml catches it,
	 * repositoryData stays null and this returns null.
	 */
	public ProductMetadataRepository read(URI uri, InputStream descriptorStream,
			SubMonitor newChild) {
		Utils.trace("ProductMetaRepositoryIO.read()" + "uri = " + uri);
		parseXml(descriptorStream);
		if (repositoryData != null) {
			ProductMetadataRepository repo = new ProductMetadataRepository(
					m_objAgent, uri, repositoryData.getName(),
					repositoryData.getType(), repositoryData.getVersion(),
					repositoryData.getDescription(),
					repositoryData.getProvider(), repositoryData.getProperties(),
							m_hsIu);
			// Attaches the sorted errors gathered during parsing, so callers inspect the
			// repository rather than catch exceptions.
			validateRepo(repo);
			return repo;
		}

		return null;
	}

	private void validateRepo(ProductMetadataRepository repo) {
		repo.setErrors(m_treeErrorsSorted);
	}

	/**
	 * Builds a new SAX parser per call and feeds the whole stream through this handler.
	 */
	private void parseXml(InputStream descriptorStream) {
		SAXParserFactory objSaxFactory = SAXParserFactory.newInstance();

		try {
			// external entities are never resolved
			objSaxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			objSaxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser objSAXParser = objSaxFactory.newSAXParser();
			// Passing this makes startElement, characters and endElement drive all state changes
			// during the parse.
			objSAXParser.parse(descriptorStream, this);

		} catch (ParserConfigurationException | SAXException | IOException e) {
			Utils.logException("Cannot parse xml", e);
			addException(e);
		}
	}

	/**
	 * Matches on the qualified name only, so a namespace prefix would not match any branch. Every
	 * recognized tag returns early. Tags allowed only inside a unit first call isMissplacedIuTag,
	 * which records an error and skips the tag when no unit is open.
	 */
	@Override
	public void startElement(String uri, String strLocalName, String strQName,
			Attributes attributes) throws SAXException {

		if (strQName.equals("repository")) {
			parseRepoTag(attributes);
			return;
		} else if (strQName.equals("properties")) {
			// Shared by repository and unit properties. parseUnitTag resets it to "0", so a unit's
			// own properties tag overwrites the repository value.
			propertiesSize = attributes.getValue("size");
			return;
		} else if (strQName.equals("property")) {
			addProperty(attributes);
			return;
		} else if (strQName.equals(UNITS_TAG_NAME)) {
			unitsSize = attributes.getValue("size");
			return;
		} else if (strQName.equals(UNIT_TAG_NAME)) {
			parseUnitTag(attributes);
			return;
		} else if (strQName.equals(UPDATE_TAG_NAME)) {
			parseUpdate(attributes);
			return;
		} else if (strQName.equals("artifacts")) {
			if (isMissplacedIuTag("artifacts"))
				return;
			artifactsSize = attributes.getValue("size");
			return;
		} else if (strQName.equals("artifact")) {
			parseArtifact(attributes);
			return;
		} else if (strQName.equals(PROVIDES_TAG_NAME)) {
			providesSize = attributes.getValue("size");
			return;
		} else if (strQName.equals(PROVIDED_TAG_NAME)) {
			parseProvided(attributes);
			return;
		} else if (strQName.equals(META_REQUIREMENTS_TAG_NAME)) {
			metaRequirementsSize = attributes.getValue("size");
			// From here on, required entries go to the unit's meta requirements until another
			// requirements tag changes the type.
			typeOfRequirement = META_REQ_TYPE;
			return;
		} else if (strQName.equals(HOST_REQUIREMENTS_TAG_NAME)) {
			m_strHostRequirementsSize = attributes.getValue("size");
			typeOfRequirement = HOST_REQ_TYPE;
			return;
		} else if (strQName.equals(REQUIRES_TAG_NAME)) {
			requiresSize = attributes.getValue("size");
			// Required entries in this section are held in m_objLastRequirement and added to the
			// unit only at their end tag, which lets a nested filter reach them.
			typeOfRequirement = IU_REQ_TYPE;
			return;
		} else if (strQName.equals(REQUIRED_TAG_NAME)) {
			if (isMissplacedIuTag(REQUIRED_TAG_NAME))
				return;
			parseRequired(attributes);
			return;
		} else if (strQName.equals(TOUCHPOINT_TAG_NAME)) {
			if (isMissplacedIuTag(TOUCHPOINT_TAG_NAME))
				return;
			parseTouchpoint(attributes);
			return;
		}

		else if (strQName.equals(TOUCHPOINT_DATA_TAG_NAME)) {
			if (isMissplacedIuTag(TOUCHPOINT_DATA_TAG_NAME))
				return;
			touchPointDataSize = attributes.getValue("size");
			return;
		}

		else if (strQName.equals(INSTRUCTIONS_TAG_NAME)) {
			if (isMissplacedIuTag(INSTRUCTIONS_TAG_NAME))
				return;
			// Any previous unfinished map is discarded here. An instruction tag that appears
			// without this one is ignored at start and reported at its end.
			instructions = new LinkedHashMap<String, ITouchpointInstruction>();
			instructionsSize = attributes.getValue("size");
			return;
		} else if (strQName.equals(INSTRUCTION_TAG_NAME)) {
			if (isMissplacedIuTag(INSTRUCTION_TAG_NAME))
				return;
			parseInstruction(attributes);
			return;
		} else if (strQName.equals(FILTER_TAG_NAME)) {
			if (isMissplacedIuTag(FILTER_TAG_NAME))
				return;
			// Only starts text capture; the trimmed body is applied at the filter end tag.
			sb = new StringBuilder();
			return;
		}

		else if (strQName.equals(LICENSES_TAG_NAME)) {
			if (isMissplacedIuTag(LICENSES_TAG_NAME))
				return;
			licensesSize = attributes.getValue("size");
			return;
		}

		else if (strQName.equals(LICENSE_TAG_NAME)) {
			if (isMissplacedIuTag(LICENSE_TAG_NAME))
				return;
			sb = new StringBuilder();
			String strUri = attributes.getValue("uri");
			String strUrl = attributes.getValue("url");

			// The License object is created with its location attributes now, and its body is
			// filled and the license added to the unit at the end tag.
			license = new License(strUri, strUrl);
			return;
		}

		else if (strQName.equals(COPYRIGHT_TAG_NAME)) {
			if (isMissplacedIuTag(COPYRIGHT_TAG_NAME))
				return;
			sb = new StringBuilder();
			String strUri = attributes.getValue("uri");
			String strUrl = attributes.getValue("url");
			copyright = new Copyright(strUri, strUrl);
			return;
		}

		// An unrecognized tag is traced and recorded as an error, but parsing continues with its
		// children.
		String strMess = "uri = " + uri + " strLocalName = " + strLocalName
				+ " strQName = " + strQName + " attributes ="
				+ StringUtils.attrToString(attributes);
		Utils.trace("ProductMetaRepositoryIO.startElement() "
				+ "FINISHED NOT PROCESSING " + strMess);

		putError("ProductMetaRepositoryIO.startElement() Not processed tag: "
				+ strMess);
	}

	/**
	 * Acts only inside an instructions block. When the key is missing, an error is recorded and no
	 * buffer is started, so the end tag stores nothing for this instruction.
	 */
	private void parseInstruction(Attributes attributes) {
		if (instructions != null) {
			instructionKey = attributes.getValue("key");
			if (instructionKey == null) {
				putError("Missing required attribute version in unit instruction tag.");
			} else {
				instructionImport = attributes.getValue("import");
				sb = new StringBuilder();
			}
		} else {
			Utils.trace("ProductMetaRepositoryIO.startElement()"
					+ "m_hmInstructions==null");
		}
	}

	/**
	 * Both id and version are required; if either is missing, an error is recorded and the unit
	 * keeps no touchpoint type.
	 */
	private void parseTouchpoint(Attributes attributes) {
		String strId = attributes.getValue("id");
		if (strId == null) {
			putError("Missing required attribute id in unit touchpoint tag.");
			return;
		}
		String strVersion = attributes.getValue("version");
		if (strVersion == null) {
			putError("Missing required attribute version in unit touchpoint tag.");
			return;
		}
		Version version = RepoUtils.createVersion(strVersion);

		ITouchpointType objTouchpointType = MetadataFactory
				.createTouchpointType(strId, version);
		((IU) m_objLastDataObject).setTouchpointType(objTouchpointType);
	}

	/**
	 * Builds a requirement from required attributes. Namespace, name and range are mandatory; if
	 * one is missing, an error is recorded and nothing is created. The absent boolean attributes
	 * count as false.
	 */
	private void parseRequired(Attributes attributes) {
		IU iu = (IU) m_objLastDataObject;
		String strNameSpace = attributes.getValue(NAMESPACE_ATTR_NAME);
		if (strNameSpace == null) {
			putError("Missing required attribute namespace in unit(" + iu
					+ ") required tag.");
			return;
		}
		String strName = attributes.getValue("name");
		if (strName == null) {
			putError("Missing required attribute name in unit(" + iu
					+ ") required tag.");
			return;
		}

		String strRange = attributes.getValue(RANGE_ATTR_NAME);
		if (strRange == null) {
			putError("Missing required attribute range in unit(" + iu
					+ ") required tag.");
			return;
		}
		// An unparsable range does not stop the requirement: createVersionRange records the
		// exception and yields the empty range.
		VersionRange objVersionRange = createVersionRange(strRange);

		// Cardinality is derived from the flags. Example: optional="true" multiple="true" gives
		// min 0 and max Integer.MAX_VALUE; with neither set, min and max are both 1.
		int iMin = 1;
		int iMax = 1;
		boolean booGreedy = false;
		booGreedy = getBoolean(attributes.getValue("greedy"));

		String strOptional = attributes.getValue(OPTIONAL_ATTR_NAME);

		boolean booOptional = getBoolean(strOptional);

		if (booOptional)
			iMin = 0;

		String strMultiple = attributes.getValue("multiple");
		boolean booMulti = getBoolean(strMultiple);

		if (booMulti)
			iMax = Integer.MAX_VALUE;

		IRequirement objRequirement = new Requirement(strNameSpace, strName,
				objVersionRange, null, iMin, iMax, booMulti, booOptional,
				booGreedy);
		// Cleared first, so a requirement from an earlier tag can never be picked up by this tag's
		// filter or end tag.
		m_objLastRequirement = null;
		switch (typeOfRequirement) {
		case IU_REQ_TYPE:
			m_objLastRequirement = objRequirement;
			break;
		// Meta requirements go straight into the unit and are not held open.
		case META_REQ_TYPE:
			iu.addMetaRequirement(objRequirement);
			break;
		case HOST_REQ_TYPE:
			iu.addHostRequirement(objRequirement);
		default:
			m_objLastRequirement = objRequirement;
			break;
		}
	}

	/**
	 * createArtifactKey returns null for an unusable artifact tag; in that case nothing is added.
	 */
	private void parseArtifact(Attributes attributes) {
		IArtifactKey artifactKey = createArtifactKey(attributes);
		if (artifactKey == null)
			return;
		((IU) m_objLastDataObject).addArtifactKey(artifactKey);
	}

	/**
	 * Namespace, name and version are all required. On the first missing one, an error naming the
	 * unit is recorded and no capability is added.
	 */
	private void parseProvided(Attributes attributes) {
		if (isMissplacedIuTag(PROVIDED_TAG_NAME))
			return;
		IU iu = (IU) m_objLastDataObject;
		String strNameSpace = attributes.getValue(NAMESPACE_ATTR_NAME);
		if (strNameSpace == null) {
			putError("Missing required attribute namespace in unit(" + iu
					+ ") provided tag.");
			return;
		}
		String strName = attributes.getValue("name");
		if (strName == null) {
			putError("Missing required attribute name in unit(" + iu
					+ ") provided tag.");
			return;
		}
		String strVersion = attributes.getValue("version");
		if (strVersion == null) {
			putError("Missing required attribute version in unit(" + iu
					+ ") provided tag.");
			return;
		}
		Version version = RepoUtils.createVersion(strVersion);

		ProvidedCapability objProvidedCapability = new ProvidedCapability(
				strName, strNameSpace, version);
		iu.add(objProvidedCapability);
	}

	/**
	 * Builds the unit's update descriptor. Id and range are required, and a missing severity
	 * defaults to IUpdateDescriptor.NORMAL.
	 */
	private void parseUpdate(Attributes attributes) {
		if (isMissplacedIuTag(UPDATE_TAG_NAME))
			return;
		String strId = attributes.getValue("id");
		if (strId == null) {
			putError("Missing required attribute id in unit update tag.");
			return;
		}
		String strRange = attributes.getValue(RANGE_ATTR_NAME);
		if (strRange == null) {
			putError("Missing required attribute range in unit update tag.");
			return;
		}
		VersionRange objVersionRange = createVersionRange(strRange);

		String strSeverity = attributes.getValue("severity");
		// A non-numeric severity throws NumberFormatException. That is a runtime exception, so the
		// catch in parseXml does not cover it and it leaves read.
		int iSeverity = strSeverity != null ? Integer.parseInt(strSeverity)
				: IUpdateDescriptor.NORMAL;

		String strDescription = attributes.getValue("description");

		IUpdateDescriptor objUpdateDescriptor = MetadataFactory
				.createUpdateDescriptor(strId, objVersionRange, iSeverity,
						strDescription);
		((IU) m_objLastDataObject).setUpdateDescriptor(objUpdateDescriptor);
	}

	/**
	 * Returns true, after recording an error, whenever the current data object is not an IU. This
	 * covers tags outside any unit, including tags after a unit has closed and the object was
	 * cleared.
	 */
	private boolean isMissplacedIuTag(String strTagName) {
		if (!(m_objLastDataObject instanceof IU)) {
			putError("Missplaced tag " + strTagName);
			return true;
		}
		return false;
	}

	/**
	 * Holds an id_version key for each unit started, used only to log repeats. A repeated unit is
	 * still parsed and added. The raw version string forms the key, so "a" with version "1.0" and
	 * "a" with "1.0.0" give different keys.
	 */
	HashSet<String> m_hsIuKeys = new HashSet<String>();

	/**
	 * Opens a unit: it becomes the current data object that every nested tag writes into, until
	 * the unit end tag adds it to m_hsIu.
	 */
	private void parseUnitTag(Attributes attributes) {
		String strId = attributes.getValue("id");
		if (strId == null) {
			putError("Missing required attribute id in unit tag.");
			return;
		}
		String strVersion = attributes.getValue("version");
		if (strVersion == null) {
			putError("Missing required attribute version in unit tag.");
			return;
		}
		Version ver = RepoUtils.createVersion(strVersion);

		String strKey = strId + '_' + strVersion;
		if (m_hsIuKeys.contains(strKey)) {
			Utils.logDebug("ProductMetaRepositoryIO.parseUnitTag() "
					+ "IU id ver REPEATED:" + strKey);
		}
		IU iu = new IU(strId, ver);

		String strSingleton = attributes.getValue("singleton");
		// Only the value "true", ignoring case, sets singleton; anything else leaves the default.
		if (strSingleton != null && "true".equalsIgnoreCase(strSingleton)) {
			iu.setSingleton(true);
		}

		String propIu = attributes.getValue("propIu");
		if (propIu != null) {
			iu.setPropIU(propIu);
		}

		m_objLastDataObject = iu;
		m_strLastDataTagName = UNIT_TAG_NAME;

		// Resetting the counters to "0" means a section left out of this unit is checked against
		// zero rather than against the previous unit's value.
		propertiesSize = "0";
		artifactsSize = "0";

		instructionsSize = "0";
		requiresSize = "0";
		providesSize = "0";
		licensesSize = "0";
		touchPointDataSize = "0";

		m_hsIuKeys.add(strKey);
	}

	/**
	 * Delegates to Boolean.parseBoolean, so null, an empty string and anything other than "true"
	 * (ignoring case) give false.
	 */
	private boolean getBoolean(String strValue) {
		return Boolean.parseBoolean(strValue);
	}

	/**
	 * A null range gives the empty range without recording anything. An unparsable range is
	 * logged, recorded as an exception and also gives the empty range.
	 */
	public VersionRange createVersionRange(String strRange) {
		try {
			if (strRange != null)
				return new VersionRange(strRange);
		} catch (IllegalArgumentException iae) {
			Utils.logException("Cannot parse version range: " + strRange, iae);
			addException(iae);
		}
		return VersionRange.emptyRange;
	}

	/**
	 * The parser may deliver one text node in several calls, so the text is appended rather than
	 * assigned.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (sb != null)
			sb.append(ch, start, length);
	}

	/**
	 * The type attribute must match the fixed type string exactly. Otherwise the thrown
	 * SAXParseException ends the whole parse, which parseXml then records.
	 */
	public void parseRepoTag(Attributes attributes) throws SAXParseException {
		String strType = attributes.getValue("type");
		if (!"com.zallador.plm.sd.repository.productMetadataRepository".equals(strType))
			throw new SAXParseException(
					"Wrong repository type specified in products.xml", null);
		repositoryData = createRepoData(attributes);
		// Making the repository data current lets the properties end tag below recognize
		// repository-level properties.
		m_objLastDataObject = repositoryData;
		m_strLastDataTagName = "repository";
	}

	/**
	 * Commits what the matching start tag and the buffered text collected, and checks declared
	 * sizes. Unlisted end tags are ignored.
	 */
	@Override
	public void endElement(String uri, String strLocalName, String strQName)
			throws SAXException {

		if (strQName.equals(UNITS_TAG_NAME)) {
			// The check is done on strings and only traced, not recorded as an error. Example:
			// size="3" with two units parsed traces "3" against "2".
			int iSize = m_hsIu.size();
			String strParsedSize = String.valueOf(iSize);
			if (!strParsedSize.equals(unitsSize)) {
				String mess = "Units size from xml (" + unitsSize
						+ ") is not equals to units parsed (" + strParsedSize
						+ ")";
				Utils.trace("ProductMetaRepositoryIO.endElement()" + mess);
			}
			return;
		}

		else if (strQName.equals(UNIT_TAG_NAME)) {
			// Adds the unit, clears the current object so later tags outside a unit count as
			// misplaced, then checks this unit's section sizes.
			IU iu = (IU) m_objLastDataObject;

			addIU(iu);
			m_objLastDataObject = null;
			m_strLastDataTagName = null;
			this.validateSizes(iu);
		}

		else if (strQName.equals("repository")) {
			m_objLastDataObject = null;
			m_strLastDataTagName = null;
			return;
		}

		else if (strQName.equals("artifacts")) {
			IU iu = (IU) m_objLastDataObject;
			int iSize = iu.getArtifacts().size();
			// Parsed as an integer here. An artifacts tag without a size attribute therefore
			// leaves null and throws NumberFormatException.
			int iSizeFromXml = Integer.parseInt(artifactsSize);
			String strIuIdent = this.getIuIdent(iu);
			validateSize(strIuIdent + " Artifacts size differ", iSizeFromXml,
					iSize);
		}

		else if (strQName.equals(REQUIRED_TAG_NAME)) {
			// Converts the held Requirement, including any filter attached since its start tag,
			// into a requirement built by MetadataFactory. The unit stores that factory object,
			// not the Requirement.
			if (m_objLastRequirement != null) {
				Requirement req = (Requirement) m_objLastRequirement;
				IU iu = (IU) m_objLastDataObject;
				String strFilter = req.getFilterAsString();
				IRequirement objP2Requirement = MetadataFactory
						.createRequirement(req.getNamespace(), req.getName(),
								req.getVersionRange(), strFilter,
								req.isOptional(), req.isMulti(), req.isGreedy());
				iu.add(objP2Requirement);
				m_objLastRequirement = null;
			}
		}

		else if (strQName.equals(FILTER_TAG_NAME) && sb != null) {
			String strBody = sb.toString().trim();
			if (m_objLastRequirement != null) {
				((Requirement) m_objLastRequirement).setFilter(strBody);
			} else {
				IU iu = (IU) m_objLastDataObject;
				iu.setFilter(strBody);
			}
			sb = null;
		}

		else if (strQName.equals(LICENSE_TAG_NAME) && sb != null
				&& license != null) {
			IU iu = (IU) m_objLastDataObject;
			String strBody = sb.toString().trim();
			license.setBody(strBody);
			iu.add(license);
			sb = null;
			license = null;
		}

		else if (strQName.equals(COPYRIGHT_TAG_NAME) && copyright != null) {
			IU iu = (IU) m_objLastDataObject;
			if (sb != null) {
				String strBody = sb.toString().trim();
				copyright.setBody(strBody);
			}
			iu.setCopyright(copyright);
			sb = null;
			copyright = null;
		}

		else if (strQName.equals(INSTRUCTION_TAG_NAME)) {
			if (instructions == null) {
				String strMess = "Wrong placed instruction";

				IU iu = (IU) m_objLastDataObject;
				if (iu != null) {
					StringBuilder sb = new StringBuilder();
					sb.append(strMess).append(" for iu: ").append(iu);
					strMess = sb.toString();
				}
				putError(strMess);
			} else {
				// The body is stored untrimmed under instructionKey, replacing any earlier body
				// with the same key.
				if (sb != null)
					instructions
							.put(instructionKey, MetadataFactory
									.createTouchpointInstruction(sb.toString(),
											instructionImport));
				sb = null;
			}

		}

		else if (strQName.equals(TOUCHPOINT_DATA_TAG_NAME)) {
			// Without a preceding instructions block there is nothing to wrap, so no touchpoint
			// data is added.
			if (instructions == null)
				return;
			ITouchpointData objTouchpointData = MetadataFactory
					.createTouchpointData(instructions);
			IU iu = (IU) m_objLastDataObject;
			iu.add(objTouchpointData);
			instructions = null;
		}

		else if (strQName.equals("properties")
				&& m_objLastDataObject instanceof RepositoryData) {

			RepositoryData repoData = (RepositoryData) m_objLastDataObject;
			int iSize = repoData.getProperties().size();
			String strParsedSize = String.valueOf(iSize);
			if (!strParsedSize.equals(propertiesSize)) {
				String mess = "Properties size of RepositoryData from xml ("
						+ propertiesSize
						+ ") is not equals to properties parsed ("
						+ strParsedSize + ")";
				Utils.trace("ProductArtifactRepositoryIO.endElement() " + mess);
			}

			return;
		}

	}

	/**
	 * When a unit is current, its identity is prefixed to the message. This is why validateSizes
	 * makes the finished unit current again before calling this.
	 */
	@Override
	protected void validateSize(String strMess, Collection lst, String strSize) {
		String strMessage = strMess;
		if (m_objLastDataObject instanceof IU) {
			IU iu = (IU) m_objLastDataObject;
			String strIuIdent = getIuIdent(iu);
			strMessage = strIuIdent + ' ' + strMess;
		}
		super.validateSize(strMessage, lst, strSize);
	}

	private void addIU(IU iu) {
		m_hsIu.add(iu);
	}

	/**
	 * Serializes the repository as a DOM. A null argument throws IllegalArgumentException. Builder
	 * and transform failures are recorded and logged, not thrown. Each unit is cast to IU for
	 * propIu and host requirements, so the repository must hold IU instances.
	 */
	public void write(ProductMetadataRepository repo, OutputStream stream,
			IProgressMonitor progress) {

		if (repo == null)
			throw new IllegalArgumentException("repo cannot be null");
		if (stream == null)
			throw new IllegalArgumentException("OutputStream cannot be null");

		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();

		DocumentBuilder docBuilder;
		try {
			docBuilder = dbfac.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			addException(e);
			Utils.logException("failed to create DocumentBuilder", e);
			return;
		}
		Document doc = docBuilder.newDocument();
		Element domRoot = doc.createElement("repository");
		domRoot.setAttribute("name", repo.getName());
		domRoot.setAttribute("type",
				"com.zallador.plm.sd.repository.productMetadataRepository");

		// BEGIN PROPERTIES
		Element domProperties = doc.createElement("properties");
		// A fresh timestamp is written on every call. Of the repository's own properties, only
		// supportedPlatforms and release are copied, and only when non-empty.
		Element domTimestampProp = doc.createElement("property");
		domTimestampProp.setAttribute("name", "p2.timestamp");
		domTimestampProp.setAttribute("value",
				String.valueOf(System.currentTimeMillis()));
		domProperties.appendChild(domTimestampProp);

		Map<String, String> repoProperties = repo.getProperties();

		final String PROP_SUPPORTED_PLATFORMS = "supportedPlatforms";
		String repoSupportedPlatforms = repoProperties
				.get(PROP_SUPPORTED_PLATFORMS);
		if (StringUtils.isNotNullAndEmpty(repoSupportedPlatforms)) {
			Element domSupportedPlatformsProp = doc
					.createElement("property");
			domSupportedPlatformsProp.setAttribute("name",
					PROP_SUPPORTED_PLATFORMS);
			domSupportedPlatformsProp.setAttribute("value",
					repoSupportedPlatforms);
			domProperties.appendChild(domSupportedPlatformsProp);
		}

		String repoRelease = repoProperties.get("release");
		if (StringUtils.isNotNullAndEmpty(repoRelease)) {
			Element domReleaseProp = doc.createElement("property");
			domReleaseProp.setAttribute("name", "release");
			domReleaseProp.setAttribute("value", repoRelease);
			domProperties.appendChild(domReleaseProp);
		}

		domRoot.appendChild(domProperties);
		// END PROPERTIES

		Element domUnits = doc.createElement(UNITS_TAG_NAME + "");
		// Units are written in the order the query returns them; unitCount gives the units size
		// attribute after the loop.
		IQueryResult<IInstallableUnit> units = repo.query(QueryUtil.ALL_UNITS,
				new NullProgressMonitor());
		Iterator<IInstallableUnit> it = units.iterator();
		int unitCount = 0;
		while (it.hasNext()) {
			IInstallableUnit unit = it.next();
			Element domUnit = doc.createElement(UNIT_TAG_NAME);
			domUnits.appendChild(domUnit);
			domUnit.setAttribute("id", unit.getId());
			domUnit.setAttribute("version", unit.getVersion().toString());

			// Propagated IU, written only when set
			String propIu = ((IU)unit).getPropIU();
			if(propIu !=null && !propIu.isEmpty())
			domUnit.setAttribute("propIu", propIu);
			// Update Descriptor
			IUpdateDescriptor updateDescriptor = unit.getUpdateDescriptor();
			if (updateDescriptor != null) {
				Element domUpdate = doc.createElement(UPDATE_TAG_NAME);
				domUnit.appendChild(domUpdate);
				domUpdate.setAttribute("severity",
						String.valueOf(updateDescriptor.getSeverity()));

				// Only a single matched expression is supported. More than one throws
				// IllegalStateException, and none makes iterator().next() throw
				// NoSuchElementException.
				if (updateDescriptor.getIUsBeingUpdated().size() > 1)
					throw new IllegalStateException();
				IMatchExpression<IInstallableUnit> expr = updateDescriptor
						.getIUsBeingUpdated().iterator().next();
				// Id and range are written only for an expression ProductRepositoryUtils
				// recognizes as simple; otherwise the update element carries only severity.
				if (ProductRepositoryUtils.isSimpleReq(expr)) {
					domUpdate.setAttribute("id",
							(String) expr.getParameters()[0]);
					domUpdate
							.setAttribute(
									"range",
									ProductRepositoryUtils
											.createVersionRangeFromSimpleRequirement(
													expr).toString());
				}
			}

			// BEGIN IU PROPERTIES
			Element domUnitProps = doc.createElement("properties");
			domUnit.appendChild(domUnitProps);
			Map<String, String> hmProperties = unit.getProperties();
			int iPropsSize = hmProperties.size();
			domUnitProps.setAttribute("size",
					String.valueOf(iPropsSize));
			Set<String> setKeys = hmProperties.keySet();
			TreeSet<String> setSortedKeys = new TreeSet<String>(setKeys);
			for (String strKey : setSortedKeys) {
				String strValue = hmProperties.get(strKey);
				Element domArtifactProp = doc.createElement("property");
				domArtifactProp.setAttribute("name", strKey);
				domArtifactProp.setAttribute("value", strValue);
				domUnitProps.appendChild(domArtifactProp);
			}
			// END IU PROPERTIES

			// PROVIDES
			Element domUnitProvides = doc.createElement(PROVIDES_TAG_NAME);
			domUnit.appendChild(domUnitProvides);
			domUnitProvides.setAttribute("size",
					String.valueOf(unit.getProvidedCapabilities().size()));

			for (IProvidedCapability provide : unit.getProvidedCapabilities()) {
				Element domUnitProvide = doc.createElement(PROVIDED_TAG_NAME);
				domUnitProvides.appendChild(domUnitProvide);
				domUnitProvide.setAttribute(NAMESPACE_ATTR_NAME,
						provide.getNamespace());
				domUnitProvide.setAttribute("name", provide.getName());
				domUnitProvide.setAttribute("version", provide
						.getVersion().toString());
			}
			// END PROVIDES

			// REQUIRES
			Element domUnitRequires = doc.createElement(REQUIRES_TAG_NAME);
			domUnit.appendChild(domUnitRequires);
			Collection<IRequirement> lstRequirements = unit.getRequirements();
			domUnitRequires.setAttribute("size",
					String.valueOf(lstRequirements.size()));

			genRequiresTags(doc, domUnitRequires, lstRequirements);

			// META REQUIRES
			Element domMetaRequires = doc
					.createElement(META_REQUIREMENTS_TAG_NAME);
			lstRequirements = unit.getMetaRequirements();
			if (!lstRequirements.isEmpty()) {
				domUnit.appendChild(domMetaRequires);
				domMetaRequires.setAttribute("size",
						String.valueOf(lstRequirements.size()));
				genRequiresTags(doc, domMetaRequires, lstRequirements);
			}

			// HOST REQUIRES
			Element domHostRequires = doc
					.createElement(HOST_REQUIREMENTS_TAG_NAME);
			lstRequirements = ((IU) unit).getHostRequirements();
			if (!lstRequirements.isEmpty()) {
				domUnit.appendChild(domHostRequires);
				domHostRequires.setAttribute("size",
						String.valueOf(lstRequirements.size()));
				genRequiresTags(doc, domHostRequires, lstRequirements);
			}
			// END REQUIRES

			Element domUnitArtifacts = doc.createElement("artifacts");
			domUnit.appendChild(domUnitArtifacts);
			domUnitArtifacts.setAttribute("size",
					String.valueOf(unit.getArtifacts().size()));

			for (IArtifactKey artifact : unit.getArtifacts()) {
				Element domUnitArtifact = doc.createElement("artifact");
				domUnitArtifacts.appendChild(domUnitArtifact);
				domUnitArtifact.setAttribute("classifier",
						artifact.getClassifier());
				domUnitArtifact.setAttribute("id", artifact.getId());
				domUnitArtifact.setAttribute("version", artifact
						.getVersion().toString());
			}

			// TOUCHPOINT

			if (unit.getTouchpointType() != null) {
				Element domTouchpoint = doc.createElement(TOUCHPOINT_TAG_NAME);
				domUnit.appendChild(domTouchpoint);
				domTouchpoint.setAttribute("id", unit
						.getTouchpointType().getId());
				domTouchpoint.setAttribute("version", unit
						.getTouchpointType().getVersion().toString());
			}

			// TOUCHPOINT DATA

			int iSize = unit.getTouchpointData().size();

			if (iSize > 0) {
				Element domUnitTPData = doc
						.createElement(TOUCHPOINT_DATA_TAG_NAME);
				domUnit.appendChild(domUnitTPData);
				domUnitTPData.setAttribute("size",
						String.valueOf(iSize));

				for (ITouchpointData tdata : unit.getTouchpointData()) {
					Element domInstructions = doc
							.createElement(INSTRUCTIONS_TAG_NAME);
					domUnitTPData.appendChild(domInstructions);
					domUnitTPData.setAttribute("size",
							String.valueOf(tdata.getInstructions().size()));

					for (Map.Entry<String, ITouchpointInstruction> instruction : tdata
							.getInstructions().entrySet()) {

						Element domInstruction = doc
								.createElement(INSTRUCTION_TAG_NAME);
						domInstructions.appendChild(domInstruction);
						String strKeyVal = instruction.getKey();

						String strInstrBody = instruction.getValue().getBody();

						// For the manifest key only, the regex removes the run of leading
						// whitespace. Example: a body of newline, two spaces, then "Bundle" is
						// written starting at "Bundle". Other keys are written verbatim.
						if ("manifest".equalsIgnoreCase(strKeyVal)) {
							strInstrBody = strInstrBody.replaceFirst(
									"[\\s]*", ""); // strip leading whitespace
						}
						domInstruction.setAttribute("key", strKeyVal);
						domInstruction.setTextContent(strInstrBody);
					}
				}
			}

			// LICENSES
			Collection<ILicense> licenses = unit.getLicenses();
			if (!licenses.isEmpty()) {
				Element domUnitLicenses = doc.createElement(LICENSES_TAG_NAME);
				domUnit.appendChild(domUnitLicenses);
				domUnitLicenses.setAttribute("size",
						String.valueOf(licenses.size()));
				for (ILicense license : licenses) {
					Element domUnitLicense = doc
							.createElement(LICENSE_TAG_NAME);
					domUnitLicenses.appendChild(domUnitLicense);
					URI uriLocation = license.getLocation();
					if (uriLocation != null) {
						domUnitLicense.setAttribute("uri",
								String.valueOf(uriLocation));
					}
					domUnitLicense.setTextContent(license.getBody());
				}
			}

			// COPYRIGHT
			ICopyright copyright = unit.getCopyright();
			if (copyright != null) {
				Element domUnitCopyright = doc
						.createElement(COPYRIGHT_TAG_NAME);
				domUnit.appendChild(domUnitCopyright);
				URI uriLocation = copyright.getLocation();
				if (uriLocation != null) {
					domUnitCopyright.setAttribute("uri",
							String.valueOf(uriLocation));
				}

				String strBody = unit.getCopyright().getBody();
				domUnitCopyright.setTextContent(strBody);

				String strUrl = ((Copyright) copyright).getUrl();
				if (strUrl != null) {
					domUnitCopyright.setAttribute("url", strUrl);
				}
			}

			unitCount++;
		}

		domUnits.setAttribute("size", String.valueOf(unitCount));

		domRoot.appendChild(domUnits);

		doc.appendChild(domRoot);
		try {
			// Any exception from serialization is recorded and logged. The stream may then hold
			// partial output, and the caller is not told.
			XMLUtils.transformDom(doc, stream);
		} catch (Exception e) {
			addException(e);
			Utils.logException("Cannot print DOM", e);
		}

	}

	/**
	 * Writes one required element per requirement. A Requirement uses its own getters; any other
	 * requirement is read through ProductRepositoryUtils, with optional written when min is 0.
	 * Neither path writes greedy or multiple.
	 */
	private void genRequiresTags(Document doc, Element domUnitRequires,
			Collection<IRequirement> lstRequirements) {

		for (IRequirement requirement : lstRequirements) {
			Element domUnitRequire = doc.createElement(REQUIRED_TAG_NAME);
			domUnitRequires.appendChild(domUnitRequire);

			if (requirement instanceof Requirement) {
				Requirement requiredCap = (Requirement) requirement;
				domUnitRequire.setAttribute(NAMESPACE_ATTR_NAME,
						requiredCap.getNamespace());
				domUnitRequire.setAttribute("name",
						requiredCap.getName());
				domUnitRequire.setAttribute(RANGE_ATTR_NAME, requiredCap
						.getRange().toString());

				if (requiredCap.isOptional())
					domUnitRequire.setAttribute(OPTIONAL_ATTR_NAME, "true");
			} else {
				String strName = ProductRepositoryUtils.getName(requirement);
				String strNameSpace = ProductRepositoryUtils
						.getNameSpace(requirement);
				String strVersionRange = ProductRepositoryUtils
						.getVersionRange(requirement);
				domUnitRequire.setAttribute(NAMESPACE_ATTR_NAME, strNameSpace);
				domUnitRequire.setAttribute("name", strName);
				domUnitRequire.setAttribute(RANGE_ATTR_NAME, strVersionRange);
				if (requirement.getMin() == 0)
					domUnitRequire.setAttribute(OPTIONAL_ATTR_NAME, "true");
			}

			IMatchExpression<IInstallableUnit> exprFilter = requirement
					.getFilter();
			if (exprFilter != null) {
				// The filter text is taken from the first parameter of the match expression and
				// written as the filter element's body. The reader places that body back on the
				// open requirement.
				String strFilter = exprFilter.getParameters()[0].toString();
				Element domFilter = doc.createElement(FILTER_TAG_NAME);
				domUnitRequire.appendChild(domFilter);
				domFilter.setTextContent(strFilter);
			}
		}
	}

	/**
	 * Compares each parsed collection of a finished unit with its declared size. The unit is made
	 * current again only so validateSize can prefix its identity, and is cleared afterwards.
	 */
	private void validateSizes(IU iu) {

		m_objLastDataObject = iu;

		Collection<ILicense> lstLicenses = iu.getLicenses();
		String strMess = "License sizes differ";
		validateSize(strMess, lstLicenses, licensesSize);

		Collection<IProvidedCapability> lstProvidedCapabilities = iu
				.getProvidedCapabilities();
		strMess = "Provided sizes differ";
		validateSize(strMess, lstProvidedCapabilities, providesSize);

		Collection<IRequirement> lstRequirements = iu.getRequirements();
		strMess = "Requirements sizes differ";
		validateSize(strMess, lstRequirements, requiresSize);

		Collection<IRequirement> lstMetaRequirements = iu
				.getMetaRequirements();
		strMess = "Meta Requirements sizes differ";
		validateSize(strMess, lstMetaRequirements, metaRequirementsSize);

		Set<String> keySet = iu.getProperties().keySet();
		strMess = "Properties sizes differ";
		validateSize(strMess, keySet, propertiesSize);

		Collection<ITouchpointData> lstTouchpointData = iu
				.getTouchpointData();
		validateSize("TouchpointData size differ", lstTouchpointData,
				touchPointDataSize);

		if (instructions != null && instructionsSize != null
				&& "".equals(instructionsSize.trim())) {
			validateSize("Instructions size differ", instructions.keySet(),
					instructionsSize);
		}

			m_objLastDataObject = null;
	}

	/**
	 * Builds "iu: " plus the id and the original version string. Example: id "a" and version "1.0"
	 * give "iu: a_1.0".
	 */
	private String getIuIdent(IInstallableUnit iu) {
		return "iu: " + iu.getId() + '_' + iu.getVersion().getOriginal();
	}

}
