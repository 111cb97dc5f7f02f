package com.melnevo.build.cli.binarysize.dwarf;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Provides an index for accessing {@link DwarfDebuggingInformationEntry}s by
 * their offsets.
 */
public class DwarfDebuggingInformationIndex {
	
	/**
	 * Keys are DIE offsets as integers; each offset maps to at most one entry.
	 */
	private final Map<Integer, DwarfDebuggingInformationEntry> offsetToDieIndex = new HashMap<>();
	
	/** Returns the DIE at the given {@code offset}. */
	public Optional<DwarfDebuggingInformationEntry> get(int offset) {
		// Empty when no entry was put for this offset.
		return Optional.ofNullable(offsetToDieIndex.get(offset));
	}
	
	/**
	 * Adds the entries from the given {@code index}, possibly
	 * replacing/overwriting existing index entries.
	 */
	public void merge(DwarfDebuggingInformationIndex index) {
		// On equal offsets the entry from the given index wins; the given index is left unchanged.
		offsetToDieIndex.putAll(index.offsetToDieIndex);
	}
	
	/**
	 * Adds the given content to the index, overwriting anything that is already
	 * associated with the given {@code offset}.
	 */
	public void put(int offset, DwarfDebuggingInformationEntry dwarfDebuggingInformationEntry) {
		offsetToDieIndex.put(offset, dwarfDebuggingInformationEntry);
	}
}
