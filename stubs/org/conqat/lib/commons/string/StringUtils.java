// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.string;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.Strings;
import org.jspecify.annotations.Nullable;

/** Helpers for strings, handing on to commons-lang3 where it does the job. */
public final class StringUtils {

	private StringUtils() {
	}

	/** Removes the prefix from the start of the text if it is there. */
	public static String stripPrefix(String text, String prefix) {
		return Strings.CS.removeStart(text, prefix);
	}

	/** Removes the suffix from the end of the text if it is there. */
	public static String stripSuffix(String text, String suffix) {
		return Strings.CS.removeEnd(text, suffix);
	}

	/** Puts the prefix before the text unless the text already starts with it. */
	public static String ensureStartsWith(String text, String prefix) {
		return Strings.CS.prependIfMissing(text, prefix);
	}

	/** Appends the suffix to the text unless the text already ends with it. */
	public static String ensureEndsWith(String text, String suffix) {
		return Strings.CS.appendIfMissing(text, suffix);
	}

	/** Whether the text is null or empty. */
	public static boolean isEmpty(@Nullable String text) {
		return org.apache.commons.lang3.StringUtils.isEmpty(text);
	}

	/** Removes every occurrence of the part from the text. */
	public static String removeAll(String text, String part) {
		return Strings.CS.remove(text, part);
	}

	/** Shortens the text to at most {@code maxLength} characters (at least 4), ending it with "..." if cut. */
	public static String truncateWithThreeDots(String text, int maxLength) {
		return org.apache.commons.lang3.StringUtils.abbreviate(text, maxLength);
	}

	/** Splits the text at line breaks (\n, \r\n or \r); a final line break adds no empty line. */
	public static List<String> splitLinesAsList(String text) {
		return text.lines().toList();
	}

	/** The UTF-8 bytes of the text. */
	public static byte[] stringToBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
