/*
 * Turns a GNU ld map file into map data for size analysis, reading only from the memory-map marker
 * line onward. Each line is tested against a fixed order of patterns. A section header makes that
 * section current. A contribution line opens an address range tied to an object file, and symbol
 * lines that fall inside the range are buffered. Starting a new section or contribution, or
 * reaching the end, flushes the buffer: each symbol gets the distance to the next symbol or to the
 * range end as its size. The results go to LinkerMapParser.postProcess with per-symbol padding
 * inference turned off.
 */
package com.melnevo.build.cli.binarysize.map;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.melnevo.build.cli.binarysize.BinaryInfoParserBase;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.jspecify.annotations.Nullable;

/**
 * Parser for GNU ld (bfd) map files for ELF/DWARF binaries. Processes the file
 * line by line, transitioning between global sections (memory map area) and
 * sections with contributions (detailed contribution breakdown).
 */
public class ElfMapFileParser extends BinaryInfoParserBase {

	/**
	 * Lines before the first line exactly equal to this text are skipped; if no such line exists,
	 * parse returns a result with no sections or symbols and a null binary name.
	 */
	private static final String MAP_SECTION_MARKER = "Linker script and memory map";

	// ".text                  0x0000000000001000     0x4ac6"
	private static final Pattern SECTION_HEADER_PATTERN = Pattern
			.compile("^(\\.[.\\w-]+)\\s+0x([0-9a-fA-F]+)\\s+0x([0-9a-fA-F]+)\\s*$");

	// ".text" alone on a line
	private static final Pattern SECTION_HEADER_NAME_ONLY_PATTERN = Pattern.compile("^(\\.[.\\w-]+)\\s*$");

	// " .text.startup        0x0000000000001670       0x55
	// main.cpp.o" (single-line contribution)
	private static final Pattern CONTRIBUTION_SINGLE_LINE_PATTERN = Pattern
			.compile("^\\s+\\.\\S+\\s+0x([0-9a-fA-F]+)\\s+0x([0-9a-fA-F]+)\\s+(\\S.+?)\\s*$");

	// " .text.startup" alone (wrapped contribution section header)
	private static final Pattern CONTRIBUTION_SECTION_ONLY_PATTERN = Pattern.compile("^\\s+(\\.[.\\w-]+)\\s*$");

	// "                0x000000000053f760       0x18 main.cpp.o" (contribution
	// data line)
	private static final Pattern CONTRIBUTION_DATA_PATTERN = Pattern
			.compile("^\\s+0x([0-9a-fA-F]+)\\s+0x([0-9a-fA-F]+)\\s+(\\S.+?)\\s*$");

	// "                0x000000000032d440      0x416" (section address/size
	// annotation)
	private static final Pattern SECTION_ANNOTATION_PATTERN = Pattern
			.compile("^\\s+0x([0-9a-fA-F]+)\\s+0x([0-9a-fA-F]+)\\s*$");

	// "                0x0000000000c26c1b    IBAlphaTable
	// ProductDBResources.cpp.o:/path/to/file"
	private static final Pattern SYMBOL_PATTERN = Pattern.compile("^\\s+0x([0-9a-fA-F]+)\\s+(\\S.*?)\\s*$");

	// "OUTPUT(... ELF ...)" or "OUTPUT(... PE ...)"
	private static final Pattern OUTPUT_PATTERN = Pattern.compile("^OUTPUT\\((.+?)\\s+\\S+\\)\\s*$");

	/**
	 * Keyed by ids from getOrCreateFileId, which creates the entry together with the id, so
	 * postProcess finds an object file for every symbol's fileId.
	 */
	private final Map<Integer, MapObjectFile> objectFiles = new HashMap<>();
	private final List<MapSectionEntry> sections = new ArrayList<>();
	private final List<MapSymbolEntry> rawSymbols = new ArrayList<>();
	/**
	 * Distinct raw paths share one id when they normalize to the same string, e.g. every file
	 * under /tmp.
	 */
	private final Map<String, Integer> filePathToId = new HashMap<>();
	private int nextFileId = 0;
	private @Nullable String binaryFile;

