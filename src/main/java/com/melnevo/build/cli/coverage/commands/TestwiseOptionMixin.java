/*
 * Declares the picocli options shared by the testwise coverage command. inputPathNames is required
 * and collects every -i/--input value into one array. complete defaults to false, which leaves the
 * generated report marked partial; passing -c/--complete turns that off. METADATA_FILE_NAME holds
 * the file name that the input option's description refers to.
 */
package com.melnevo.build.cli.coverage.commands;

import picocli.CommandLine;

public class TestwiseOptionMixin {

	@CommandLine.Option(names = {
			"-i",
			"--input"
	}, description = """
			Path of the directories containing report files that should be parsed.
			 The metadata.json files found in the provided paths, or any of their subdirectories,
			 are used to determine test uniformPaths, results and durations.
			 Coverage reports found in a directory named after a coverage format, and placed inside the same directory as a metadata.json,
			 will be merged and seen as the coverage belonging to the test specified in the metadata.
			 Please have a look at https://docs.example/reference/cli/build/#the-coverage-testwise-command for additional information.
			 Can be used multiple times within the same command.""", required = true, paramLabel = "<inputPathName>")
	protected String[] inputPathNames;

	@CommandLine.Option(names = {"-c", "--complete"}, description = """
			By default, the generated testwise coverage report is flagged as "partial",
			 meaning testwise coverage in Melnevo for tests that are not included in this report is kept unchanged.
			 If instead you'd like all tests that are not part of the generated report to be removed from Melnevo
			 (e.g. because the tests were deleted meanwhile), you can mark the generated report as complete with this flag.""")
	protected boolean complete;

	public static final String METADATA_FILE_NAME = "metadata.json";
}
