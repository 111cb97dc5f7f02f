package com.melnevo.build.cli.binarysize.dwarf;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.melnevo.build.cli.binarysize.BinaryInfoParserBase;
import com.melnevo.build.cli.logging.UserLogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Parses the textual output of a DWARF dump, i.e., the debugging information
 * entries within the {@code .debug_info} section.
 */
public class DwarfDumpParser extends BinaryInfoParserBase {

	private static final Pattern EMPTY_LINE = Pattern.compile("");
	private static final Pattern SECTION_INTRO_LINE = Pattern.compile("(?P<name>\\.\\w+) contents:");
	/**
	 * The indentation group wraps the tag name, so its start is the column the indentation
	 * predicates compare.
	 */
	private static final Pattern DWARF_TAG_LINE = Pattern
			.compile("(?P<offset>0x[0-9a-f]+):\\s*(?P<indentation>(?P<name>DW_TAG_\\w+)).*");
	private static final Pattern ANY_DWARF_ENTRY_LINE = Pattern.compile("(0x[0-9a-f]+):.*");
	private static final Pattern DWARF_ATTRIBUTE_LINE = Pattern
			.compile("\\s*(?P<indentation>(?P<name>DW_AT_\\w+))\\s+(?P<value>\\S.*)");
	private static final Pattern DWARF_ATTRIBUTE_CONTINUATION_LINE = Pattern
			.compile("\\s*(?P<indentation>(?P<value>.*))");
	/**
	 * A NULL line closes a DIE's child list and must sit at that DIE's tag column.
	 */
	private static final Pattern NULL_LINE = Pattern.compile("(0x[0-9a-f]+):\\s*(?P<indentation>NULL)");

	private static final String NAME_GROUP = "name";
	private static final String OFFSET_GROUP = "offset";
	private static final String VALUE_GROUP = "value";
	private static final String INDENTATION_GROUP = "indentation";
	private static final String DEBUG_INFO_SECTION_NAME = ".debug_info";

	/**
	 * Matches references of the form:
	 * <pre>(DW_OP_addrx 0x1a)</pre>
	 * indicating that the address must be resolved via the .debug_addr table.
	 */
	private static final Pattern ADDRX_PATTERN = Pattern.compile("\\(DW_OP_addrx 0x([0-9a-f]+)\\)");

	/** Matches the header line of a DWARF 5 .debug_addr table contribution (the length is hex). */
	private static final Pattern ADDR_TABLE_HEADER_PATTERN = Pattern
			.compile("Address table header: length = 0x([0-9a-f]+), format = (DWARF32|DWARF64).*");

	/** Extracts the base offset from a DW_AT_addr_base attribute value like "(0x0000000c)". */
	private static final Pattern ADDR_BASE_VALUE_PATTERN = Pattern.compile("\\(0x([0-9a-f]+)\\).*");

	private static final String DW_AT_ADDR_BASE = "DW_AT_addr_base";

	/**
	 * Tag columns of the DIEs currently open, innermost on top; must be empty when parsing ends.
	 */
	private final Deque<Integer> indentationLevels = new ArrayDeque<>();
	private List<DwarfDebuggingInformationEntry> topLevelDies = new ArrayList<>();

	/**
	 * Mapping of .debug_addr table base offsets (the position right after the table header) to the address
	 * table entries of one contribution, used to resolve {@code DW_OP_addrx} references. Empty if the dump
	 * does not contain a .debug_addr section (or does not use DW_OP_addrx at all).
	 */
	private final Map<Long, List<Long>> addrxTablesByAddrBase;
	/** The DW_AT_addr_base value of the compile unit currently being parsed. */
	private Long currentAddrBase = null;
	private boolean loggedAddrxLookupFailure = false;

	/** Constructor. */
	public DwarfDumpParser(Reader reader) throws IOException {
		this(reader, Map.of());
	}

	public DwarfDumpParser(Reader reader, Map<Long, List<Long>> addrxTablesByAddrBase) throws IOException {
		super(reader);
		this.addrxTablesByAddrBase = addrxTablesByAddrBase;
	}

