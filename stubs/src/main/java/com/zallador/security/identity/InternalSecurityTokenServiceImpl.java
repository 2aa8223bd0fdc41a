package com.zallador.security.identity;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;

import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.osgi.service.component.annotations.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the platform's internal security token service in the OSGi runtime: issues an unsigned
 * SAML 2.0 assertion for the user, valid for five minutes, whose attributes hold the groups and, per
 * role, its permissions. The issuer is this host.
 */
@Component(service = InternalSecurityTokenService.class)
public class InternalSecurityTokenServiceImpl implements InternalSecurityTokenService {

	private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

	@Override
	public String issueAssertion(String username, String[] groups, Map<String, String> roles) throws SagGeneralSecurityException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Instant now = Instant.now();
			Element assertion = doc.createElementNS(SAML, "saml:Assertion");
			assertion.setAttribute("ID", "_" + UUID.randomUUID());
			assertion.setAttribute("Version", "2.0");
			assertion.setAttribute("IssueInstant", now.toString());
			doc.appendChild(assertion);
			child(assertion, "Issuer").setTextContent(InetAddress.getLocalHost().getCanonicalHostName());
			child(child(assertion, "Subject"), "NameID").setTextContent(username);
			Element conditions = child(assertion, "Conditions");
			conditions.setAttribute("NotBefore", now.toString());
			conditions.setAttribute("NotOnOrAfter", now.plus(5, ChronoUnit.MINUTES).toString());
			Element attributes = child(assertion, "AttributeStatement");
			Element groupAttribute = child(attributes, "Attribute");
			groupAttribute.setAttribute("Name", "groups");
			for (String group : groups) {
				child(groupAttribute, "AttributeValue").setTextContent(group);
			}
			for (Map.Entry<String, String> role : roles.entrySet()) {
				Element roleAttribute = child(attributes, "Attribute");
				roleAttribute.setAttribute("Name", "role:" + role.getKey());
				child(roleAttribute, "AttributeValue").setTextContent(role.getValue());
			}
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (ParserConfigurationException | TransformerException | UnknownHostException e) {
			throw new SagGeneralSecurityException("Cannot issue an assertion for " + username, e);
		}
	}

	private static Element child(Element parent, String name) {
		Element element = parent.getOwnerDocument().createElementNS(SAML, "saml:" + name);
		parent.appendChild(element);
		return element;
	}
}
