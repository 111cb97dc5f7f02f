/*
 * Groups the compact, testwise and raw-testwise commands under "coverage"; it has no logic of its
 * own.
 */
package com.melnevo.build.cli.coverage.commands;

import picocli.CommandLine;

@CommandLine.Command(
        name = "coverage",
        description = "Subcommand for interacting with test coverage reports.",
        scope = CommandLine.ScopeType.INHERIT,
        subcommands = {
                CompactCommand.class,
                TestwiseCommand.class,
                RawTestwiseCommand.class
        })
public class CoverageSubCommand {
}
