// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Helpers for URLs. */
public final class UrlUtils {

	private UrlUtils() {
	}

	/** Parses the text as a URI. */
	public static URI parseUri(String uri) throws URISyntaxException {
		return new URI(uri);
	}

	/**
	 * Percent-encodes the text as one path segment; slashes and spaces are encoded too, e.g. {@code "src/a b.c"}
	 * becomes {@code "src%2Fa%20b.c"}.
	 */
	public static String encodePathSegment(String segment) {
		// URLEncoder writes a space as "+" and a literal plus as "%2B", so the remaining pluses are spaces.
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** Encodes the text as a query parameter value, e.g. {@code "main:1"} becomes {@code "main%3A1"}. */
	public static String encodeQueryParameter(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