	// Current section context
	private @Nullable MapSectionEntry currentSection;

	// Current contribution context
	private boolean inContribution = false;
	/**
	 * Range start, size and file id of the open contribution; these are only meaningful while
	 * inContribution is true.
	 */
	private long currentContribAddress;
	private long currentContribSize;
	private int currentContribFileId;

	/**
	 * Buffered because a symbol's size is known only once the next symbol's address or the range
	 * end is known.
	 */
	private final List<SymbolAddress> currentContribSymbols = new ArrayList<>();

	public ElfMapFileParser(Reader reader) throws IOException {
		super(reader);
	}

	public MapFileInformation parse() throws IOException {
		skipToMapSection();

		if (isEof()) {
			return LinkerMapParser.postProcess(binaryFile, objectFiles, sections, rawSymbols, false);
		}

		// Steps past the marker line itself before line classification starts.
		advance();

		while (!isEof()) {
			parseLine();
		}

		// The last contribution has no later header or contribution line to flush it.
		flushCurrentContribution();
		return LinkerMapParser.postProcess(binaryFile, objectFiles, sections, rawSymbols, false);
	}

	private void skipToMapSection() throws IOException {
		while (!isEof() && !MAP_SECTION_MARKER.equals(nextLine)) {
			advance();
		}
	}

	private void parseLine() throws IOException {
		// Relaxation notes look like "0x.. 0x.. (size before relaxing)" and would otherwise match
		// CONTRIBUTION_DATA_PATTERN, opening a contribution whose file is "(size before
		// relaxing)".
		if (nextLine != null && nextLine.contains("(size before relaxing)")) {
			advance();
			return;
		}

		// Order matters: a contribution data line "  0x10 0x20 a.o" or an annotation "  0x10 0x20"
		// would also match SYMBOL_PATTERN as a symbol named "0x20 ...", so those patterns are
		// tried first.
		Optional<Matcher> match = accept(OUTPUT_PATTERN);
		if (match.isPresent()) {
			// Keeps only the file name of the first token, e.g. "OUTPUT(build/app elf64-x86-64)"
			// gives "app".
			binaryFile = Path.of(match.get().group(1).trim()).getFileName().toString();
			return;
		}

		match = accept(SECTION_HEADER_PATTERN);
		if (match.isPresent()) {
			parseSectionHeader(match.get());
			return;
		}

		if (tryParseWrappedSectionHeader()) {
			return;
		}

		if (tryStartContribution()) {
			return;
		}

		if (accept(CONTRIBUTION_SECTION_ONLY_PATTERN).isPresent()) {
			return;
		}

		if (accept(SECTION_ANNOTATION_PATTERN).isPresent()) {
			return;
		}

		match = accept(SYMBOL_PATTERN);
		if (match.isPresent()) {
			long address = Long.parseUnsignedLong(match.get().group(1), 16);
			String name = match.get().group(2).trim();
			recordSymbol(address, name);
			return;
		}

		// Unrecognized lines are consumed here so the loop always progresses.
		advance();
	}

	private void parseSectionHeader(Matcher m) {
		addSection(m.group(1), Long.parseUnsignedLong(m.group(2), 16), Long.parseUnsignedLong(m.group(3), 16));
	}

	/**
	 * If the name line is not followed by an address/size line, the name is consumed without
	 * adding a section, and the previous section stays current.
	 */
	private boolean tryParseWrappedSectionHeader() throws IOException {
		Optional<Matcher> nameMatch = accept(SECTION_HEADER_NAME_ONLY_PATTERN);
		if (nameMatch.isEmpty()) {
			return false;
		}

		Optional<Matcher> valueMatch = accept(SECTION_ANNOTATION_PATTERN);
		valueMatch.ifPresent(value -> addSection(nameMatch.get().group(1), Long.parseUnsignedLong(value.group(1), 16),
				Long.parseUnsignedLong(value.group(2), 16)));

		return true;
	}

	private void addSection(String name, long address, long size) {
		// Flushing before currentSection changes attributes the buffered symbols to the section in
		// effect when they were read.
		flushCurrentContribution();

		// The section name goes in the argument where the Mach-O parser passes the segment, with
		// an empty fourth argument.
		currentSection = new MapSectionEntry(address, size, name, "");
		sections.add(currentSection);
	}

