// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Maps each key, kept in insertion order, to a list of values. */
public class ListMap<K, V> {

	private final Map<K, List<V>> map = new LinkedHashMap<>();

	/** Builds a map from alternating keys and values, e.g. {@code ("a", "1", "b", "2")}. */
	public static ListMap<String, String> of(String... keysAndValues) {
		ListMap<String, String> result = new ListMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			result.add(keysAndValues[i], keysAndValues[i + 1]);
		}
		return result;
	}

	/** Builds a map from the pairs by {@code toString}, skipping null pairs and pairs whose value is null. */
	public static ListMap<String, String> fromNonEmptyPairs(@Nullable Pair<?, ?>... pairs) {
		ListMap<String, String> result = new ListMap<>();
		if (pairs == null) {
			return result;
		}
		for (Pair<?, ?> pair : pairs) {
			if (pair != null && pair.getSecond() != null) {
				result.add(String.valueOf(pair.getFirst()), pair.getSecond().toString());
			}
		}
		return result;
	}

	/** Appends the value to the key's list. */
	public void add(K key, V value) {
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/** The keys in insertion order. */
	public Set<K> getKeys() {
		return Collections.unmodifiableSet(map.keySet());
	}

	/** The values of the key, or null when the key is absent. */
	public @Nullable List<V> getCollection(K key) {
		return map.get(key);
	}
}
