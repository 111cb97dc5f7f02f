package com.melnevo.reportparser.parser;

import com.melnevo.reportparser.CoverageReportParserBase;
import com.melnevo.reportparser.parser.compact.MelnevoCompactCoverageReportParser;

/**
 * Creates the parser for a coverage format.
 */
public class CoverageReportParserFactory {

	/** Returns a new parser for the given format. */
	public static CoverageReportParserBase createParser(ECoverageFormat format) {
		return switch (format) {
		case VS_COVERAGE -> new VsCoverageReportParser();
		case XCODE -> new XcodeCoverageReportParser();
		case MELNEVO_COMPACT_COVERAGE -> new MelnevoCompactCoverageReportParser();
		};
	}
}
