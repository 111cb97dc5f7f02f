package com.melnevo.build.cli.binarysize.map;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Parses MapFiles produced by the linker. */
public class LinkerMapParser {

	/** Possible (supported) formats of MapFiles */
	public enum ELinkerMapFormat {
		MACHO, GNU_LD
	}

	/** Parses the given MapFile */
	public static MapFileInformation parse(Path mapFilePath) throws IOException {
		// The file is opened twice: once to detect the format and once to parse it.
		ELinkerMapFormat format = detectFormat(mapFilePath);
		return switch (format) {
		case MACHO -> {
			try (FileReader reader = new FileReader(mapFilePath.toFile(), StandardCharsets.UTF_8)) {
				yield new MachOMapFileParser(reader).parse();
			}
		}
		case GNU_LD -> {
			try (FileReader reader = new FileReader(mapFilePath.toFile(), StandardCharsets.UTF_8)) {
				yield new ElfMapFileParser(reader).parse();
			}
		}
		};
	}

	/** Detects the format of the given MapFile and fails if it is not supported. */
	public static ELinkerMapFormat detectFormat(Path mapFilePath) throws IOException {
		try (BufferedReader reader = Files.newBufferedReader(mapFilePath, StandardCharsets.UTF_8)) {
			// Mach-O is decided by the first non-blank line alone.
			if (startsWithMachOHeader(reader)) {
				return ELinkerMapFormat.MACHO;
			}

			// The search continues after the line already consumed by the Mach-O check.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.startsWith("OUTPUT(")) {
					return ELinkerMapFormat.GNU_LD;
				}
			}
		}
		// This is also reached for an empty or blank-only file.
		throw new IllegalArgumentException("Unsupported linker map format: " + mapFilePath
				+ ". Expected a Mach-O map file (starting with '# Path:') or a GNU ld map file (containing an 'OUTPUT(...)' line).");
	}

	private static boolean startsWithMachOHeader(BufferedReader reader) throws IOException {
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			if (line.isBlank()) {
				continue;
			}
			return line.startsWith("# Path:");
		}
		return false;
	}

	/** Applies some post-processing to the given map data. */
	static MapFileInformation postProcess(@Nullable String binaryFile, Map<Integer, MapObjectFile> objectFiles,
			List<MapSectionEntry> sections, List<MapSymbolEntry> symbols) {
		// The Mach-O path infers per-symbol padding from gaps.
		return postProcess(binaryFile, objectFiles, sections, symbols, true);
	}

	/**
	 * Applies some post-processing to the given map data.
	 * <p>
	 * The <code>computePerSymbolPadding</code> parameter controls whether
	 * alignment padding between symbols is inferred from gaps between consecutive
	 * symbols. The ELF parser disables this.
	 */
	static MapFileInformation postProcess(@Nullable String binaryFile, Map<Integer, MapObjectFile> objectFiles,
			List<MapSectionEntry> sections, List<MapSymbolEntry> symbols, boolean computePerSymbolPadding) {
		// Sorting makes the contained-entry check valid, since it only looks at the immediate
		// predecessor. Entries at equal addresses are ordered smaller first.
		symbols.sort(
				Comparator.comparing(MapSymbolEntry::address).thenComparing(MapSymbolEntry::size));

		// Remove entries that are fully contained inside the previous entry.
		removeEntriesContainedInOtherEntries(symbols);
		if (computePerSymbolPadding) {
			computePaddings(symbols);
		}

		// This runs after padding, so a zero-size symbol preceded by a gap is kept.
		removeSymbolsWithoutSizeAndPadding(symbols);

		// Connect objectFiles with their respective symbols
		for (MapSymbolEntry symbol : symbols) {
			// Every remaining symbol's fileId must be a key of objectFiles, otherwise get returns
			// null and this throws.
			objectFiles.get(symbol.fileId()).symbols().add(symbol);
		}

		return new MapFileInformation(binaryFile, objectFiles, sections, symbols);
	}

	/**
	 * Computes a simplistic version of padding for symbols. We assume that symbols
	 * are always sized appropriately, meaning that if a symbol includes padding,
	 * then the symbol's size will include the padding. The remaining padding for a
	 * symbol is the difference between the start of two symbols.
	 */
	private static void computePaddings(List<MapSymbolEntry> symbols) {
		for (int i = 1; i < symbols.size(); i++) {
			MapSymbolEntry previousSymbol = symbols.get(i - 1);
			MapSymbolEntry currentSymbol = symbols.get(i);

			// Padding is assigned to the following symbol. For example, previous 0x100 with size
			// 0x8 and current 0x110 give padding 0x8 on the current one. Overlaps give negative
			// values, and the first symbol keeps its own padding.
			long addressDifference = currentSymbol.address() - previousSymbol.address();
			long padding = addressDifference - previousSymbol.size();

			symbols.set(i, currentSymbol.withPadding(padding));
		}
	}

	/**
	 * Removes symbols that have neither size nor padding.
	 */
	private static void removeSymbolsWithoutSizeAndPadding(List<MapSymbolEntry> symbols) {
		for (int i = 0; i < symbols.size(); i++) {
			MapSymbolEntry currentSymbol = symbols.get(i);
			if (currentSymbol.size() == 0 && currentSymbol.padding() == 0) {
				// Index i is re-read after removal because the list has shifted left.
				symbols.remove(i);
				i--;
			}
		}
	}

	/**
	 * Removes any entry that is fully contained in the previous entry.
	 */
	private static void removeEntriesContainedInOtherEntries(List<MapSymbolEntry> symbols) {
		for (int i = 1; i < symbols.size(); i++) {
			MapSymbolEntry previousEntry = symbols.get(i - 1);
			MapSymbolEntry entry = symbols.get(i);

			if (isContainedIn(entry, previousEntry)) {
				symbols.remove(i);
				// Steps back so the next entry is compared against the same container. For
				// example, 0x100/0x40 removes both 0x110/0x10 and 0x120/0x8.
				i--;
			}
		}
	}

	private static boolean isContainedIn(MapSymbolEntry entry, MapSymbolEntry potentiallyContainingEntry) {
		long entryStart = entry.address();
		long entryEnd = entryStart + entry.size();

		long potentiallyContainingEntryStart = potentiallyContainingEntry.address();
		long potentiallyContainingEntryEnd = potentiallyContainingEntryStart + potentiallyContainingEntry.size();

		// The start comparison is strict, so entries that begin at the same address are never
		// treated as contained.
		return potentiallyContainingEntryStart < entryStart && entryEnd <= potentiallyContainingEntryEnd;
	}

	private LinkerMapParser() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
