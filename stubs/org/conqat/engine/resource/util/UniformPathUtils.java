// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.resource.util;

/** Helpers for uniform paths, whose segments are separated by forward slashes. */
public final class UniformPathUtils {

	/** The separator of uniform path segments. */
	public static final String SEPARATOR = "/";

	private UniformPathUtils() {
	}

	/** Replaces every backslash with a forward slash. */
	public static String normalizeAllSeparators(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * Collapses repeated slashes and drops {@code .} segments, e.g. {@code "a//./b"} becomes {@code "a/b"}. A leading
	 * or trailing slash stays.
	 */
	public static String cleanPath(String path) {
		StringBuilder cleaned = new StringBuilder();
		for (String segment : path.split(SEPARATOR)) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (!cleaned.isEmpty()) {
				cleaned.append(SEPARATOR);
			}
			cleaned.append(segment);
		}
		boolean isRoot = path.startsWith(SEPARATOR);
		if (isRoot) {
			cleaned.insert(0, SEPARATOR);
		}
		if (path.endsWith(SEPARATOR) && !cleaned.isEmpty() && !cleaned.toString().equals(SEPARATOR)) {
			cleaned.append(SEPARATOR);
		}
		return cleaned.toString();
	}
}
