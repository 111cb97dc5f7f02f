// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.sourcecode.coverage.testwise_coverage;

import java.util.List;

/**
 * A testwise coverage report, as JSON {@code {"version":2,"partial":true,"files":[...],"tests":[...]}}.
 *
 * @param version the report format version
 * @param partial whether the report holds only some of the tests
 * @param files   the files the tests' coverage refers to by index
 * @param tests   the tests with their coverage
 */
public record TestwiseCoverageReport(int version, boolean partial, List<FileInfo> files, List<TestInfo> tests) {
}
