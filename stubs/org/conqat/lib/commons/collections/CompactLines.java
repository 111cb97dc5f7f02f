// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.collections;

import java.util.BitSet;
import java.util.Iterator;

import org.jspecify.annotations.Nullable;

/** A set of line numbers, iterated in ascending order. Two instances are equal when they hold the same lines. */
public final class CompactLines implements Iterable<Integer> {

	private final BitSet lines = new BitSet();

	/** Adds the given line number (not negative). */
	public void add(int line) {
		lines.set(line);
	}

	/** Adds all lines of the other set. */
	public void addAll(CompactLines other) {
		lines.or(other.lines);
	}

	/** Whether no line is held. */
	public boolean isEmpty() {
		return lines.isEmpty();
	}

	/** The number of lines held. */
	public int size() {
		return lines.cardinality();
	}

	/** Iterates the lines in ascending order. */
	@Override
	public Iterator<Integer> iterator() {
		return lines.stream().iterator();
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof CompactLines otherLines && lines.equals(otherLines.lines);
	}

	@Override
	public int hashCode() {
		return lines.hashCode();
	}
}
