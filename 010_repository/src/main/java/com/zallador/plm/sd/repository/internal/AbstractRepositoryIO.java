/*
 * Base SAX handler for reading repository XML that records parse problems in a sorted error set
 * instead of throwing. It checks the element counts declared in the XML against the counts
 * actually read. It attaches property name/value pairs to whichever data object a subclass last
 * stored in m_objLastDataObject. It builds artifact keys and repository descriptions from tag
 * attributes. Subclasses must set that field as data elements open so that later property tags
 * reach the right object.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.internal.data.ErrorEntry;
import com.zallador.plm.sd.repository.internal.data.IData;
import com.zallador.plm.sd.repository.internal.data.ProductArtifactKey;
import com.zallador.plm.sd.repository.internal.data.RepositoryData;

import java.util.Collection;
import java.util.TreeSet;

import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.Version;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractRepositoryIO extends DefaultHandler {
    protected IData m_objLastDataObject;
    protected String m_strLastDataTagName;

    /**
     * Compares a collection's real size with the size text taken from the XML.
     */
    protected void validateSize(String strMess, Collection lst, String strSize) {
        int iSize = lst.size();
        validateSize(strMess, strSize, iSize);
    }

    /**
     * A missing size attribute counts as "0", so an absent size with an empty list passes. Text
     * such as "abc" makes Integer.parseInt throw, and that records a parse error instead of a
     * mismatch.
     */
    protected void validateSize(String strMess, String stSizeFromXml, int iSize) {
        if (stSizeFromXml == null) {
            stSizeFromXml = "0"; //$NON-NLS-1$
        }
        try {
            int iSizeFromXml = Integer.parseInt(stSizeFromXml);
            validateSize(strMess, iSizeFromXml, iSize);
        } catch (Exception e) {
            putError(strMess + ".Cannot parse:'" + stSizeFromXml + "'"); //$NON-NLS-1$//$NON-NLS-2$
        }
    }

    /**
     * With a declared 3 and a counted 2, the recorded message is strMess followed by ", from xml:
     * 3 calc: 2". These entries are built with 1 as the second argument, whereas putError and
     * addException use 0.
     */
    protected void validateSize(String strMess, int iSizeFromXml, int iSize) {
        if (iSize != iSizeFromXml) {
            String strError = strMess + ", from xml: " + iSizeFromXml //$NON-NLS-1$
                            + " calc: " + iSize;
            m_treeErrorsSorted.add(new ErrorEntry(strError, 1));
        }
    }
    /**
     * Because the errors sit in a TreeSet, their order, and whether equal entries collapse into
     * one, follow ErrorEntry's ordering.
     */
    protected TreeSet<ErrorEntry> m_treeErrorsSorted=new TreeSet<>();

    protected void addException(Throwable e) {
        m_treeErrorsSorted.add(new ErrorEntry(e.getMessage(), 0, e));
    }

    protected void putError(String strMess) {
        m_treeErrorsSorted.add(new ErrorEntry(strMess, 0));
    }

    /**
     * Both name and value are required, and a missing one records an error and sets nothing. When
     * no data object is current, the pair is only logged at debug level and then dropped.
     */
    protected void addProperty(Attributes attributes) {
        String strName = attributes.getValue("name"); //$NON-NLS-1$
        if (strName == null) {
            putError("Missing required attribute name in property tag."); //$NON-NLS-1$
            return;
        }
        String strValue = attributes.getValue("value"); //$NON-NLS-1$
        if (strValue == null) {
            putError("Missing required attribute value in property tag."); //$NON-NLS-1$
            return;
        }
        if (m_objLastDataObject == null) {
            Utils.logDebug("CANNOT SET PROPERTY:" + strName + " = " + strValue); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            return;
        }
        m_objLastDataObject.addProperty(strName, strValue);
    }

    /**
     * Checks classifier, id and version in that order and returns null after recording an error
     * for the first one missing, so callers must handle null. Version.parseVersion rejects
     * malformed version text with an exception that is not caught here.
     */
    public IArtifactKey createArtifactKey(Attributes attributes) {
        String strSuffix = " for artifacts tag"; //$NON-NLS-1$
        String strClassifier = attributes.getValue("classifier"); //$NON-NLS-1$
        if (strClassifier == null) {
            putError("Missing required attribute classifier" + strSuffix); //$NON-NLS-1$
            return null;
        }
        String strId = attributes.getValue("id"); //$NON-NLS-1$
        if (strId == null) {
            putError("Missing required attribute id" + strSuffix); //$NON-NLS-1$
            return null;
        }
        String strVersion = attributes.getValue("version"); //$NON-NLS-1$
        if (strVersion == null) {
            putError("Missing required attribute version" + strSuffix); //$NON-NLS-1$
            return null;
        }
        Version ver = Version.parseVersion(strVersion);
        return new ProductArtifactKey(strId, strClassifier, ver);
    }

    /**
     * Unlike createArtifactKey, a missing name, type or version each adds an error, but the object
     * is still built with null in those fields. Description and provider are optional.
     */
    public RepositoryData createRepoData(Attributes attributes) {
        String strSuffix = " for repository tag."; //$NON-NLS-1$
        String strRepositoryName = attributes.getValue("name"); //$NON-NLS-1$
        if (strRepositoryName == null) {
            putError("Missing required attribute name" + strSuffix); //$NON-NLS-1$
        }
        String strRepositoryType = attributes.getValue("type"); //$NON-NLS-1$
        if (strRepositoryType == null) {
            putError("Missing required attribute type" + strSuffix); //$NON-NLS-1$
        }
        String strRepositoryVersion = attributes.getValue("version"); //$NON-NLS-1$
        if (strRepositoryVersion == null) {
            putError("Missing required attribute version" + strSuffix); //$NON-NLS-1$
        }
        String strRepositoryDescription = attributes.getValue("description"); //$NON-NLS-1$
        String strRepositoryProvider = attributes.getValue("provider"); //$NON-NLS-1$

        return new RepositoryData(strRepositoryName, strRepositoryType,
                strRepositoryVersion, strRepositoryDescription,
                strRepositoryProvider);
    }
}
