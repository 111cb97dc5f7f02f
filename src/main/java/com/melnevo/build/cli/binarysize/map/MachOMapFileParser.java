/*
 * Turns a Mach-O linker map into map data by scanning for "# Name: value" entry lines and
 * dispatching on the name. Each block parser consumes the following lines while they match its row
 * pattern or its column header, and stops at the first line matching neither; the main loop then
 * examines that line. Object files are stored by bracketed id and sections in file order. Each
 * symbol is attached to the first known section that holds its address, so the Sections block must
 * come before Symbols; symbols outside every section are dropped. Dead-stripped rows are consumed
 * without being recorded, and postProcess runs with padding inference enabled.
 */
package com.melnevo.build.cli.binarysize.map;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.melnevo.build.cli.binarysize.BinaryInfoParserBase;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.NonNull;

/** Parser for Mac OS Map Files. */
public class MachOMapFileParser extends BinaryInfoParserBase {

	/**
	 * Symbol names with this prefix have their literal wrapped in double quotes before storing.
	 */
	private static final String STRING_LITERAL_PREFIX = "literal string: ";

	// Patterns
	private static final Pattern ENTRY_START_PATTERN = Pattern.compile("#\\s(?P<entryname>[^:]+):\\s*(?P<entryvalue>.*)");
	/**
	 * Matches rows such as "[  3] /path/a.o", giving id 3 and the path.
	 */
	private static final Pattern OBJECT_FILE_ENTRY_PATTERN = Pattern
			.compile("\\[\\s*(?P<id>\\d+)\\]\\s(?P<filename>.*)");

	private static final Pattern SECTION_HEADER_PATTERN = Pattern
			.compile("#\\sAddress\\s+Size\\s+Segment\\sSection");
	/**
	 * Only uppercase hex digits match, and the "0x" prefix is kept because Long.decode relies on
	 * it.
	 */
	private static final Pattern SECTION_ENTRY_PATTERN = Pattern
			.compile("(?P<address>0x[0-9A-F]+)\\s+(?P<size>0x[0-9A-F]+)\\s+(?P<segment>[^\\s]+)\\s+(?P<section>.*)");

	private static final Pattern SYMBOL_HEADER_PATTERN = Pattern
			.compile("#\\sAddress\\s+Size\\s+File\\s+Name");
	private static final Pattern SYMBOL_ENTRY_PATTERN = Pattern
			.compile("(?P<address>0x[0-9A-F]+)\\s+(?P<size>0x[0-9A-F]+)\\s+\\[\\s*(?P<id>\\d+)\\]\\s(?P<name>.*)");

	private static final Pattern DEAD_STRIPPED_SYMBOL_HEADER_PATTERN = Pattern
			.compile("#\\s+Size\\s+File\\s+Name");
	/**
	 * The first column is any non-space token rather than an address, since these rows are only
	 * skipped.
	 */
	private static final Pattern DEAD_STRIPPED_SYMBOL_ENTRY_PATTERN = Pattern
			.compile("(?P<dead>[^\\s]+)\\s+(?P<size>0x[0-9A-F]+)\\s+\\[\\s*(?P<id>\\d+)\\]\\s(?P<name>.*)");

	// Match groups
	private static final String ENTRY_NAME_GROUP = "entryname";
	private static final String ENTRY_VALUE_GROUP = "entryvalue";

	private static final String FILE_ID_GROUP = "id";
	private static final String FILE_NAME_GROUP = "filename";

	private static final String ADDRESS_GROUP = "address";
	private static final String SIZE_GROUP = "size";
	private static final String SEGMENT_GROUP = "segment";
	private static final String SECTION_GROUP = "section";

	private static final String NAME_GROUP = "name";

	// Data
	private String binaryFile;
	/**
	 * postProcess attaches each kept symbol to the entry whose id equals the symbol's file id.
	 */
	private final Map<Integer, MapObjectFile> objectFileEntries = new HashMap<>();
	/**
	 * Kept in file order; getSection returns the first entry that matches.
	 */
	private final List<MapSectionEntry> sectionEntries = new ArrayList<>();
	private final List<MapSymbolEntry> symbolEntries = new ArrayList<>();

	public MachOMapFileParser(Reader reader) throws IOException {
		super(reader);
	}

	/**
	 * Parses from a string and closes the parser afterwards.
	 */
	@VisibleForTesting
	public static MapFileInformation parseMapFileContent(String mapFileContent) throws IOException {
		try (MachOMapFileParser mapFileParser = new MachOMapFileParser(new StringReader(mapFileContent))) {
			return mapFileParser.parse();
		}
	}

	/**
	 * Parses the map file.
	 */
	public MapFileInformation parse() throws IOException {
		while (!isEof()) {
			Optional<Matcher> token = accept(ENTRY_START_PATTERN);

			if (token.isPresent()) {
				parseMapFileEntry(token.get());
			} else {
				// Ignore irrelevant entries
				advance();
			}
		}

		// Uses the overload that infers padding from gaps between consecutive symbols.
		return LinkerMapParser.postProcess(binaryFile, objectFileEntries, sectionEntries, symbolEntries);
	}

	private @NonNull EMapFileEntryType getMapFileEntryType(String entryName) {
		return switch (entryName) {
		case "Object files" -> EMapFileEntryType.OBJECT_FILE;
		case "Sections" -> EMapFileEntryType.SECTION;
		case "Symbols" -> EMapFileEntryType.SYMBOL;
		case "Dead Stripped Symbols" -> EMapFileEntryType.DEAD_STRIPPED_SYMBOL;
		case "Path" -> EMapFileEntryType.PATH;
		case "Arch" -> EMapFileEntryType.ARCH;
		// Any "# X: ..." line whose X is not listed here aborts the whole parse. Column header
		// lines have no colon, so they never reach this switch.
		default -> throw new IllegalStateException("Unexpected entry type: " + entryName);
		};
	}

