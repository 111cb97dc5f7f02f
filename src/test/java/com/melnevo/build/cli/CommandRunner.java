package com.melnevo.build.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine;

/**
 * Runs melnevo-dev as its main method does: in this JVM, or in a new one for the paths that end the program through
 * {@link ExitHelper}.
 */
public class CommandRunner {

	/** Runs the root command with the given arguments in this JVM and returns its exit code. */
	public static int run(String... args) {
		return new CommandLine(new MelnevoDevCommand()).execute(args);
	}

	/** Runs the program's main method with the given arguments in a new JVM and returns its exit code. */
	public static int runInNewJvm(String... args) throws IOException, InterruptedException {
		return newJvm(args).inheritIO().start().waitFor();
	}

	/**
	 * Runs the program's main method with the given arguments in a new JVM, checks that it ends with the given exit
	 * code and returns what it wrote to standard error.
	 */
	public static String runInNewJvmForErrors(int expectedExitCode, String... args)
			throws IOException, InterruptedException {
		Process process = newJvm(args).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
		String errors = new String(process.getErrorStream().readAllBytes());
		assertEquals(expectedExitCode, process.waitFor(), errors);
		return errors;
	}

	private static ProcessBuilder newJvm(String... args) {
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(), "-cp",
				System.getProperty("java.class.path"), MelnevoDevCommand.class.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command);
	}
}
