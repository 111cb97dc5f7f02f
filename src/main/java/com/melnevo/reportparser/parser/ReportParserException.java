package com.melnevo.reportparser.parser;

/**
 * Thrown when a coverage report cannot be parsed.
 */
public class ReportParserException extends Exception {

	/** Constructor. */
	public ReportParserException(Throwable cause) {
		super(cause);
	}
}
