package com.melnevo.build.cli;

import com.melnevo.build.cli.binarysize.commands.BinarySizeCommand;
import com.melnevo.build.cli.coverage.commands.CoverageSubCommand;

import picocli.CommandLine;

/**
 * The root command of melnevo-dev, which starts the coverage and binary-size subcommands.
 */
@CommandLine.Command(
		name = "melnevo-dev",
		description = "Command-line tool for build pipelines that talk to a Melnevo server.",
		subcommands = {
				CoverageSubCommand.class,
				BinarySizeCommand.class
		})
public class MelnevoDevCommand {

	@CommandLine.Option(
			names = {"-h", "--help"},
			usageHelp = true,
			scope = CommandLine.ScopeType.INHERIT,
			description = "Show this help message and exit."
	)
	private boolean helpRequested;

	/** Runs the command line and exits with its status. */
	public static void main(String[] args) {
		ExitHelper.exit(new CommandLine(new MelnevoDevCommand()).execute(args));
	}
}
