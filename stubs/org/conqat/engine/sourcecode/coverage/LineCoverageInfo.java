// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.sourcecode.coverage;

import java.util.Map;
import java.util.TreeMap;

import org.conqat.lib.commons.collections.CompactLines;

/** The coverage of each coverable line of one file. */
public class LineCoverageInfo {

	private final Map<Integer, ELineCoverage> coverageByLine = new TreeMap<>();

	/** Constructor; the flag is accepted for the callers' sake and changes nothing. */
	public LineCoverageInfo(boolean flag) {
	}

	/** Records the coverage of the line; a line keeps the highest coverage reported for it (fully, partially, not). */
	public void addLineCoverage(int line, ELineCoverage coverage) {
		coverageByLine.merge(line, coverage, LineCoverageInfo::higher);
	}

	/** Adds all lines of the other info, each keeping the highest coverage. */
	public void addAll(LineCoverageInfo other) {
		other.coverageByLine.forEach(this::addLineCoverage);
	}

	private static ELineCoverage higher(ELineCoverage first, ELineCoverage second) {
		// The constants are declared from highest to lowest coverage.
		if (first.compareTo(second) <= 0) {
			return first;
		}
		return second;
	}

	/** The fully covered lines. */
	public CompactLines getFullyCoveredLines() {
		return getLines(ELineCoverage.FULLY_COVERED, ELineCoverage.FULLY_COVERED);
	}

	/** The partially covered lines. */
	public CompactLines getPartiallyCoveredLines() {
		return getLines(ELineCoverage.PARTIALLY_COVERED, ELineCoverage.PARTIALLY_COVERED);
	}

	/** The coverable lines that are not covered. */
	public CompactLines getUncoveredLines() {
		return getLines(ELineCoverage.NOT_COVERED, ELineCoverage.NOT_COVERED);
	}

	/** The fully or partially covered lines. */
	public CompactLines getCoveredLines() {
		return getLines(ELineCoverage.FULLY_COVERED, ELineCoverage.PARTIALLY_COVERED);
	}

	/** All coverable lines, covered or not. */
	public CompactLines getAllCoverableLines() {
		return getLines(ELineCoverage.FULLY_COVERED, ELineCoverage.NOT_COVERED);
	}

	/** The number of fully or partially covered lines. */
	public int getCoveredLineCount() {
		return getCoveredLines().size();
	}

	/** The lines whose coverage lies between the two given ones, both included (in declaration order). */
	private CompactLines getLines(ELineCoverage highest, ELineCoverage lowest) {
		CompactLines lines = new CompactLines();
		coverageByLine.forEach((line, coverage) -> {
			if (coverage.compareTo(highest) >= 0 && coverage.compareTo(lowest) <= 0) {
				lines.add(line);
			}
		});
		return lines;
	}
}
