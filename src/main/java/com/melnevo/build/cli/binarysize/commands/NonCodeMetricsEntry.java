package com.melnevo.build.cli.binarysize.commands;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * One entry of the binary-size output: the sizes attributed to one metric path.
 *
 * @param path    the metric path, e.g. {@code Symbols/.text/src/main.c/main()}
 * @param content the DWARF information of the symbol as JSON, {@code null} if there is none
 * @param metrics the sizes in bytes by metric id
 */
public record NonCodeMetricsEntry(String path, @Nullable String content, Map<String, Long> metrics) {
}
