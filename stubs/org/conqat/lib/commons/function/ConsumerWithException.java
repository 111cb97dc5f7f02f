// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.function;

/** A consumer that may throw a checked exception of type {@code E}. */
@FunctionalInterface
public interface ConsumerWithException<T, E extends Exception> {

	/** Consumes the value. */
	void accept(T value) throws E;
}
