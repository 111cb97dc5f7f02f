package com.melnevo.build.cli;

/**
 * Ends the program with a given exit status.
 */
public class ExitHelper {

	/** Ends the program with the given status. */
	public static void exit(int status) {
		System.exit(status);
	}
}
