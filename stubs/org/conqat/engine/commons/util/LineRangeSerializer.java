// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.commons.util;

import java.io.IOException;

import org.conqat.lib.commons.collections.CompactLines;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

/** Writes {@link CompactLines} as a string of ascending ranges, e.g. {@code "1-3,7,9-10"}. */
public class LineRangeSerializer extends StdSerializer<CompactLines> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public LineRangeSerializer() {
		super(CompactLines.class);
	}

	@Override
	public void serialize(CompactLines lines, JsonGenerator generator, SerializerProvider provider)
			throws IOException {
		generator.writeString(toRangeString(lines));
	}

	/** Joins runs of consecutive lines into ranges: a run of one line as {@code "7"}, longer ones as {@code "1-3"}. */
	private static String toRangeString(CompactLines lines) {
		StringBuilder builder = new StringBuilder();
		int start = -1;
		int end = -1;
		for (int line : lines) {
			if (start >= 0 && line == end + 1) {
				end = line;
				continue;
			}
			appendRange(builder, start, end);
			start = line;
			end = line;
		}
		appendRange(builder, start, end);
		return builder.toString();
	}

	private static void appendRange(StringBuilder builder, int start, int end) {
		if (start < 0) {
			return;
		}
		if (!builder.isEmpty()) {
			builder.append(',');
		}
		builder.append(start);
		if (end > start) {
			builder.append('-').append(end);
		}
	}
}