	/**
	 * Facts about a DWARF dump needed to orchestrate its parsing, obtained in a single pass over the
	 * lines. {@link #lineCount} is the exact number of lines consumed.
	 */
	public record DwarfDumpMetadata(boolean containsDebugInfoSection, boolean referencesAddrx,
			Map<Long, List<Long>> addrxTablesByAddrBase, long lineCount) {

		/**
		 * DWARF code references {@code DW_OP_addrx} but no .debug_addr table could be parsed.
		 */
		public boolean hasUnresolvableAddrxReferences() {
			// This is true only when addrx is used but no table was found; a dump without addrx
			// never counts as unresolvable.
			return referencesAddrx && addrxTablesByAddrBase.isEmpty();
		}
	}

	/**
	 * Scans all lines in <b>one</b> pass and extracts: whether they declare a .debug_info section, whether
	 * {@code DW_OP_addrx} is referenced, the .debug_addr address tables (keyed by their base offset), and
	 * the exact line count.
	 */
	public static DwarfDumpMetadata scanMetadata(Iterator<String> trimmedLines) {
		Map<Long, List<Long>> tablesByAddrBase = new LinkedHashMap<>();
		boolean containsDebugInfoSection = false;
		boolean referencesAddrx = false;
		// The counter is a one-element array so that the anonymous iterator can increment it; a
		// captured local variable would have to be effectively final.
		long[] lineCount = {0};
		Iterator<String> lines = countingIterator(trimmedLines, lineCount);
		boolean inSection = false;
		long runningOffset = 0;
		while (lines.hasNext()) {
			String line = lines.next();
			if (line.startsWith(DEBUG_INFO_SECTION_NAME + " contents:")) {
				containsDebugInfoSection = true;
			}
			if (!referencesAddrx && line.contains("DW_OP_addrx")) {
				referencesAddrx = true;
			}
			// The header line that opens .debug_addr only sets the flag. The contents check below
			// runs only inside the section, so any later header, including .debug_info, closes it.
			if (!inSection) {
				inSection = line.startsWith(".debug_addr contents:");
				continue;
			}
			// Another section's contents header ends .debug_addr.
			if (line.endsWith(" contents:")) {
				inSection = false;
				continue;
			}
			Matcher header = ADDR_TABLE_HEADER_PATTERN.matcher(line);
			if (!header.matches()) {
				continue;
			}
			// One .debug_addr section may contain several contributions; the table base lies after the initial
			// length field and the remaining 4 header bytes (version, address size, segment selector size).
			long length = Long.parseUnsignedLong(header.group(1), 16);
			// The initial length field is 4 bytes for DWARF32 and 12 for DWARF64, and the length
			// value does not count the field itself. For a first DWARF32 contribution with length
			// 0x5c, the base is 0+4+4 = 8, and the running offset becomes 4+0x5c = 0x60. The next
			// base is then 0x68.
			int initialLengthSize = "DWARF64".equals(header.group(2)) ? 12 : 4;
			long addrBase = runningOffset + initialLengthSize + 4;
			runningOffset += initialLengthSize + length;
			// The nested parse reads through the counting iterator up to the closing "]", so those
			// lines still count toward the total line count.
			tablesByAddrBase.put(addrBase, List.copyOf(parseAddrsContribution(lines)));
		}
		return new DwarfDumpMetadata(containsDebugInfoSection, referencesAddrx, tablesByAddrBase, lineCount[0]);
	}

	/** Wraps the iterator so every consumed line increments {@code counter[0]}. */
	private static Iterator<String> countingIterator(Iterator<String> trimmedLines, long[] counter) {
		return new Iterator<>() {
			@Override
			public boolean hasNext() {
				return trimmedLines.hasNext();
			}

			@Override
			public String next() {
				counter[0]++;
				return trimmedLines.next();
			}
		};
	}

	/**
	 * @return mapping of .debug_addr table base offsets (the position right after a table header) to the
	 * address table entries of one contribution.
	 * <p>
	 * This parses only the address table contributions (i.e. the entries following an
	 * "Address table header" line in the .debug_addr section, up to the closing bracket); formats of dwarfdump
	 * that do not dump these are silently ignored.
	 * <p>
	 * The expected layout is
	 * <pre>
	 * .debug_addr contents:
	 * Address table header: length = 0x0000005c, format = DWARF32, version = 0x0005, addr_size = 0x08, seg_sel_size = 0x00
	 * Addrs: [
	 * 0x0000000000089b78
	 * 0x0000000000081b60
	 * ]
	 * </pre>
	 */
	public static Map<Long, List<Long>> parseDebugAddrTable(String dwarfDumpContent) {
		return scanMetadata(trimmedLines(dwarfDumpContent)).addrxTablesByAddrBase();
	}

