// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.sourcecode.coverage.testwise_coverage;

import java.util.List;
import java.util.Map;

import org.conqat.engine.index.shared.tests.ETestExecutionResult;
import org.conqat.lib.commons.collections.CompactLines;
import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One test with its details and coverage. As JSON its properties are named like the fields; absent ones read as null
 * and unknown ones are ignored. Fields this project only hands on are typed loosely so any value passes through.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestInfo {

	/** The test's path, e.g. {@code a/Test}. */
	public final @Nullable String uniformPath;

	/** Where the test is defined; handed on unchanged. */
	public final @Nullable List<Object> testLocations;

	/** The test's parameters; handed on unchanged. */
	public final @Nullable Object parameters;

	/** Content attached to the test, such as a coverage report's text. */
	public final @Nullable String content;

	/** The duration in seconds. */
	public final @Nullable Double duration;

	/** The outcome. */
	public final @Nullable ETestExecutionResult result;

	/** A message about the outcome. */
	public final @Nullable String message;

	/** A name for people to read. */
	public final @Nullable String readableName;

	/** A hash of the test's source; handed on unchanged. */
	public final @Nullable String hash;

	/** The covered lines by file key. */
	public final @Nullable Map<String, CompactLines> coverage;

	/** Further properties; handed on unchanged. */
	public final @Nullable Map<String, Object> properties;

	/** A link to the test elsewhere. */
	public final @Nullable String externalLink;

	/** Specification items the test belongs to; handed on unchanged. */
	public final @Nullable List<Object> associatedSpecItems;

	/** Constructor; also used by Jackson, passing null for absent properties. */
	@JsonCreator
	public TestInfo(@JsonProperty("uniformPath") @Nullable String uniformPath,
			@JsonProperty("testLocations") @Nullable List<Object> testLocations,
			@JsonProperty("parameters") @Nullable Object parameters,
			@JsonProperty("content") @Nullable String content,
			@JsonProperty("duration") @Nullable Double duration,
			@JsonProperty("result") @Nullable ETestExecutionResult result,
			@JsonProperty("message") @Nullable String message,
			@JsonProperty("readableName") @Nullable String readableName,
			@JsonProperty("hash") @Nullable String hash,
			@JsonProperty("coverage") @Nullable Map<String, CompactLines> coverage,
			@JsonProperty("properties") @Nullable Map<String, Object> properties,
			@JsonProperty("externalLink") @Nullable String externalLink,
			@JsonProperty("associatedSpecItems") @Nullable List<Object> associatedSpecItems) {
		this.uniformPath = uniformPath;
		this.testLocations = testLocations;
		this.parameters = parameters;
		this.content = content;
		this.duration = duration;
		this.result = result;
		this.message = message;
		this.readableName = readableName;
		this.hash = hash;
		this.coverage = coverage;
		this.properties = properties;
		this.externalLink = externalLink;
		this.associatedSpecItems = associatedSpecItems;
	}
}
