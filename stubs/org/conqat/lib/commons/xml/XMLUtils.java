// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Helpers for XML. */
public final class XMLUtils {

	private XMLUtils() {
	}

	/** Parses the XML text with the handler, namespace-aware, loading no external entities or DTDs. */
	public static void parseSAX(String xml, DefaultHandler handler) throws SAXException, IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setXIncludeAware(false);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}