	private static Iterator<String> trimmedLines(String dwarfDumpContent) {
		return dwarfDumpContent.lines().map(String::trim).iterator();
	}

	private static List<Long> parseAddrsContribution(Iterator<String> lineIterator) {
		List<Long> addresses = new ArrayList<>();
		while (lineIterator.hasNext()) {
			String addressLine = lineIterator.next();
			// A "]" ends one contribution. Other non-address lines such as "Addrs: [" are skipped.
			if (addressLine.equals("]")) {
				break;
			}
			if (addressLine.startsWith("0x")) {
				addresses.add(Long.parseUnsignedLong(addressLine.substring("0x".length()), 16));
			}
		}
		return addresses;
	}

	public static boolean hasUnresolvableAddrxReferences(String dwarfDumpContent) {
		return scanMetadata(trimmedLines(dwarfDumpContent)).hasUnresolvableAddrxReferences();
	}

	public static boolean containsCorrectDwarfdumpSection(String dwarfDumpContent) {
		return scanMetadata(trimmedLines(dwarfDumpContent)).containsDebugInfoSection();
	}

	/** Parses the given DWARF dump content. */
	@VisibleForTesting
	public static List<DwarfDebuggingInformationEntry> parseDwarfDumpContent(String dwarfDumpContent)
			throws IOException {
		try (DwarfDumpParser dwarfDumpParser = new DwarfDumpParser(new StringReader(dwarfDumpContent))) {
			return dwarfDumpParser.parse();
		}
	}

	/** Parses the given input. */
	public List<DwarfDebuggingInformationEntry> parse() throws IOException {
		// The list is replaced on each call, so a second parse does not append to the earlier
		// result.
		topLevelDies = new ArrayList<>();
		parseStartNanos = System.nanoTime();
		// Lines before a section intro and lines that are not section intros are skipped one at a
		// time.
		while (!isEof()) {
			Optional<Matcher> token;
			if ((token = accept(SECTION_INTRO_LINE)).isPresent()) {
				Matcher sectionIntroLine = token.get();
				String sectionName = sectionIntroLine.group(NAME_GROUP);
				parseSection(sectionName);
			} else {
				advance();
			}
		}
		// Every level pushed by parseDwarfTag must have been popped again.
		if (!indentationLevels.isEmpty()) {
			throw new IOException("Indentation mismatch");
		}
		return topLevelDies;
	}

	private void parseSection(String sectionName) throws IOException {
		// Only .debug_info yields DIEs; other sections are skipped up to the next section intro.
		if (DEBUG_INFO_SECTION_NAME.equals(sectionName)) {
			parseDebugInfoSection();
		} else {
			parseUnsupportedSection();
		}
	}

	/** Records the DW_AT_addr_base of the compile unit currently being parsed. */
	private void setCurrentAddrBase(String value) {
		Matcher m = ADDR_BASE_VALUE_PATTERN.matcher(value);
		// A value in any other format clears the base, so later addrx references in this unit are
		// reported as unresolvable.
		currentAddrBase = m.matches() ? Long.parseUnsignedLong(m.group(1), 16) : null;
	}

	/**
	 * Rewrites a {@code DW_OP_addrx} reference into a regular {@code DW_OP_addr} absolute address resolved via
	 * the address table of the current compile unit. If no .debug_addr table was parsed or the index cannot
	 * be resolved, the value is returned unchanged; the first unresolvable index is reported as an error.
	 */
	private String resolveAddrx(String value) {
		// With no parsed tables, values are passed through unchanged and no error is logged.
		if (addrxTablesByAddrBase.isEmpty()) {
			return value;
		}
		Matcher m = ADDRX_PATTERN.matcher(value);
		if (!m.find()) {
			return value;
		}
		int index = Integer.parseUnsignedInt(m.group(1), 16);
		List<Long> table = currentAddrBase == null ? null : addrxTablesByAddrBase.get(currentAddrBase);
		if (table != null && index < table.size()) {
			// The address is zero-padded to 16 hex digits. For example, 0x89b78 becomes
			// "(DW_OP_addr 0x0000000000089b78)".
			return m.replaceFirst(String.format("(DW_OP_addr 0x%016x)", table.get(index)));
		}
		// Only the first failure per parser instance is reported, so a corrupt dump does not flood
		// the log.
		if (!loggedAddrxLookupFailure) {
			UserLogUtils.notifyErrorWithoutStackTrace(String.format(
					"A DW_OP_addrx index (0x%x) could not be resolved against the .debug_addr table for the "
							+ "current compile unit (addr_base %s). The affected symbols cannot be resolved and "
							+ "will be missing from the output; the DWARF dump may be incomplete or corrupt.",
					index, currentAddrBase == null ? "unknown" : String.format("0x%x", currentAddrBase)));
			loggedAddrxLookupFailure = true;
		}
		return value;
	}

