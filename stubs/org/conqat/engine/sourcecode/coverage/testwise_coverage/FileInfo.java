// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.sourcecode.coverage.testwise_coverage;

import org.conqat.lib.commons.collections.CompactLines;
import org.jspecify.annotations.Nullable;

/**
 * A file of a testwise coverage report; its position in the report's file list is the key tests use for it.
 *
 * @param path           the file's path
 * @param coverableLines the file's coverable lines, if known
 */
public record FileInfo(String path, @Nullable CompactLines coverableLines) {
}
