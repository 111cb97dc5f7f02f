// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.commons.util;

import java.io.IOException;
import java.io.Reader;

import org.conqat.lib.commons.collections.CompactLines;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

/** JSON helpers around one shared Jackson {@link ObjectMapper}. */
public final class JsonUtils {

	/** The shared mapper; writes and reads {@link CompactLines} as line-range strings such as {@code "1-3,7"}. */
	private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

	private JsonUtils() {
	}

	private static ObjectMapper createObjectMapper() {
		SimpleModule module = new SimpleModule("CompactLinesAsRanges");
		module.addSerializer(CompactLines.class, new LineRangeSerializer());
		module.addDeserializer(CompactLines.class, new LineRangeDeserializer());
		ObjectMapper mapper = new ObjectMapper();
		mapper.registerModule(module);
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		return mapper;
	}

	/** The shared mapper. Do not reconfigure it. */
	public static ObjectMapper getObjectMapper() {
		return OBJECT_MAPPER;
	}

	/** Writes the object as JSON text. */
	public static String serializeToJSON(Object object) {
		try {
			return OBJECT_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new JsonSerializationRuntimeException(e);
		}
	}

	/** Reads the JSON text as the given class. */
	public static <T> T deserializeFromJson(String json, Class<T> type) throws JsonSerializationException {
		return deserializeFromJson(json, OBJECT_MAPPER.constructType(type));
	}

	/** Reads the JSON text as the given type. */
	public static <T> T deserializeFromJson(String json, TypeReference<T> type) throws JsonSerializationException {
		return deserializeFromJson(json, OBJECT_MAPPER.constructType(type));
	}

	/** Reads the JSON text as the given type. */
	public static <T> T deserializeFromJson(String json, JavaType type) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new JsonSerializationException(e);
		}
	}

	/** Reads JSON from the reader as the given class; the reader is not closed. */
	public static <T> T deserializeFromJson(Reader json, Class<T> type) throws JsonSerializationException {
		return deserializeFromJson(json, OBJECT_MAPPER.constructType(type));
	}

	/** Reads JSON from the reader as the given type; the reader is not closed. */
	public static <T> T deserializeFromJson(Reader json, TypeReference<T> type) throws JsonSerializationException {
		return deserializeFromJson(json, OBJECT_MAPPER.constructType(type));
	}

	/** Reads JSON from the reader as the given type; the reader is not closed. */
	public static <T> T deserializeFromJson(Reader json, JavaType type) throws JsonSerializationException {
		try (JsonParser parser = OBJECT_MAPPER.createParser(json)) {
			parser.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
			return OBJECT_MAPPER.readValue(parser, type);
		} catch (IOException e) {
			throw new JsonSerializationException(e);
		}
	}

	/** The type of a list of the given element class, e.g. for {@code List<Foo>}. */
	public static JavaType getJavaListType(Class<?> elementType) {
		return OBJECT_MAPPER.getTypeFactory().constructCollectionType(java.util.List.class, elementType);
	}

	/** Unchecked wrapper for a JSON failure, for callers that do not expect one. */
	public static class JsonSerializationRuntimeException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public JsonSerializationRuntimeException(Throwable cause) {
			super(cause.getMessage(), cause);
		}
	}

	/** Reads the text {@link LineRangeSerializer} writes, e.g. {@code "1-3,7,9-10"}, back into {@link CompactLines}. */
	private static class LineRangeDeserializer extends StdDeserializer<CompactLines> {

		private static final long serialVersionUID = 1L;

		private LineRangeDeserializer() {
			super(CompactLines.class);
		}

		@Override
		public CompactLines deserialize(JsonParser parser, DeserializationContext context) throws IOException {
			if (parser.currentToken() != JsonToken.VALUE_STRING) {
				return (CompactLines) context.handleUnexpectedToken(CompactLines.class, parser);
			}
			String text = parser.getText();
			CompactLines lines = new CompactLines();
			for (String range : text.split(",")) {
				range = range.trim();
				if (range.isEmpty()) {
					continue;
				}
				try {
					int dash = range.indexOf('-');
					int start = Integer.parseInt((dash < 0 ? range : range.substring(0, dash)).trim());
					int end = dash < 0 ? start : Integer.parseInt(range.substring(dash + 1).trim());
					if (start < 0 || end < start) {
						throw new NumberFormatException("not an ascending range");
					}
					for (int line = start; line <= end; line++) {
						lines.add(line);
					}
				} catch (NumberFormatException e) {
					return (CompactLines) context.handleWeirdStringValue(CompactLines.class, text,
							"Invalid line range '%s'", range);
				}
			}
			return lines;
		}
	}
}