	private void parseDebugInfoSection() throws IOException {
		while (true) {
			Optional<Matcher> token;
			if ((token = accept(EMPTY_LINE)).isPresent()) {
				continue;
			}
			if ((token = accept(DWARF_TAG_LINE)).isPresent()) {
				// A new compile unit starts; its DW_AT_addr_base is set by one of its top-level attributes.
				currentAddrBase = null;
				DwarfDebuggingInformationEntry dieUnderConstruction = parseDwarfTag(token.get());
				// If build() yields null, control falls through to the break below, which ends the
				// whole .debug_info section.
				if (dieUnderConstruction != null) {
					topLevelDies.add(dieUnderConstruction);
					continue;
				}
			} else if (accept(ANY_DWARF_ENTRY_LINE).isPresent()) {
				// Entry lines that are not tags, such as a top-level NULL, are consumed and ignored;
				// any other line ends the section.
				// We lazily skip any other debugging information entries
				continue;
			}
			break;
		}
	}

	private static final long MINIMUM_LINE_COUNT_FOR_PROGRESS_REPORTING = 500_000L;
	private long totalLineCount = 0;
	private long progressReportingStep = 0;
	private long nextProgressReportLine = Long.MAX_VALUE;
	private long parseStartNanos = 0;

	/**
	 * Enables periodic progress reports (about every 5% of the dump) for dumps large enough for the
	 * DIE tree parsing to take noticeable time.
	 */
	public void setTotalLineCount(long totalLineCount) {
		this.totalLineCount = totalLineCount;
		// Below 500,000 lines, nextProgressReportLine stays at Long.MAX_VALUE and no report is
		// ever issued. That also keeps the percentage below from dividing by zero.
		if (totalLineCount >= MINIMUM_LINE_COUNT_FOR_PROGRESS_REPORTING) {
			// The step is one twentieth of the total. For example, 1,000,000 lines give a report
			// every 50,000 lines.
			progressReportingStep = totalLineCount / 20;
			nextProgressReportLine = progressReportingStep;
		}
	}

	private void reportProgressIfDue() {
		long currentLine = getCurrentLine();
		if (currentLine < nextProgressReportLine) {
			return;
		}
		double elapsedSeconds = (System.nanoTime() - parseStartNanos) / 1e9;
		// Remaining time is extrapolated linearly. For example, 10 s for 200,000 of 1,000,000
		// lines gives about 40 s.
		double remainingSeconds = currentLine > 0 ? elapsedSeconds * (totalLineCount - currentLine) / currentLine : 0;
		UserLogUtils.notifyMessage(String.format(
				"  ... parsing DIE tree: line %d of ~%d (%d%%), %.0fs elapsed, ~%.0fs remaining", currentLine,
				totalLineCount, 100 * currentLine / totalLineCount, elapsedSeconds, remainingSeconds));
		// The next threshold is counted from the current line rather than the previous threshold,
		// so overshoots shift all later reports.
		nextProgressReportLine = currentLine + progressReportingStep;
	}

