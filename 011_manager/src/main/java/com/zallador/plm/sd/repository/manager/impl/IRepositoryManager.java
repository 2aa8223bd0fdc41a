/*
 * Declares one operation that runs a sandbox-to-P2 conversion from validated parameters, reporting
 * failures as I/O, XML parsing, XPath or digest-algorithm exceptions.
 */
package com.zallador.plm.sd.repository.manager.impl;

import com.zallador.plm.sd.repository.manager.validation.ValidateParameters;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public interface IRepositoryManager {
	public void sandboxP2Convertion(ValidateParameters validateParameters) throws IOException, ParserConfigurationException, SAXException, XPathExpressionException, NoSuchAlgorithmException;
}
