package com.melnevo.reportparser;

import com.melnevo.reportparser.parser.ReportParserException;

import org.conqat.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of the coverage report parsers. A parser adds the coverage of one report to a {@link CoverageInfoRetriever}.
 */
public abstract class CoverageReportParserBase {

	/** Logger shared by the parsers. */
	protected static final Logger LOGGER = LoggerFactory.getLogger(CoverageReportParserBase.class);

	/** Parses the given report and adds its coverage to the given retriever. */
	public abstract void parseCoverageReport(String report, CoverageInfoRetriever retriever)
			throws ReportParserException;
}
