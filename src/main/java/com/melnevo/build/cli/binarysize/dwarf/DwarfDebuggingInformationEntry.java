package com.melnevo.build.cli.binarysize.dwarf;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A node in the DWARF format's hierarchically arranged debugging information entries
 * ("DIEs") as defined in the DWARF standard.
 */
public record DwarfDebuggingInformationEntry(
	/** The offset of this DIE within the ELF object. */
	@JsonProperty("offset") String offset,
	
	/** The tag name of this DIE, indicating its type. */
	@JsonProperty("tag") String tagName,
	/**
	 * The attributes of this DIE with their name and value.
	 */
	@JsonProperty("attributes") ImmutableMap<String, String> attributes,
	
	/** The children of this DIE. */
	@JsonProperty("children") ImmutableList<DwarfDebuggingInformationEntry> children) {

	/** Compact constructor. */
	public DwarfDebuggingInformationEntry {
		// Every component must be non-null; an absent attribute is an absent map key, never a null
		// field.
		Objects.requireNonNull(offset);
		Objects.requireNonNull(tagName);
		Objects.requireNonNull(attributes);
		Objects.requireNonNull(children);
	}
	
	/**
	 * Gets the attribute with the given name, if it exists.
	 */
	public String getAttribute(String attributeName) {
		// Returns null when this DIE has no attribute with that name.
		return attributes.get(attributeName);
	}
	
	/** Builder for {@link DwarfDebuggingInformationEntry}. */
	public static class Builder {
		private final String offset;
		private final String tagName;
		/**
		 * Values are held as StringBuilders so continuation lines can be appended until build()
		 * turns them into strings.
		 */
		private final Map<String, StringBuilder> attributes = new HashMap<>();
		private final ImmutableList.Builder<DwarfDebuggingInformationEntry> children = ImmutableList.builder();
		
		/** Constructor. */
		public Builder(String offset, String tagName) {
			this.offset = Objects.requireNonNull(offset);
			// Interning lets the many DIEs that share a tag name share one string; a null tag name
			// throws here.
			this.tagName = tagName.intern();
		}
		
		/** Adds the given attribute with name and value. */
		public Builder addAttribute(String attributeName, String attributeValue) {
			// Replaces any earlier value for the same name, including text appended by
			// continueAttribute.
			attributes.put(attributeName, new StringBuilder(attributeValue));
			return this;
		}
		
		/**
		 * Appends the given {@code continuedValue} to the value of the given
		 * {@code attributeName}, with a line break separating the two values.
		 */
		public Builder continueAttribute(String attributeName, String continuedValue) {
			// The attribute must already have been added, otherwise currentValue is null and this
			// throws NullPointerException. Example: "a" continued with "b" gives "a\nb".
			attributes.compute(attributeName, (key, currentValue) -> currentValue.append('\n').append(continuedValue));
			return this;
		}
		
		/** Adds the given {@code child}. */
		public Builder addChild(DwarfDebuggingInformationEntry child) {
			children.add(child);
			return this;
		}
		
		/** Shortcut for {@link #addChild} with a builder. */
		public Builder addChild(Builder childBuilder) {
			// The child is built at this point, so later changes to childBuilder do not reach this
			// entry.
			addChild(childBuilder.build());
			return this;
		}
		
		/** Creates the actual object. */
		public DwarfDebuggingInformationEntry build() {
			// Each value is converted and interned; iteration follows the HashMap, not the order
			// of addition.
			ImmutableMap<String, String> attributes = toStringMap(this.attributes);
			ImmutableList<DwarfDebuggingInformationEntry> children = this.children.build();
			return new DwarfDebuggingInformationEntry(offset, tagName.intern(), attributes, children);
		}
		
		private ImmutableMap<String, String> toStringMap(Map<String, StringBuilder> map) {
			return map.entrySet().stream().collect(ImmutableMap.toImmutableMap(Map.Entry::getKey,
					entry -> entry.getValue().toString().intern()));
		}
	}
}
