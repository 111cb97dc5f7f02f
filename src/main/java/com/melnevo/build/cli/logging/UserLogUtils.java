package com.melnevo.build.cli.logging;

/**
 * Messages for the user of the command line: notices go to standard output, errors to standard error.
 */
public class UserLogUtils {

	/** Prints the given message to standard output. */
	public static void notifyMessage(String message) {
		System.out.println(message);
	}

	/** Prints the given error message to standard error. */
	public static void notifyErrorWithoutStackTrace(String message) {
		System.err.println(message);
	}

	/** Prints the given error message and the stack trace of the given throwable to standard error. */
	public static void notifyErrorWithStackTrace(String message, Throwable throwable) {
		System.err.println(message);
		throwable.printStackTrace(System.err);
	}
}
