package com.melnevo.commons.service;

import com.ctc.wstx.api.InvalidCharHandler;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for dealing with XML.
 */
public final class XmlSerializationUtils {

	/** {@link XmlMapper} to use */
	private static final XmlMapper XML_MAPPER = XmlMapper.builder()
			// match enum names case insensitive
			.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
			// unknown properties should be ignored
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).visibility(PropertyAccessor.FIELD,
					JsonAutoDetect.Visibility.ANY).build();

	static {
		// Use mapping based on Jakarta XML Bindings such that @XmlElement and @XmlAttribute annotations are used
		XML_MAPPER.registerModule(new JakartaXmlBindAnnotationModule());
	}

	static {
		// Replace invalid XML characters.
		if (XML_MAPPER.getFactory().getXMLOutputFactory()
				.isPropertySupported("com.ctc.wstx.outputInvalidCharHandler")) {
			// Set only if the StAX factory supports this property. Otherwise it is skipped
			// silently and invalid characters are not replaced. When set, invalid characters in
			// output are written as '?'.
			XML_MAPPER.getFactory().getXMLOutputFactory()
					.setProperty("com.ctc.wstx.outputInvalidCharHandler", new InvalidCharHandler.ReplacingHandler('?'));
		}

		// Read XML 1.1 escape sequences as characters also in XML 1.0 input.
		if (XML_MAPPER.getFactory().getXMLInputFactory()
				.isPropertySupported("com.ctc.wstx.allowXml11EscapedCharsInXml10")) {
			// Lets XML 1.0 input hold character references that only XML 1.1 permits. It is
			// skipped silently when the input factory does not support the property.
			XML_MAPPER.getFactory().getXMLInputFactory().setProperty("com.ctc.wstx.allowXml11EscapedCharsInXml10",
					true);
		}
	}



	/**
	 * Serializes an object to XML. Throws a {@link JsonUtils.JsonSerializationRuntimeException} instead of the checked
	 * {@link JsonProcessingException} to avoid having to declare it all the time. As long as classes passed actually can
	 * be serialized, such an exception will never occur.
	 */
	public static String serializeToXML(Object object) {
		try {
			// Static blocks run in textual order, so the mapper is fully configured, module
			// included, before any caller can use it.
			return XML_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// Wraps the checked exception and keeps it as the cause, so callers need not declare
			// it.
			throw new JsonUtils.JsonSerializationRuntimeException(e);
		}
	}

	/**
	 * Deserializes the XML contained in the given string into the expected class.
	 */
	public static <T> T deserializeFromXML(String xml, Class<T> expectedClass) throws IOException {
		// A raw container class carries no element type, so elements would not map to their
		// intended class. Callers pass a JavaType to the other overload instead.
		if (Map.class.isAssignableFrom(expectedClass) || Collection.class.isAssignableFrom(expectedClass)) {
			CCSMAssert.fail(
					"Tried to deserialize with a Collection/Map class. This will fail if the elements of the class (generic types) "
							+ "are any other than String. Construct and pass a more detailed JavaType instead.");
		}
		// constructType on a plain class yields a type without generic parameters.
		return deserializeFromXML(xml, TypeFactory.defaultInstance().constructType(expectedClass));
	}

	/** Directly returns the parsed XML into previously created java type. */
	public static <T> T deserializeFromXML(String xml, JavaType expectedType) throws IOException {
		// Unknown properties are ignored and enum names match case-insensitively, per the mapper
		// setup.
		return XML_MAPPER.readValue(xml, expectedType);
	}

	/** Returns the tree represented by given XML. */
	public static JsonNode parseXmlToJsonNode(String xml) throws IOException {
		return XML_MAPPER.readTree(StringUtils.stringToBytes(xml));
	}

	/** Private constructor to disallow instantiation. */
	private XmlSerializationUtils() {
		// Throws so that instantiation through reflection also fails.
		throw new UtilsInstantiationNotSupportedException();
	}
}
