package com.melnevo.build.cli.binarysize.dwarf;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Holds information of DWARF symbols (aka Debugging Information Entry, DIEs).
 *
 * @param offset         offset of this symbol within the ELF document
 * @param address        address of this symbol
 * @param name           of this symbol
 * @param type           of this symbol
 * @param file           path to the file where this symbol is defined
 * @param line           line where this symbol is defined
 * @param callingConvention
 *                       calling convention of this symbol
 * @param size
 *                       size of this symbol, measured in bytes
 */
public record DwarfSymbolInformation(@JsonProperty("offset") int offset, @JsonProperty("address") long address,
									 @JsonProperty("name") String name, @JsonProperty("type") EDwarfTagType type,
									 @JsonProperty("file") String file, @JsonProperty("line") int line,
									 @JsonProperty("callingConvention") String callingConvention,
									 @JsonProperty("size") long size) {
	
	/** Compact constructor. */
	public DwarfSymbolInformation {
		// callingConvention is the only reference component allowed to be null.
		Objects.requireNonNull(name);
		Objects.requireNonNull(type);
		Objects.requireNonNull(file);
	}
	
	/**
	 * Creates a copy of this symbol with the given file.
	 */
	public DwarfSymbolInformation withFile(String file) {
		// All components except file are kept; a null file throws as in the constructor.
		return new DwarfSymbolInformation(offset, address, name, type, file, line, callingConvention, size);
	}
	
	/**
	 * Two symbols with the same signature and location are very likely to match to
	 * the same symbol.
	 */
	public int getSignatureAndLocationHash() {
		// Only name, file and line count; symbols differing in offset, address, type or size hash
		// alike, and equal hashes can still come from different symbols.
		return Objects.hash(name, file, line);
	}
}
