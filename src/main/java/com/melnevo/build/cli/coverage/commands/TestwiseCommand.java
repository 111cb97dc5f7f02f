/*
 * Builds one testwise coverage report from test directories described by metadata.json files and
 * writes it to a new output file. call first refuses an existing output path, then gathers test
 * inputs through FileTraversalUtils, passes them to createReport with a partial flag and the
 * coverable-lines option, and writes the result with CoverageReportFileWriter.
 */
package com.melnevo.build.cli.coverage.commands;

import static com.melnevo.build.cli.coverage.parser.TestwiseCoverageReportGenerator.createReport;
import static com.melnevo.build.cli.logging.UserLogUtils.notifyErrorWithoutStackTrace;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.conqat.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;

import picocli.CommandLine;

@CommandLine.Command(
		name = "testwise",
		description = "Converts multiple reports to one Testwise Coverage report. For BULLSEYE reports, use the " +
				"raw-testwise command instead.",
		footer = "Refer to <https://docs.melnevo.com/reference/cli/melnevo-build/#the-coverage-testwise-command> " +
				"for further information."
)
public class TestwiseCommand implements Callable<Integer> {
	@CommandLine.Mixin
	private ReportOptionsMixin reportOptions;

	@CommandLine.Mixin
	private TestwiseOptionMixin testwiseOptions;

	/**
	 * Passed to createReport unchanged and false unless the flag is given.
	 */
	@CommandLine.Option(
			names = {"-u", "--include-coverable-lines"},
			description = "Determines whether coverable lines should be included in the output. " +
					"This is only relevant information for languages with a pre-processor like C/C++/C#. " +
					"Default is false."
	)
	private boolean includeCoverableLines;

	@Override
	public Integer call() throws Exception {
		File outputFile = new File(reportOptions.outputFilePath);
		// Refuses to overwrite an existing output file and returns exit code 1.
		if (outputFile.exists()) {
			notifyErrorWithoutStackTrace("File for output path already exists and will not be overridden.");
			return 1;
		}
		// Exits on an input that is not a directory. Directories without a metadata.json are only
		// reported and contribute no tests.
		List<TestInput> testInputs =
				FileTraversalUtils.retrieveTestInputsByInputPaths(testwiseOptions.inputPathNames);
		// partial is the negation of the complete option. An empty input list is not rejected here
		// and still reaches createReport.
		TestwiseCoverageReport report =
				createReport(testInputs, !testwiseOptions.complete,
						includeCoverableLines);
		// Exceptions from building or writing the report propagate out of call instead of
		// returning an exit code.
		CoverageReportFileWriter.writeReportToFile(outputFile, report);
		return 0;
	}
}
