/*
 * Adds the per-file coverage of a parsed compact report to the CoverageInfoRetriever given at
 * construction. handleReport goes through the report's file entries in order and fetches the line
 * coverage info for each entry's file path. It adds the fully, partially and not covered lines,
 * each with its own ELineCoverage value, through addLines, and adds the entry's probes only when
 * the entry has a probe list. The handler only adds to the retriever and never clears it, so
 * handling several reports with one handler collects all of them in the same retriever.
 */
package com.melnevo.reportparser.parser.compact;

import com.melnevo.reportparser.model.MelnevoCompactCoverageReport;
import com.melnevo.reportparser.model.MelnevoCompactCoverageReport.CompactCoverageFileInfo;

import org.conqat.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.conqat.engine.sourcecode.coverage.ELineCoverage;
import org.conqat.engine.sourcecode.coverage.LineCoverageInfo;
import org.conqat.lib.commons.collections.CompactLines;
import org.jspecify.annotations.Nullable;

/**
 * Adds the coverage of a {@link MelnevoCompactCoverageReport} to a {@link CoverageInfoRetriever}.
 */
public class MelnevoCompactCoverageReportHandler {

	/**
	 * The retriever that every handled report writes into.
	 */
	private final CoverageInfoRetriever retriever;

	/** Constructor. */
	public MelnevoCompactCoverageReportHandler(CoverageInfoRetriever retriever) {
		this.retriever = retriever;
	}

	/** Adds each file's lines and probes of the given report to the retriever. */
	public void handleReport(MelnevoCompactCoverageReport report) {
		for (CompactCoverageFileInfo fileInfo : report.coverage()) {
			// The info is looked up once per entry, so all three line categories of that entry go
			// into the same object.
			LineCoverageInfo lineCoverage = retriever.getOrCreateLineCoverageInfo(fileInfo.filePath());
			addLines(lineCoverage, fileInfo.fullyCoveredLines(), ELineCoverage.FULLY_COVERED);
			addLines(lineCoverage, fileInfo.partiallyCoveredLines(), ELineCoverage.PARTIALLY_COVERED);
			addLines(lineCoverage, fileInfo.uncoveredLines(), ELineCoverage.NOT_COVERED);
			// The probe coverage info is requested only when the entry has a probe list, so
			// entries without probes do not touch it.
			if (fileInfo.probes() != null) {
				retriever.getOrCreateProbeCoverageInfo(fileInfo.filePath()).addProbes(fileInfo.probes());
			}
		}
	}

	private static void addLines(LineCoverageInfo lineCoverage, @Nullable CompactLines lines, ELineCoverage coverage) {
		// The partially and not covered lines are nullable in the record, so a missing category
		// adds nothing instead of failing.
		if (lines == null) {
			return;
		}
		// Lines are added one at a time: a CompactLines holding 2, 3 and 4 gives three
		// addLineCoverage calls with the same coverage value.
		for (int line : lines) {
			lineCoverage.addLineCoverage(line, coverage);
		}
	}
}
