/*
 * Shares the required -o/--output-file option, which the compact command mixes in.
 */
package com.melnevo.build.cli.coverage.commands;

import picocli.CommandLine;

public class ReportOptionsMixin {

	@CommandLine.Option(
			names = {"-o", "--output-file"},
			description = "Path to which the report should be saved to.",
			required = true
	)
	public String outputFilePath;
}
