// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.collections;

import java.util.HashMap;
import java.util.Map;

/** Counts how often each element was seen. */
public class CounterSet<E> {

	private final Map<E, Integer> counts = new HashMap<>();

	/** The count of the element, 0 when it was never counted. */
	public int getValue(E element) {
		return counts.getOrDefault(element, 0);
	}

	/** Increments the count of the element by one and returns the new count. */
	public int inc(E element) {
		return counts.merge(element, 1, Integer::sum);
	}
}