	private DwarfDebuggingInformationEntry parseDwarfTag(Matcher dwarfTagLine) throws IOException {
		// Groups are read by name, so the matcher must come from DWARF_TAG_LINE.
		Preconditions.checkArgument(dwarfTagLine.pattern().equals(DWARF_TAG_LINE));
		reportProgressIfDue();
		String tagName = dwarfTagLine.group(NAME_GROUP);
		String offset = dwarfTagLine.group(OFFSET_GROUP);
		DwarfDebuggingInformationEntry.Builder dieUnderConstruction = new DwarfDebuggingInformationEntry.Builder(offset,
				tagName);
		// The indentation is the column where the tag name starts. Attributes and child tags must
		// start further right, and the closing NULL must sit at exactly this column.
		// Example: in "0x0000000b:   DW_TAG_compile_unit" the name starts at column 14, so
		// attributes and children must start at column 15 or later.
		int currentIndentation = dwarfTagLine.start(NAME_GROUP);
		indentationLevels.push(currentIndentation);
		Optional<Matcher> token;
		while (true) {
			if ((token = accept(EMPTY_LINE)).isPresent()) {
				continue;
			}
			if ((token = accept(DWARF_ATTRIBUTE_LINE)).isPresent()) {
				assertIndentation(token.get(), indentationLargerThan(currentIndentation));
				parseAttribute(dieUnderConstruction, token.get());
			} else if ((token = accept(DWARF_TAG_LINE, indentationLargerThan(currentIndentation))).isPresent()) {
				DwarfDebuggingInformationEntry childDie = parseDwarfTag(token.get());
				// If we failed to parse the child, we discard it.
				if (childDie != null) {
					dieUnderConstruction.addChild(childDie);
				}
			} else {
				// A tag at the same or a smaller column is not accepted here; it ends this DIE and is
				// left for the caller.
				break;
			}
		}
		// The NULL terminator is optional; when it is present, it must align with the tag that
		// owns it.
		if ((token = accept(NULL_LINE)).isPresent()) {
			assertIndentation(token.get(), indentationEqualTo(currentIndentation));
		}
		// Pop balances the push above. parse() fails with "Indentation mismatch" if the stack is
		// not empty at the end.
		indentationLevels.pop();
		return dieUnderConstruction.build();
	}

	private void parseAttribute(DwarfDebuggingInformationEntry.Builder dieUnderConstruction, Matcher dwarfAttributeLine)
			throws IOException {
		Preconditions.checkArgument(dwarfAttributeLine.pattern().equals(DWARF_ATTRIBUTE_LINE));
		String attributeName = dwarfAttributeLine.group(NAME_GROUP);
		// The base has to be recorded before resolving, so that addrx attributes that follow it in
		// the same unit find their table.
		if (DW_AT_ADDR_BASE.equals(attributeName)) {
			setCurrentAddrBase(dwarfAttributeLine.group(VALUE_GROUP));
		}
		String attributeValue = resolveAddrx(dwarfAttributeLine.group(VALUE_GROUP));
		dieUnderConstruction.addAttribute(attributeName, attributeValue);
		// A null nextLine means end of input. Continuations end at the next entry or attribute
		// line.
		while (nextLine != null && !peek(ANY_DWARF_ENTRY_LINE) && !peek(DWARF_ATTRIBUTE_LINE)) {
			Optional<Matcher> token;
			if ((token = accept(DWARF_ATTRIBUTE_CONTINUATION_LINE)).isPresent()) {
				Matcher continuation = token.get();
				String value = continuation.group(VALUE_GROUP);
				// A blank line ends the value only when an entry or attribute follows it.
				// Otherwise it is kept as an empty continuation line.
				if (value.isEmpty()) {
					if (peek(ANY_DWARF_ENTRY_LINE) || peek(DWARF_ATTRIBUTE_LINE)) {
						break;
					}
				}
				dieUnderConstruction.continueAttribute(attributeName, value);
			} else {
				throw new IOException("Expected attribute continuation");
			}
		}
	}

	private void parseUnsupportedSection() throws IOException {
		// The next section header is only peeked, so that parse() can accept it and dispatch on
		// it.
		while (!peek(SECTION_INTRO_LINE) && !isEof()) {
			advance();
		}
	}

	private Predicate<Matcher> indentationEqualTo(int otherIndentation) {
		return matcher -> matcher.start(INDENTATION_GROUP) == otherIndentation;
	}

	private Predicate<Matcher> indentationLargerThan(int otherIndentation) {
		return matcher -> matcher.start(INDENTATION_GROUP) > otherIndentation;
	}

	private void assertIndentation(Matcher token, Predicate<Matcher> expectedIndentation) throws IOException {
		if (!expectedIndentation.test(token)) {
			// The token has already been consumed, so the offending line is the one before the
			// current line.
			throw new IOException(String.format("Indentation mismatch in line %d", getCurrentLine() - 1));
		}
	}
}
