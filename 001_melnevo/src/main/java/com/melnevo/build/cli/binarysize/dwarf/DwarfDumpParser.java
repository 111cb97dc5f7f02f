package com.melnevo.build.cli.binarysize.dwarf;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.melnevo.build.cli.binarysize.BinaryInfoParserBase;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.conqat.lib.commons.string.StringUtils;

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
			.compile("\\s*(?P<indentation>(?P<name>DW_AT_\\w+))\\s+(?P<value>\\S.*)", Pattern.DOTALL);
	private static final Pattern DWARF_ATTRIBUTE_CONTINUATION_LINE = Pattern
			.compile("\\s+(?P<indentation>(?P<value>\\S.*))");
	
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
	 * Tag columns of the DIEs currently open, innermost on top; must be empty when parsing ends.
	 */
	private final Deque<Integer> indentationLevels = new ArrayDeque<>();
	
	private final ImmutableList.Builder<DwarfDebuggingInformationEntry> topLevelDies = ImmutableList.builder();
	
	/** Constructor. */
	public DwarfDumpParser(Reader reader) throws IOException {
		super(reader);
	}
	
	/** Parses the given DWARF dump content. */
	@VisibleForTesting
	public static List<DwarfDebuggingInformationEntry> parseDwarfDumpContent(String dwarfDumpContent)
			throws IOException {
		try (DwarfDumpParser dwarfDumpParser = new DwarfDumpParser(new StringReader(dwarfDumpContent))) {
			return dwarfDumpParser.parse();
		}
	}
	
	@Override
	protected void advance() throws IOException {
		super.advance();
		
		// While the check holds, following lines are folded into nextLine, joined by '\n' with a
		// leading four-space prefix removed, so patterns see one logical line.
		if (!nextCharsAreOneIndentationAndNonWhitespace()) {
			return;
		}
		
		StringBuilder nextLinesCollector = new StringBuilder(nextLine);
		while (nextCharsAreOneIndentationAndNonWhitespace()) {
			super.advance();
			nextLinesCollector.append('\n').append(StringUtils.stripPrefix(nextLine, "    "));
		}
		nextLine = nextLinesCollector.toString();
	}
	
	/** Parses the given input. */
	public List<DwarfDebuggingInformationEntry> parse() throws IOException {
		// Lines before a section intro and lines that are not section intros are skipped one at a
		// time.
		while (!isEof()) {
			Optional<Matcher> token;
			if ((token = accept(SECTION_INTRO_LINE)).isPresent()) {
				Matcher sectionIntroLine = token.get();
				
				String sectionName = sectionIntroLine.group(NAME_GROUP);
				parseSection(sectionName);
				continue;
			}
			
			advance();
		}

		// Every level pushed by parseDwarfTag must have been popped again.
		if (!indentationLevels.isEmpty()) {
			throw new IOException("Indentation mismatch");
		}
		
		return topLevelDies.build();
	}
	
	private void parseSection(String sectionName) throws IOException {
		// Only .debug_info yields DIEs; other sections are skipped up to the next section intro.
		if (DEBUG_INFO_SECTION_NAME.equals(sectionName)) {
			parseDebugInfoSection();
		} else {
			parseUnsupportedSection();
		}
	}
	
	private void parseDebugInfoSection() throws IOException {
		Optional<Matcher> token;
		while (true) {
			if (accept(EMPTY_LINE).isPresent()) {
				continue;
			}
			
			if ((token = accept(DWARF_TAG_LINE)).isPresent()) {
				DwarfDebuggingInformationEntry dieUnderConstruction = parseDwarfTag(token.get());
				if (dieUnderConstruction != null) {
					topLevelDies.add(dieUnderConstruction);
				}
				continue;
			}
			
			// Entry lines that are not tags, such as a top-level NULL, are consumed and ignored;
			// any other line ends the section.
			if (accept(ANY_DWARF_ENTRY_LINE).isPresent()) {
				continue;
			}
			break;
		}
	}
	
	private DwarfDebuggingInformationEntry parseDwarfTag(Matcher dwarfTagLine) throws IOException {
		// Groups are read by name, so the matcher must come from DWARF_TAG_LINE.
		Preconditions.checkArgument(dwarfTagLine.pattern().equals(DWARF_TAG_LINE));
		
		String tagName = dwarfTagLine.group(NAME_GROUP);
		String id = dwarfTagLine.group(OFFSET_GROUP);
		
		DwarfDebuggingInformationEntry.Builder dieUnderConstruction = new DwarfDebuggingInformationEntry.Builder(id,
				tagName);
		
		// Example: in "0x0000000b:   DW_TAG_compile_unit" the name starts at column 14, so
		// attributes and children must start at column 15 or later.
		int currentIndentation = dwarfTagLine.start(NAME_GROUP);
		indentationLevels.push(currentIndentation);
		Optional<Matcher> token;
		while (true) {
			if (accept(EMPTY_LINE).isPresent()) {
				continue;
			}

			if ((token = accept(DWARF_ATTRIBUTE_LINE)).isPresent()) {
				assertIndentation(token.get(), indentationLargerThan(currentIndentation));
				parseAttribute(dieUnderConstruction, token.get());
				continue;
			}
			
			// A tag at the same or a smaller column is not accepted here; it ends this DIE and is
			// left for the caller.
			if ((token = accept(DWARF_TAG_LINE, indentationLargerThan(currentIndentation))).isPresent()) {
				DwarfDebuggingInformationEntry childDie = parseDwarfTag(token.get());
				if (childDie != null) {
					dieUnderConstruction.addChild(childDie);
				}
				continue;
			}
			
			break;
		}

		// The NULL line is optional; if present at another column, an IOException is thrown.
		if ((token = accept(NULL_LINE)).isPresent()) {
			assertIndentation(token.get(), indentationEqualTo(currentIndentation));
		}

		// Popped before returning so the stack depth always equals the recursion depth.
		indentationLevels.pop();
		return dieUnderConstruction.build();
	}
	
	private void parseAttribute(DwarfDebuggingInformationEntry.Builder dieUnderConstruction, Matcher dwarfAttributeLine)
			throws IOException {
		Preconditions.checkArgument(dwarfAttributeLine.pattern().equals(DWARF_ATTRIBUTE_LINE));
		
		String attributeName = dwarfAttributeLine.group(NAME_GROUP);
		String attributeValue = dwarfAttributeLine.group(VALUE_GROUP);
		dieUnderConstruction.addAttribute(attributeName, attributeValue);
		
		int currentIndentation = dwarfAttributeLine.start(NAME_GROUP);
		
		Optional<Matcher> token;
		// Lines starting with "DW_" are left alone so the next attribute is not swallowed as a
		// continuation; null means end of input.
		while (nextLine != null && !nextLine.trim().startsWith("DW_")
				&& (token = accept(DWARF_ATTRIBUTE_CONTINUATION_LINE)).isPresent()) {
			Matcher continuation = token.get();
			
			assertIndentation(continuation, indentationLargerThan(currentIndentation));
			
			dieUnderConstruction.continueAttribute(attributeName, continuation.group(VALUE_GROUP));
		}
	}
	
	private void parseUnsupportedSection() throws IOException {
		// Stops before the next section intro so parse() can accept it.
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
	
	private void assertIndentation(Matcher token, Predicate<Matcher> currentIndentation) throws IOException {
		if (!currentIndentation.test(token)) {
			// Reports one less than getCurrentLine(), as the offending token has already been
			// accepted.
			throw new IOException(String.format("Indentation mismatch in line %d", getCurrentLine() - 1));
		}
	}
}