	private boolean tryStartContribution() throws IOException {
		Optional<Matcher> match = accept(CONTRIBUTION_SINGLE_LINE_PATTERN);
		if (match.isEmpty()) {
			// Falls back to the second line of a wrapped contribution, whose name line was
			// consumed earlier by CONTRIBUTION_SECTION_ONLY_PATTERN.
			match = accept(CONTRIBUTION_DATA_PATTERN);
		}
		if (match.isEmpty()) {
			return false;
		}

		flushCurrentContribution();

		long address = Long.parseUnsignedLong(match.get().group(1), 16);
		long size = Long.parseUnsignedLong(match.get().group(2), 16);
		String filePath = match.get().group(3).trim();

		startContribution(address, size, filePath);
		return true;
	}

	private void startContribution(long address, long size, String filePath) {
		inContribution = true;
		currentContribAddress = address;
		currentContribSize = size;
		currentContribFileId = getOrCreateFileId(filePath);
		currentContribSymbols.clear();
	}

	private void recordSymbol(long address, String name) {
		// Symbols outside the open range are dropped. For a contribution at 0x1000 of size 0x40,
		// 0x103F is kept and 0x1040 is not.
		if (!inContribution) {
			return;
		}
		long contribEnd = currentContribAddress + currentContribSize;
		if (address < currentContribAddress || address >= contribEnd) {
			return;
		}

		currentContribSymbols.add(new SymbolAddress(address, name));
	}

	private void flushCurrentContribution() {
		// A contribution with no symbols emits nothing, so its bytes appear in no symbol.
		if (!inContribution || currentContribSymbols.isEmpty()) {
			inContribution = false;
			return;
		}

		// The computed sizes assume address order, so sorting has to happen before the loop.
		currentContribSymbols.sort(Comparator.comparingLong(SymbolAddress::address));

		// Example: a contribution at 0x1000 of size 0x40 with symbols at 0x1010 and 0x1000 gives
		// sizes 0x10 and 0x30 after sorting.
		for (int i = 0; i < currentContribSymbols.size(); i++) {
			SymbolAddress sym = currentContribSymbols.get(i);
			long size;
			if (i < currentContribSymbols.size() - 1) {
				size = currentContribSymbols.get(i + 1).address() - sym.address();
			} else {
				size = (currentContribAddress + currentContribSize) - sym.address();
			}

			// The section is the one current at flush time and is null if no section header came
			// before the contribution; padding starts at zero.
			rawSymbols.add(new MapSymbolEntry(sym.address(), size, currentContribFileId, sym.name(), currentSection,
					0L));
		}

		inContribution = false;
		currentContribSymbols.clear();
	}

	/**
	 * Ids are assigned 0, 1, 2, … in first-seen order of normalized paths.
	 */
	private int getOrCreateFileId(String filePath) {
		String normalized = normalizePath(filePath);
		return filePathToId.computeIfAbsent(normalized, s -> {
			int id = nextFileId++;
			objectFiles.put(id, new MapObjectFile(id, normalized, new ArrayList<>(), 0));
			return id;
		});
	}

	/**
	 * Path.normalize removes "." and "dir/.." parts, so "obj/../src/a.o" becomes "src/a.o", and
	 * "/tmp/x/y.o" becomes "/tmp".
	 */
	static String normalizePath(String path) {
		String pathNormalized = FileSystemUtils
				.normalizeSeparatorsPlatformIndependently(Path.of(path).normalize().toString());

		if (pathNormalized.startsWith("/tmp/")) {
			// All files below /tmp are grouped into a single entry
			return "/tmp";
		} else if (pathNormalized.startsWith("tmp/")) {
			// The relative form "tmp/..." is folded into the same "/tmp" entry.
			return "/tmp";
		} else {
			return pathNormalized;
		}
	}

	/**
	 * A buffered symbol whose size is not yet known.
	 */
	private record SymbolAddress(long address, String name) {
	}
}
