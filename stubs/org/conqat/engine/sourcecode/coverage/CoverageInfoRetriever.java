// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.sourcecode.coverage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Collects line and probe coverage by file path, files kept in the order they were first seen. */
public class CoverageInfoRetriever {

	private final Map<String, LineCoverageInfo> lineCoverageByPath = new LinkedHashMap<>();

	private final Map<String, ProbeCoverageInfo> probeCoverageByPath = new LinkedHashMap<>();

	/** Constructor; the flag is accepted for the callers' sake and changes nothing. */
	public CoverageInfoRetriever(boolean flag) {
	}

	/** The line coverage of every file, by path (a read-only view). */
	public Map<String, LineCoverageInfo> getAllLineCoverage() {
		return Collections.unmodifiableMap(lineCoverageByPath);
	}

	/** The probe coverage of every file, by path (a read-only view). */
	public Map<String, ProbeCoverageInfo> getAllProbeCoverage() {
		return Collections.unmodifiableMap(probeCoverageByPath);
	}

	/** The line coverage of the file, created empty if the file has none yet. */
	public LineCoverageInfo getOrCreateLineCoverageInfo(String path) {
		return lineCoverageByPath.computeIfAbsent(path, p -> new LineCoverageInfo(false));
	}

	/** The probe coverage of the file, created empty if the file has none yet. */
	public ProbeCoverageInfo getOrCreateProbeCoverageInfo(String path) {
		return probeCoverageByPath.computeIfAbsent(path, p -> new ProbeCoverageInfo(false));
	}
}
