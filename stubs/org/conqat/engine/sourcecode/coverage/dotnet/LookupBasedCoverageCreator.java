// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.sourcecode.coverage.dotnet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.conqat.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.conqat.engine.sourcecode.coverage.ELineCoverage;
import org.conqat.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Buffers line ranges that name their file by a numeric id, together with the id-to-path mappings, until
 * {@link #storeCoverageInfo()} resolves them into the retriever. Ids hold only within one batch (one module).
 */
public class LookupBasedCoverageCreator {

	private final CoverageInfoRetriever retriever;

	private final Map<Integer, String> pathsById = new HashMap<>();

	private final List<CoverageRange> ranges = new ArrayList<>();

	/** Constructor. */
	public LookupBasedCoverageCreator(CoverageInfoRetriever retriever) {
		this.retriever = retriever;
	}

	/** Records that the id stands for the path until the next {@link #storeCoverageInfo()}. */
	public void storeFileMapping(int id, String path) {
		pathsById.put(id, path);
	}

	/** Buffers the coverage of the lines {@code startLine} to {@code endLine} (both included) of the file with that id. */
	public void addLineCoverage(int fileId, int startLine, int endLine, ELineCoverage coverage) {
		ranges.add(new CoverageRange(fileId, startLine, endLine, coverage));
	}

	/**
	 * Adds every line of the buffered ranges to the retriever, then forgets the ranges and the id mappings. A line
	 * that ranges of this batch mark differently counts as partially covered; a range with an unknown id is dropped.
	 */
	public void storeCoverageInfo() {
		Map<String, Map<Integer, ELineCoverage>> coverageByPath = new LinkedHashMap<>();
		for (CoverageRange range : ranges) {
			String path = pathsById.get(range.fileId());
			if (path == null) {
				continue;
			}
			Map<Integer, ELineCoverage> coverageByLine = coverageByPath.computeIfAbsent(path, p -> new TreeMap<>());
			for (int line = range.startLine(); line <= range.endLine(); line++) {
				coverageByLine.merge(line, range.coverage(),
						(first, second) -> first == second ? first : ELineCoverage.PARTIALLY_COVERED);
			}
		}
		coverageByPath.forEach((path, coverageByLine) -> {
			LineCoverageInfo lineCoverage = retriever.getOrCreateLineCoverageInfo(path);
			coverageByLine.forEach(lineCoverage::addLineCoverage);
		});
		ranges.clear();
		pathsById.clear();
	}

	/** A buffered range of lines with one coverage. */
	private record CoverageRange(int fileId, int startLine, int endLine, ELineCoverage coverage) {
	}
}
