// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.index.shared.tests;

/** The outcome of a test run. */
public enum ETestExecutionResult {

	/** The test ran and passed. */
	PASSED,

	/** The test was ignored. */
	IGNORED,

	/** The test was skipped. */
	SKIPPED,

	/** The test ran and failed. */
	FAILURE,

	/** The test could not run properly. */
	ERROR
}
