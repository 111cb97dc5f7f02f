/*
 * Turns a JSON coverage report string into a MelnevoCompactCoverageReport object and hands it to a
 * MelnevoCompactCoverageReportHandler built on the caller's retriever; a JSON deserialization
 * failure is rethrown as ReportParserException before any handler is created.
 */
package com.melnevo.reportparser.parser.compact;

import com.melnevo.reportparser.CoverageReportParserBase;
import com.melnevo.reportparser.model.MelnevoCompactCoverageReport;
import com.melnevo.reportparser.parser.ReportParserException;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.sourcecode.coverage.CoverageInfoRetriever;

/**
 * Parses coverage generated in the Melnevo compact coverage format.
 */
public class MelnevoCompactCoverageReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		MelnevoCompactCoverageReport melnevoCoverageReport;
		try {
			melnevoCoverageReport = JsonUtils.deserializeFromJson(report, MelnevoCompactCoverageReport.class);
		} catch (JsonSerializationException e) {
			// Wrapping the deserialization error lets this method declare only
			// ReportParserException, the one checked exception callers must handle.
			throw new ReportParserException(e);
		}

		MelnevoCompactCoverageReportHandler melnevoCoverageReportHandler = new MelnevoCompactCoverageReportHandler(
				retriever);
		melnevoCoverageReportHandler.handleReport(melnevoCoverageReport);
	}
}
