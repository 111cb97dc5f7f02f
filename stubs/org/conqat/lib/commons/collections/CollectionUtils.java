// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.collections;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Helpers for collections. */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/** Returns a new set holding the elements of both collections. */
	public static <T> Set<T> unionSet(Collection<? extends T> first, Collection<? extends T> second) {
		Set<T> union = new HashSet<>(first);
		union.addAll(second);
		return union;
	}
}
