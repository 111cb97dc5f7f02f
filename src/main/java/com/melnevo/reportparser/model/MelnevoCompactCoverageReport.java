package com.melnevo.reportparser.model;

import java.util.List;

import org.conqat.lib.commons.collections.CompactLines;
import org.jspecify.annotations.Nullable;

/**
 * A Melnevo compact coverage report: per file, its fully, partially and not covered lines and its probes.
 */
public record MelnevoCompactCoverageReport(int version, List<CompactCoverageFileInfo> coverage) {

	/** The coverage of one file. */
	public record CompactCoverageFileInfo(String filePath, CompactLines fullyCoveredLines,
			@Nullable CompactLines partiallyCoveredLines, @Nullable CompactLines uncoveredLines, List<Object> probes) {
	}
}
