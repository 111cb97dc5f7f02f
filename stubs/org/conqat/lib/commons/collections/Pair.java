// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.collections;

/** Two values held together. */
public class Pair<S, T> {

	private final S first;

	private final T second;

	/** Constructor. */
	public Pair(S first, T second) {
		this.first = first;
		this.second = second;
	}

	/** Creates a pair of the two values. */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		return new Pair<>(first, second);
	}

	/** The first value. */
	public S getFirst() {
		return first;
	}

	/** The second value. */
	public T getSecond() {
		return second;
	}
}
