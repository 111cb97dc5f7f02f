// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.assertion;

/** Assertions that fail with an {@link AssertionError}. */
public final class CCSMAssert {

	private CCSMAssert() {
	}

	/** Always throws an {@link AssertionError} with the given message. */
	public static void fail(String message) {
		throw new AssertionError(message);
	}
}