	/**
	 * Reads the entries in a map file.
	 */
	private void parseMapFileEntry(Matcher lineMatcher) throws IOException {
		String entryName = lineMatcher.group(ENTRY_NAME_GROUP);
		Preconditions.checkNotNull(entryName);
		switch (getMapFileEntryType(entryName)) {
		case OBJECT_FILE -> parseObjectFileEntry();
		case SECTION -> parseSectionEntry();
		case SYMBOL -> parseSymbolEntry();
		case DEAD_STRIPPED_SYMBOL -> parseDeadStrippedSymbol();
		case PATH -> parsePathEntry(lineMatcher);
		case ARCH -> ignoreArchEntry();
		default -> throw new IllegalStateException("Unexpected entry type: " + entryName);
		}
	}

	private void parseObjectFileEntry() throws IOException {
		while (true) {
			Optional<Matcher> token = accept(OBJECT_FILE_ENTRY_PATTERN);
			if (token.isEmpty()) {
				return;
			}

			Matcher entryLine = token.get();
			int id = Integer.parseInt(entryLine.group(FILE_ID_GROUP));
			String file = entryLine.group(FILE_NAME_GROUP);

			// A repeated id replaces the earlier entry.
			MapObjectFile newObjectFileEntry = new MapObjectFile(id, file, new ArrayList<>(), 0);

			objectFileEntries.put(id, newObjectFileEntry);
		}

	}

	private void parseSectionEntry() throws IOException {
		while (true) {
			Optional<Matcher> token = accept(SECTION_ENTRY_PATTERN);
			if (token.isPresent()) {
				Matcher entryLine = token.get();
				long address = Long.decode(entryLine.group(ADDRESS_GROUP));
				long size = Long.decode(entryLine.group(SIZE_GROUP));
				String segment = entryLine.group(SEGMENT_GROUP);
				String section = entryLine.group(SECTION_GROUP);

				sectionEntries.add(new MapSectionEntry(address, size, segment, section));
				continue;
			}

			// The column header may come before or between rows; both kinds of line keep the loop
			// going.
			if (accept(SECTION_HEADER_PATTERN).isPresent()) {
				// ignore header
				continue;
			}

			return;
		}
	}

	private void parseSymbolEntry() throws IOException {
		while (true) {
			Optional<Matcher> token = accept(SYMBOL_ENTRY_PATTERN);
			if (token.isPresent()) {
				Matcher entryLine = token.get();
				long size = Long.decode(entryLine.group(SIZE_GROUP));
				long address = Long.decode(entryLine.group(ADDRESS_GROUP));
				int fileId = Integer.parseInt(entryLine.group(FILE_ID_GROUP));
				String name = entryLine.group(NAME_GROUP);

				if (name.startsWith(STRING_LITERAL_PREFIX)) {
					name = normalizeStringLiteralName(name);
				}

				// Looks only at sections read so far, so symbols listed before the Sections block
				// are skipped.
				MapSectionEntry section = getSection(address).orElse(null);

				if (section == null) {
					// Symbols without a matching section are skipped
					continue;
				}

				symbolEntries.add(new MapSymbolEntry(address, size, fileId, name, section, 0));
				continue;
			}

			if (accept(SYMBOL_HEADER_PATTERN).isPresent()) {
				// ignore header
				continue;
			}

			return;
		}
	}

	/**
	 * Makes sure the string after 'literal string: ' is enclosed in double
	 * quotes.
	 */
	private String normalizeStringLiteralName(String name) {
		// Wrap the literal in quotes unless it is already quoted
		String literal = name.substring(STRING_LITERAL_PREFIX.length());
		// "literal string: abc" becomes "literal string: \"abc\"", and an already quoted literal
		// is returned unchanged. A literal that is a single quote character passes both checks and
		// is also left unchanged.
		if (literal.startsWith("\"") && literal.endsWith("\"")) {
			return name;
		} else {
			literal = "\"" + literal + "\"";
			return STRING_LITERAL_PREFIX + literal;
		}
	}

	private void parseDeadStrippedSymbol() throws IOException {
		while (true) {
			// Rows are consumed and discarded; only the loop position matters.
			Optional<Matcher> token = accept(DEAD_STRIPPED_SYMBOL_ENTRY_PATTERN);
			if (token.isPresent()) {
				// ignore entry
				continue;
			}

			if (accept(DEAD_STRIPPED_SYMBOL_HEADER_PATTERN).isPresent()) {
				// ignore header
				continue;
			}

			return;
		}
	}

	private Optional<MapSectionEntry> getSection(long address) {
		for (MapSectionEntry sectionEntry : sectionEntries) {
			long sectionStartInclusive = sectionEntry.address();
			// The end is exclusive: a section at 0x1000 of size 0x20 holds 0x101F but not 0x1020.
			long sectionEndExclusive = sectionStartInclusive + sectionEntry.size();

			// An address equal to the section start matches even if the section is
			// empty

			if (address == sectionStartInclusive
					|| (address > sectionStartInclusive && address < sectionEndExclusive)) {
				return Optional.of(sectionEntry);
			}
		}
		return Optional.empty();
	}

	private void parsePathEntry(Matcher lineMatcher) {
		Preconditions.checkState(lineMatcher.group(ENTRY_NAME_GROUP).equals("Path"));
		// The value is the text after the colon and any following whitespace.
		binaryFile = lineMatcher.group(ENTRY_VALUE_GROUP);
	}

	/**
	 * The entry line was already consumed by the main loop, so nothing more needs to be read.
	 */
	private void ignoreArchEntry() {
		// no content for this entry
	}
}
