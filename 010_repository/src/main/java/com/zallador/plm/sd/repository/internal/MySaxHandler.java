/*
 * Parses XML read from a piped input stream on the thread that calls run(), and turns each "unit"
 * element into a minimal installable unit holding only its id and version, added to a set the
 * caller supplies. run() builds a SAX parser with external entities and external DTD loading
 * turned off, then feeds this handler to it. startElement records the last tag, its attributes and
 * a running tag count so that failure messages can say where parsing stopped. run() always ends by
 * setting the finished flag, so a caller can poll isFinished() before reading getDummyIus() or
 * getErrorMessage(). The error message stays null after a successful parse or a closed pipe.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.repository.utils.RepoUtils;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class MySaxHandler extends DefaultHandler implements Runnable {

	private String						filename;
	private Logger						logger;
	/**
	 * Set passed in by the caller and filled in place; getDummyIus returns this same instance, and
	 * duplicate handling depends on the Set implementation passed.
	 */
	private Set<IInstallableUnit>	dummyIus;
	private String						lastTag;
	/**
	 * Counts every start tag, not only units, and is read only when building error messages.
	 */
	private int							tagCounter;
	private Attributes				lastAttributes;
	private boolean					isFinished;
	private String						errorMsg;			// The error message
	private PipedInputStream		pipedInputStream;

	/**
	 * Constructor
	 * 
	 * @param strFilename
	 * @param logger
	 * @param inputStream
	 * @param hsDummyIus
	 */
	public MySaxHandler(String strFilename, Logger logger,
			PipedInputStream inputStream, Set<IInstallableUnit> hsDummyIus) {
		this.filename = strFilename;
		this.logger = logger;
		this.pipedInputStream = inputStream;
		dummyIus = hsDummyIus;
	}

	/**
	 * get the dummy ius
	 * 
	 * @return {@link Set<IInstallableUnit>}
	 */
	public Set<IInstallableUnit> getDummyIus() {
		return dummyIus;
	}

	/**
	 * called when the XML tag is parsed
	 * 
	 * @param uri
	 * @param strLocalName
	 * @param strQName
	 * @param attributes
	 * @throws SAXException
	 */
	public void startElement(String uri, String strLocalName, String strQName,
			Attributes attributes) throws SAXException {
		this.lastTag = strQName;
		this.lastAttributes = attributes;
		this.tagCounter++;

		// Matches on the qualified name, so a prefixed name such as "p:unit" is not picked up.
		if (strQName.equals("unit")) {
			// Attributes.getValue returns null when an attribute is absent, so a unit without an
			// id or version passes null on to the description and to RepoUtils.createVersion.
			String strUnitId = attributes.getValue("id");
			String strUnitVer = attributes.getValue("version");

			MetadataFactory.InstallableUnitDescription installableUnitDescription = new MetadataFactory.InstallableUnitDescription();
			installableUnitDescription.setId(strUnitId);
			installableUnitDescription.setVersion(RepoUtils
					.createVersion(strUnitVer));
			IInstallableUnit iu = MetadataFactory
					.createInstallableUnit(installableUnitDescription);
			this.dummyIus.add(iu);
		}
	}

	/**
	 * Set the flag isFinished to true
	 */
	protected void finish() {
		this.isFinished = true;
	}

	/**
	 * Get the status of the flag isFinished
	 */
	public boolean isFinished() {
		return this.isFinished;
	}

	/**
	 * Called when start is executed
	 * 
	 * @see {@link Runnable}
	 */
	public void run() {

		try {
			SAXParserFactory objSaxFactory = SAXParserFactory.newInstance();
			// do not resolve external entities or external DTDs
			objSaxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			objSaxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			objSaxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser objSAXParser = objSaxFactory.newSAXParser();
			// Blocks until the writing end of the pipe closes or the parser throws.
			objSAXParser.parse(pipedInputStream, this);

		} catch (ParserConfigurationException | SAXException ex) {
			this.errorMsg = "MySaxHandler.run()"
					+ "Exception when parsing last tag was: " + this.lastTag
					+ ' ' + StringUtils.attrToString(this.lastAttributes) + " tagCounter = "
					+ this.tagCounter;

			logger.warn(this.errorMsg);
			logger.warn("MySaxHandler.run()"
					+ "Exception when parsing file: " + this.filename);
			Utils.logException(ex.getMessage(), ex, logger);
		} catch (IOException ex) {
			String strMessage = ex.getMessage();
			// "Pipe closed" is the message PipedInputStream gives once the stream has been closed;
			// it is treated as a normal stop and logged at debug level, so errorMsg stays null.
			if ("Pipe closed".equals((strMessage)) == true) {
				Utils.logDebug(strMessage);
			} else {
				this.errorMsg = "MySaxHandler.run()"
						+ "Exception when parsing last tag was: " + this.lastTag
						+ ' ' + StringUtils.attrToString(this.lastAttributes) + " tagCounter = "
						+ this.tagCounter;

				// In this branch the last-tag detail is logged at trace level, while the file name
				// is still logged as a warning.
				logger.trace(this.errorMsg);
				logger.warn("MySaxHandler.run()"
						+ "Exception when parsing file: " + this.filename);
				Utils.logException(strMessage, ex, logger);

			}
		} catch (Exception ex) {
			// For any other exception errorMsg is set as well, so getErrorMessage() reports the
			// failed parse.
			this.errorMsg = "MySaxHandler.run()"
					+ "Exception when parsing last tag was: " + this.lastTag
					+ ' ' + StringUtils.attrToString(this.lastAttributes) + " tagCounter = "
					+ this.tagCounter;
			Utils.logException("MySaxHandler.run()" + "Exception "
					+ ex.getMessage(), ex, logger);
			logger.warn("MySaxHandler.run()"
					+ "Exception when parsing file: " + this.filename);

		} finally {
			// Runs on success and on every exception path, so isFinished() becomes true even after
			// a failed parse.
			finish();
		}
	}

	/**
	 * get the error message
	 * 
	 * @return {@link String}
	 */
	public String getErrorMessage() {
		return this.errorMsg;
	}
}
