package com.melnevo.build.cli.binarysize.dwarf;

import java.util.Optional;

/**
 * Supported DWARF tag types.
 */
public enum EDwarfTagType {
	SUBPROGRAM("DW_TAG_subprogram"),
	VARIABLE("DW_TAG_variable"),
	FORMAL_PARAMETR("DW_TAG_formal_parameter"),
	INLINED_SUBROUTINE("DW_TAG_inlined_subroutine");
	
	private final String tagName;
	
	EDwarfTagType(String tagName) {
		this.tagName = tagName;
	}
	
	/** Returns the {@link EDwarfTagType} for the given tag name. */
	public static Optional<EDwarfTagType> getDwarfTagType(String tagName) {
		// Declaration order decides; the first type whose tag name matches is returned.
		for (EDwarfTagType type : EDwarfTagType.values()) {
			if (type.hasTagName(tagName)) {
				return Optional.of(type);
			}
		}
		
		return Optional.empty();
	}
	
	/**
	 * Returns whether the given tag name belongs to this type of entries.
	 */
	public boolean hasTagName(String tagName) {
		// A prefix test, so any tag name beginning with this type's name also matches; a null
		// argument throws.
		return tagName.startsWith(this.tagName);
	}
}
