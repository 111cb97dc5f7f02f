package com.melnevo.reportparser.parser;

/**
 * The coverage report formats that have a parser.
 */
public enum ECoverageFormat {
	/** Visual Studio coverage XML. */
	VS_COVERAGE,
	/** Xcode llvm-cov text reports. */
	XCODE,
	/** Melnevo compact coverage JSON. */
	MELNEVO_COMPACT_COVERAGE
}
