package com.melnevo.reportparser.parser;

import com.melnevo.reportparser.CoverageReportParserBase;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.conqat.engine.sourcecode.coverage.ELineCoverage;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Parses a coverage file which results from using the Xcode llvm-cov report command.
 * <p>
 * Each file section starts with a line containing the file name followed by a colon. The following lines contain a
 * line number and an execution count, separated by a colon. A {@code [} at the end of such a line starts a composite
 * statement whose sub range lines follow until a line containing only {@code ]}.
 * <p>
 * Known Limitations:
 * <p>
 * For composite statements, only the coverage of the line opening the statement is counted. It is downgraded to
 * partially covered if one of its sub ranges has an execution count of 0. Composite statements on lines with the not
 * executable indicator are ignored. Branch or MC/DC coverage is not supported.
 */
public class XcodeCoverageReportParser extends CoverageReportParserBase {

	/** This pattern matches line for the number of subrange execution counts. */
	private static final Pattern SUBRANGE_LINE_PATTERN = Pattern.compile("^\\(\\d*,\\s\\d*,\\s(\\d*)\\)$");
	/** String representing the beginning of a single subrange. */
	private static final String SUB_RANGE_BEGIN = "[";
	/** String representing the end of a single subrange. */
	private static final String SUB_RANGE_END = "]";

	private static final String NOT_EXECUTABLE_INDICATOR = "*";

	/** The currently processed file name. */
	private String currentFile = null;

	/** The number of lines ignored because they contained composite statements. */
	private long ignoredCompositeStatementsLineCount = 0;

	/** The current coverage for the composite statement. */
	private ELineCoverage coverageForCompositeStatement = null;

	/** The current line for the composite statement. */
	private int compositeStatementLine = -1;

