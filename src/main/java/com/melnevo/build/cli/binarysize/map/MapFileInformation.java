package com.melnevo.build.cli.binarysize.map;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The content of a linker map file.
 *
 * @param binaryFile  the binary the map describes, {@code null} if the map does not name it
 * @param objectFiles the object files that contribute to the binary, by their id
 * @param sections    the sections of the binary
 * @param symbols     the symbols of the binary, sorted by address
 */
public record MapFileInformation(@Nullable String binaryFile, Map<Integer, MapObjectFile> objectFiles,
		List<MapSectionEntry> sections, List<MapSymbolEntry> symbols) {
}
