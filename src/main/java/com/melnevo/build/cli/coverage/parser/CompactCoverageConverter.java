/*
 * Turns the per-file line and probe coverage held by a CoverageInfoRetriever into a compact
 * coverage report. convertToCompactReport merges the file paths from both coverage maps and sorts
 * them. It can skip files that have nothing covered, then builds one file entry per path through
 * createFileInfo. createFileInfo uses an empty default for whichever map lacks the path and sets
 * empty optional line sets to null.
 */
package com.melnevo.build.cli.coverage.parser;

import com.melnevo.reportparser.model.MelnevoCompactCoverageReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.conqat.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.conqat.engine.sourcecode.coverage.LineCoverageInfo;
import org.conqat.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.CompactLines;

/**
 * Converter for creating compact-coverage reports from Melnevo's standard coverage report infos.
 */
public class CompactCoverageConverter {

	/**
	 * Converts the given coverage infos into a compact coverage report.
	 *
	 * @param coverageInfoRetriever Coverage report infos as returned by report parsers.
	 * @param includeUncoveredLines whether information about uncovered lines should be included
	 */
	public static MelnevoCompactCoverageReport convertToCompactReport(
			CoverageInfoRetriever coverageInfoRetriever, boolean includeUncoveredLines) {

		// The union keeps files that have only line coverage or only probe coverage, and a path
		// found in both maps appears just once.
		Set<String> coveredFilePaths = CollectionUtils.unionSet(
				coverageInfoRetriever.getAllLineCoverage().keySet(),
				coverageInfoRetriever.getAllProbeCoverage().keySet()
		);

		// Sorting fixes the entry order, so the output does not depend on the set's iteration
		// order.
		List<String> sortedCoveredFilePaths = coveredFilePaths.stream().sorted().toList();
		List<MelnevoCompactCoverageReport.CompactCoverageFileInfo> fileCoverageInfos = new ArrayList<>();

		for (String coveredFilePath : sortedCoveredFilePaths) {
			// Files with no covered lines and no probes are dropped only when uncovered lines are
			// not wanted; with includeUncoveredLines true, even a fully uncovered file gets an
			// entry.
			if (!includeUncoveredLines && !hasCoverageInformation(coverageInfoRetriever, coveredFilePath)) {
				continue;
			}

			MelnevoCompactCoverageReport.CompactCoverageFileInfo fileInfo = createFileInfo(
					coveredFilePath, coverageInfoRetriever, includeUncoveredLines
			);
			fileCoverageInfos.add(fileInfo);
		}

		return new MelnevoCompactCoverageReport(1, fileCoverageInfos);
	}

	/**
	 * A file counts as having coverage if it has at least one covered line or at least one probe;
	 * for example, 0 covered lines and 2 probes returns true.
	 */
	private static boolean hasCoverageInformation(CoverageInfoRetriever coverageInfoRetriever, String coveredFilePath) {
		if (coverageInfoRetriever.getAllLineCoverage().containsKey(coveredFilePath) &&
				coverageInfoRetriever.getAllLineCoverage().get(coveredFilePath).getCoveredLineCount() > 0)
			return true;

		if (coverageInfoRetriever.getAllProbeCoverage().containsKey(coveredFilePath) &&
				!coverageInfoRetriever.getAllProbeCoverage().get(coveredFilePath).getProbes().isEmpty())
			return true;

		return false;
	}

	private static MelnevoCompactCoverageReport.CompactCoverageFileInfo createFileInfo(
			String filePath, CoverageInfoRetriever coverageInfoRetriever, boolean includeUncoveredLines
	) {
		// A path may exist in only one of the two maps, so a new empty info object is used and the
		// getters below can still be called.
		LineCoverageInfo lineCoverage = coverageInfoRetriever.getAllLineCoverage().getOrDefault(
				filePath,
				new LineCoverageInfo(false)
		);

		ProbeCoverageInfo probeInfo = coverageInfoRetriever.getAllProbeCoverage().getOrDefault(
				filePath,
				new ProbeCoverageInfo(false)
		);

		// Don't fill data structures which are empty anyway.
		CompactLines partiallyCoveredLines = lineCoverage.getPartiallyCoveredLines();
		if (partiallyCoveredLines.isEmpty()) {
			partiallyCoveredLines = null;
		}

		CompactLines uncoveredLines = lineCoverage.getUncoveredLines();
		// Uncovered lines are set to null both when they were not requested and when there are
		// none, so the report never carries an empty uncovered set.
		if (!includeUncoveredLines || uncoveredLines.isEmpty()) {
			uncoveredLines = null;
		}

		return new MelnevoCompactCoverageReport.CompactCoverageFileInfo(
				filePath,
				lineCoverage.getFullyCoveredLines(),
				partiallyCoveredLines,
				uncoveredLines,
				probeInfo.getProbes()
		);
	}
}