	/** {@inheritDoc} */
	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) {
		List<String> reportLines = StringUtils.splitLinesAsList(report);
		for (String line : reportLines) {
			processReportLine(line, retriever);
		}

		// The ignored-lines warning is otherwise only logged when the next file name appears, so
		// the last file is flushed here.
		possiblyLogAndResetIgnoredCompositeStatementsForFile();
	}

	/** Processes a single report line */
	private void processReportLine(String lineContent, CoverageInfoRetriever retriever) {

		if (StringUtils.isEmpty(lineContent)) {
			// nothing to do
			return;
		}

		// Order matters. Execution lines are tried first. The end marker is checked before the
		// composite test so "]" is not read as a sub range. Anything left outside a composite
		// statement becomes a file name.
		Pair<Integer, String> pair = parseExecutionLine(lineContent);
		if (pair != null) {
			processExecutionCountLine(lineContent, retriever, pair.getFirst(), pair.getSecond());
		} else if (lineContent.trim().equals(SUB_RANGE_END)) {
			processSubRangesEndLine(retriever);
		} else if (isInCompositeStatement()) {
			processSubRangeLine(lineContent);
		} else {
			// must be a new file name line or we are skipping this file (in
			// which case nothing matters anymore and we just ignore those lines
			possiblyLogAndResetIgnoredCompositeStatementsForFile();

			// Example: "/src/App.swift:" becomes "/src/App.swift".
			currentFile = StringUtils.stripSuffix(lineContent.trim(), ":");
			// Registers the file even if none of its lines carry coverage.
			retriever.getOrCreateLineCoverageInfo(currentFile);
		}
	}

	private boolean isInCompositeStatement() {
		// -1 is the sentinel for "no composite statement open".
		return this.compositeStatementLine != -1;
	}

	/**
	 * Processes one of the lines which indicate subranges coverage. Currently the only thing we do with this
	 * information is trying to spot partial coverage (see {@link #coverageForCompositeStatement}. In all other cases
	 * this is ignored as currently there is no support for MC/DC coverage, which we assume would be represented using
	 * those sub ranges.
	 */
	private void processSubRangeLine(String line) {
		Matcher subrangeMatcher = SUBRANGE_LINE_PATTERN.matcher(line);
		if (subrangeMatcher.matches()) {
			String executionCountString = subrangeMatcher.group(1);
			// CHECKSTYLE.OFF: MagicNumber
			int subRangeExecutionCount = -1;
			// CHECKSTYLE.ON: MagicNumber
			try {
				subRangeExecutionCount = Integer.parseInt(executionCountString);
			} catch (NumberFormatException e) {
				LOGGER.warn("Expecting sub range execution count to be an Integer but got: {}", executionCountString);
			}

			// Only a fully covered opening line is downgraded. Not covered stays as is, and null,
			// for a not-executable opening line, stays null.
			if (subRangeExecutionCount == 0 && coverageForCompositeStatement == ELineCoverage.FULLY_COVERED) {
				coverageForCompositeStatement = ELineCoverage.PARTIALLY_COVERED;
			}
		} else {
			LOGGER.error("Invalid format for subrange line: {}", line);
		}
	}

	/** Processes a line which contains the number of executions and the corresponding line number. */
	private void processExecutionCountLine(String lineContent, CoverageInfoRetriever retriever, int lineNumber,
			String executionCountString) {
		// The composite block is opened before the not-executable check, so a line such as "5: *
		// [" still consumes its sub range lines up to "]", but no coverage is recorded for it.
		if (lineContent.endsWith(SUB_RANGE_BEGIN)) {
			compositeStatementLine = lineNumber;
		}

		if (executionCountString.equals(NOT_EXECUTABLE_INDICATOR)) {
			if (isInCompositeStatement()) {
				LOGGER.debug(
						"Ignoring composite statement coverage information for line with 'not executable' indicator for line {} in"
								+ " file {}",
						lineNumber, currentFile);

				this.ignoredCompositeStatementsLineCount++;
			}
			return;
		}

		long executionCount = parseExecutionCount(executionCountString);

		ELineCoverage coverage = getLineCoverage(executionCount);
		if (isInCompositeStatement()) {
			this.coverageForCompositeStatement = coverage;
		} else {
			// Plain lines are recorded at once; composite lines are deferred until their "]" line.
			retriever.getOrCreateLineCoverageInfo(currentFile).addLineCoverage(lineNumber, coverage);
		}
	}

	/**
	 * Processes a single sub ranges end line, write the coverage information for the whole line to the
	 * {@link #currentFile} retrieved from the {@code retriever}.
	 */
	private void processSubRangesEndLine(CoverageInfoRetriever retriever) {
		// Null when the opening line was not executable; then nothing is written for it.
		if (this.coverageForCompositeStatement != null) {
			retriever.getOrCreateLineCoverageInfo(currentFile).addLineCoverage(compositeStatementLine,
					this.coverageForCompositeStatement);
		}

		// Both fields are reset so the next line is handled outside a composite statement.
		this.compositeStatementLine = -1;
		this.coverageForCompositeStatement = null;
	}

	/** Possibly logs a warning if lines for the current Composite statements were ignored for the current file. */
	private void possiblyLogAndResetIgnoredCompositeStatementsForFile() {
		if (currentFile != null && ignoredCompositeStatementsLineCount > 0) {
			LOGGER.warn(
					"Ignoring composite statement coverage information for {} line(s) with 'not executable' indicator in file {}."
							+ " More detailed information might be available at DEBUG level.",
					ignoredCompositeStatementsLineCount, currentFile);
			// Reset per file so each warning counts only that file's lines.
			ignoredCompositeStatementsLineCount = 0;
		}
	}

	/**
	 * Converts the numeric execution count (can be any positive value) to finite {@link ELineCoverage} values which we
	 * can handle.
	 */
	private static ELineCoverage getLineCoverage(long executionCount) {
		// Zero and the -1 returned for unparseable counts both map to not covered.
		if (executionCount > 0) {
			return ELineCoverage.FULLY_COVERED;
		}
		return ELineCoverage.NOT_COVERED;
	}

	/**
	 * Tries to parse the given string into a {@link Long}. If the conversion fails, an error is logged and a default
	 * value of {@code -1} is returned, which means the line is assumed to not be covered.
	 */
	private static long parseExecutionCount(String value) {
		// CHECKSTYLE.OFF: MagicNumber
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			LOGGER.error("Expecting execution count to be a Long but got: {}", value);
			return -1;
		}
		// CHECKSTYLE.ON: MagicNumber
	}

	/**
	 * Parses a line that contains execution counts.
	 *
	 * @return null if line is not in the expected format
	 */
	private static @Nullable Pair<Integer, String> parseExecutionLine(String lineContent) {
		lineContent = lineContent.trim();
		int colonIndex = lineContent.indexOf(':');
		// Absolute paths contain no line number. A relative name such as "Foo.swift:" also ends up
		// here: parseInt fails, an error is logged and null makes it a file name.
		if (lineContent.startsWith("/") || colonIndex == -1) {
			// is a file name
			return null;
		}

		// looks like this is a line from a file, parsed the line number and
		// coverage
		String lineNumberPart = lineContent.substring(0, colonIndex).trim();
		// Example: "  12: 3 [" gives line number 12 and execution count "3"; the trailing "[" is
		// handled by the caller.
		String executionCountPart = lineContent.substring(colonIndex + 1).trim();
		if (executionCountPart.endsWith(SUB_RANGE_BEGIN)) {
			// composite statement following, we ignore this artifact in this part.
			executionCountPart = executionCountPart.substring(0, executionCountPart.length() - 1).trim();
		}

		try {
			int lineNumber = Integer.parseInt(lineNumberPart);
			return new Pair<>(lineNumber, executionCountPart);
		} catch (NumberFormatException e) {
			LOGGER.error("Expecting line number to be an Integer but got: {}", lineNumberPart);
			return null;
		}
	}

}
