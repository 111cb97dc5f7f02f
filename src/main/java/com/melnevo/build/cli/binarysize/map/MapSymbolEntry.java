package com.melnevo.build.cli.binarysize.map;

import org.jspecify.annotations.Nullable;

/**
 * A symbol listed in a linker map file.
 *
 * @param address the start address of the symbol
 * @param size    the size of the symbol in bytes
 * @param fileId  the id of the {@link MapObjectFile} that contributes the symbol
 * @param name    the name of the symbol
 * @param section the section that contains the symbol, {@code null} if it is not known
 * @param padding the alignment bytes between the previous symbol and this one
 */
public record MapSymbolEntry(long address, long size, int fileId, String name, @Nullable MapSectionEntry section,
		long padding) {

	/** Returns a copy of this symbol with the given padding. */
	public MapSymbolEntry withPadding(long padding) {
		return new MapSymbolEntry(address, size, fileId, name, section, padding);
	}
}
