// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.utils;

/** Thrown by the private constructor of a class that only holds static helpers. */
public class UtilsInstantiationNotSupportedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UtilsInstantiationNotSupportedException() {
		super("This utility class must not be instantiated.");
	}
}
