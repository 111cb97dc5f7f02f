package com.melnevo.commons.service.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.google.common.io.CharStreams;
import com.melnevo.commons.service.EMimeType;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Optional;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.function.FunctionWithException;

/**
 * A format that allows you to deserialize data items.
 */
public interface IDeserializationFormat<T> {

	/** Returns the mime type corresponding to the format, if such a thing exists. */
	Optional<EMimeType> getMimeType();

	/** Deserializes data from the given stream in the format defined by this class. */
	T deserialize(Reader serializedData) throws IOException;

	/** Deserializes the data as JSON. */
	static <T> IDeserializationFormat<T> fromJson(Class<T> elementType) {
		// Delegates to the function overload so the JSON mime type and exception mapping are
		// shared.
		return fromJson(serializedData -> JsonUtils.deserializeFromJson(serializedData, elementType));
	}

	/** Deserializes the data as JSON. */
	static <T> IDeserializationFormat<T> fromJson(TypeReference<T> elementType) {
		return fromJson(serializedData -> JsonUtils.deserializeFromJson(serializedData, elementType));
	}

	/** Deserializes a list of elements as a JSON array. */
	static <T> IDeserializationFormat<List<T>> fromJsonList(Class<T> elementType) {
		// The list type is built once here and reused by every deserialize call. A raw List class
		// would lose the element type.
		JavaType elementJavaType = JsonUtils.getJavaListType(elementType);
		return fromJson(serializedData -> JsonUtils.deserializeFromJson(serializedData, elementJavaType));
	}

	/** Deserializes data as JSON with the given deserialization function. */
	static <T> IDeserializationFormat<T> fromJson(
			FunctionWithException<Reader, T, JsonSerializationException> deserializer) {
		// The returned format holds only the deserializer and always reports JSON as its mime
		// type.
		return new IDeserializationFormat<T>() {
			@Override
			public Optional<EMimeType> getMimeType() {
				return Optional.of(EMimeType.JSON);
			}

			@Override
			public T deserialize(Reader serializedData) throws IOException {
				try {
					return deserializer.apply(serializedData);
				} catch (JsonSerializationException e) {
					// Turns JSON errors into IOException and keeps the message and cause, so
					// callers handle parse and read failures alike.
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}

	/** Deserializes data as plain text. */
	static IDeserializationFormat<String> asPlainText() {
		return new IDeserializationFormat<String>() {

			@Override
			public Optional<EMimeType> getMimeType() {
				return Optional.of(EMimeType.PLAIN);
			}

			@Override
			public String deserialize(Reader serializedData) throws IOException {
				// Reads the reader to its end into one string but does not close it; the caller
				// owns the reader.
				return CharStreams.toString(serializedData);
			}
		};
	}

	/** Deserializes data as plain text. The mime type is unspecified. */
	static IDeserializationFormat<String> asUnspecifiedPlainText() {
		return new IDeserializationFormat<String>() {

			@Override
			public Optional<EMimeType> getMimeType() {
				// This is the only difference from asPlainText: no mime type is reported.
				return Optional.empty();
			}

			@Override
			public String deserialize(Reader serializedData) throws IOException {
				return CharStreams.toString(serializedData);
			}
		};
	}
}
