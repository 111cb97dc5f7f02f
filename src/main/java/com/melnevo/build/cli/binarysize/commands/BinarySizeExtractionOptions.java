package com.melnevo.build.cli.binarysize.commands;

import com.melnevo.build.cli.binarysize.map.LinkerMapParser.ELinkerMapFormat;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Options for turning a linker map and DWARF information into {@link NonCodeMetricsEntry}s.
 *
 * @param sizeMetricId                   the metric id under which sizes in the binary file are reported
 * @param memoryMetricId                 the metric id under which sizes in memory are reported
 * @param metricPathPrefix               prefix of all metric paths; empty for none
 * @param pathExtractionPatterns         patterns whose one group picks the reported path from a source path
 * @param disableInlinedFunctionHandling whether inlined functions are left in the size of their caller
 * @param mapFormat                      the format of the linker map
 */
public record BinarySizeExtractionOptions(String sizeMetricId, String memoryMetricId, String metricPathPrefix,
		List<Pattern> pathExtractionPatterns, boolean disableInlinedFunctionHandling, ELinkerMapFormat mapFormat) {
}
