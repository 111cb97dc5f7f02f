// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.function;

/** A function that may throw a checked exception of type {@code E}. */
@FunctionalInterface
public interface FunctionWithException<T, R, E extends Exception> {

	/** Applies the function to the value. */
	R apply(T value) throws E;
}
