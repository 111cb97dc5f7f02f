// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.sourcecode.coverage;

/** How far a line is covered, from highest to lowest. */
public enum ELineCoverage {

	/** Every part of the line ran. */
	FULLY_COVERED,

	/** Some parts of the line ran. */
	PARTIALLY_COVERED,

	/** The line is coverable but did not run. */
	NOT_COVERED
}
