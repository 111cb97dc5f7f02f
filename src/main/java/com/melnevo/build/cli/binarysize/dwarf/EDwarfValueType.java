package com.melnevo.build.cli.binarysize.dwarf;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Supported value types of debugging information attributes.
 */
public enum EDwarfValueType {
	/**
	 * "ref_addr" is listed here, before REFERENCE, so it resolves to ADDRESS instead of matching
	 * the "ref" prefix.
	 */
	ADDRESS("addr", "ref_addr"),
	/**
	 * A reference to a debugging information entry somewhere in the .debug_info
	 * section.
	 */
	REFERENCE("ref"),
	/**
	 * A hex value that has an associated name for declaration coordinates or an
	 * integer.
	 */
	DATA("data"),
	STRING("str"),

	/**
	 * A block of bytes including the length of the block followed by that many
	 * bytes.
	 */
	EXPRLOC("exprloc"),
	/** The empty attribute, i.e., an attribute with no value. */
	EMPTY("");
	
	private final List<String> typePrefixes;
	
	EDwarfValueType(String... typePrefixes) {
		// Prefixes are tried in the order given here.
		this.typePrefixes = Arrays.asList(typePrefixes);
	}
	
	/**
	 * Returns the {@link EDwarfValueType} that matches the given string.
	 * 
	 * @param typeName
	 *            the string representation from a DWARF dump
	 */
	public static Optional<EDwarfValueType> getDwarfValueType(String typeName) {
		// Types are tried in declaration order. EMPTY's "" prefix matches any string, so it must
		// stay last, and a non-null input never yields an empty result.
		for (EDwarfValueType type : EDwarfValueType.values()) {
			for (String typePrefix : type.typePrefixes) {
				// Surrounding whitespace is ignored before comparing prefixes.
				if (typeName.trim().startsWith(typePrefix)) {
					return Optional.of(type);
				}
			}
		}
		
		return Optional.empty();
	}
}
