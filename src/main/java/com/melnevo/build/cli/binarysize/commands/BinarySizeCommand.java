/*
 * The binary-size command checks the output path and both inputs, detects the linker map format
 * and parses the map, then reads the DWARF dump twice. The first pass scans metadata: whether a
 * .debug_info section exists, the addrx tables and the line count. The second pass parses the
 * entries using those tables. The symbol resolver built from the parsed entries, the map data and
 * the options taken from the fields go to NonCodeMetricsGenerator, and the resulting entries are
 * written to the output file. Each checked failure logs an error and returns exit code 1, a
 * missing .debug_addr table only warns, and success returns 0.
 */
package com.melnevo.build.cli.binarysize.commands;

import static com.melnevo.build.cli.logging.UserLogUtils.notifyErrorWithoutStackTrace;
import static com.melnevo.build.cli.logging.UserLogUtils.notifyMessage;

import com.melnevo.build.cli.binarysize.dwarf.DwarfDebuggingInformationEntry;
import com.melnevo.build.cli.binarysize.dwarf.DwarfDumpParser;
import com.melnevo.build.cli.binarysize.dwarf.DwarfDumpParser.DwarfDumpMetadata;
import com.melnevo.build.cli.binarysize.dwarf.DwarfSymbolResolver;
import com.melnevo.build.cli.binarysize.map.LinkerMapParser;
import com.melnevo.build.cli.binarysize.map.LinkerMapParser.ELinkerMapFormat;
import com.melnevo.build.cli.binarysize.map.MapFileInformation;
import com.melnevo.build.cli.coverage.commands.CoverageReportFileWriter;
import com.melnevo.build.cli.coverage.commands.ReportOptionsMixin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import picocli.CommandLine;

/**
 * The {@code binary-size} command: attributes the bytes of a binary to source files and symbols, from the binary's
 * linker map and a dump of its DWARF debug information, and writes them as non-code metric entries.
 */
@CommandLine.Command(
		name = "binary-size",
		description = "Extracts the sizes of the symbols of a binary from its linker map (GNU ld or Mach-O) and a " +
				"DWARF dump of it (llvm-dwarfdump --debug-info) and writes them as non-code metrics."
)
public class BinarySizeCommand implements Callable<Integer> {

	@CommandLine.Option(
			names = {"-m", "--map-file"},
			description = "Path of the linker map file of the binary (GNU ld or Mach-O).",
			required = true, paramLabel = "<mapFile>"
	)
	public String mapFilePath;

	@CommandLine.Option(
			names = {"-d", "--dwarf-dump"},
			description = "Path of the text output of 'llvm-dwarfdump --debug-info' for the binary. For DWARF 5 " +
					"binaries that use DW_OP_addrx, also pass --debug-addr to llvm-dwarfdump.",
			required = true, paramLabel = "<dwarfDump>"
	)
	public String dwarfDumpPath;

	@CommandLine.Mixin
	private ReportOptionsMixin reportOptions;

	/**
	 * Which of the two metric ids an entry uses depends on its footprint. Non-GNU ld maps always
	 * report under this id only.
	 */
	@CommandLine.Option(
			names = "--size-metric-id",
			description = "Metric id under which the sizes in the binary file are reported. Default is ${DEFAULT-VALUE}.",
			defaultValue = "size"
	)
	public String sizeMetricId;

	@CommandLine.Option(
			names = "--memory-metric-id",
			description = "Metric id under which the sizes in memory are reported. Default is ${DEFAULT-VALUE}.",
			defaultValue = "memory"
	)
	public String memoryMetricId;

	/**
	 * A trailing slash is added only if missing, so "out" and "out/" produce the same paths.
	 */
	@CommandLine.Option(
			names = "--metric-path-prefix",
			description = "Prefix that is put in front of all metric paths. Default is empty."
	)
	public String metricPathPrefix = "";

	@CommandLine.Option(
			names = {"-p", "--path-extraction-pattern"},
			description = "Regular expression with exactly one group that picks the path to report from a source " +
					"file path, e.g. '.*/(src/.*)'. The first pattern that matches the whole path is used. Can be " +
					"used multiple times.",
			paramLabel = "<pattern>"
	)
	public List<Pattern> pathExtractionPatterns = new ArrayList<>();

	/**
	 * When false, the bytes of inlined code are subtracted from the enclosing subprogram and
	 * reported under the inlined function's own path.
	 */
	@CommandLine.Option(
			names = "--disable-inlined-function-handling",
			description = "Optional flag to leave the code of inlined functions in the size of the function they are " +
					"inlined into instead of reporting it separately. Default is false."
	)
	public boolean disableInlinedFunctionHandling;

	@Override
	public Integer call() throws Exception {
		File outputFile = new File(reportOptions.outputFilePath);
		// Refuses to overwrite an existing output file and returns exit code 1 before any input is
		// read.
		if (outputFile.exists()) {
			notifyErrorWithoutStackTrace("File for output path already exists and will not be overridden.");
			return 1;
		}

		Path mapFile = Path.of(mapFilePath);
		Path dwarfDump = Path.of(dwarfDumpPath);
		// isRegularFile is also false for a directory, so a directory path is reported as not
		// existing.
		if (!Files.isRegularFile(mapFile)) {
			notifyErrorWithoutStackTrace("Map file " + mapFilePath + " does not exist.");
			return 1;
		}
		if (!Files.isRegularFile(dwarfDump)) {
			notifyErrorWithoutStackTrace("DWARF dump " + dwarfDumpPath + " does not exist.");
			return 1;
		}

		ELinkerMapFormat mapFormat;
		try {
			// The detected format also decides later whether symbols without DWARF data go under
			// Unmapped, and how sections are split into file and memory size.
			mapFormat = LinkerMapParser.detectFormat(mapFile);
		} catch (IllegalArgumentException e) {
			notifyErrorWithoutStackTrace(e.getMessage());
			return 1;
		}
		// Parse errors here are not caught and propagate out of call().
		MapFileInformation mapFileInformation = LinkerMapParser.parse(mapFile);

		DwarfDumpMetadata dwarfDumpMetadata;
		// The first pass consumes the stream, so the parser below must open the dump again. Lines
		// are trimmed before scanning.
		try (BufferedReader reader = openDwarfDump(dwarfDump)) {
			dwarfDumpMetadata = DwarfDumpParser.scanMetadata(reader.lines().map(String::trim).iterator());
		}
		if (!dwarfDumpMetadata.containsDebugInfoSection()) {
			notifyErrorWithoutStackTrace("The DWARF dump " + dwarfDumpPath + " contains no .debug_info section. " +
					"Create it with 'llvm-dwarfdump --debug-info'.");
			return 1;
		}
		// This case only warns. Processing continues, and the symbols addressed this way are left
		// unresolved.
		if (dwarfDumpMetadata.hasUnresolvableAddrxReferences()) {
			notifyErrorWithoutStackTrace("The DWARF dump references addresses through DW_OP_addrx but contains no " +
					".debug_addr table, so the symbols addressed that way will be missing from the output. Create " +
					"the dump with 'llvm-dwarfdump --debug-info --debug-addr' to include them.");
		}

		List<DwarfDebuggingInformationEntry> topLevelDies;
		// The addrx tables found by the first pass let the parser resolve DW_OP_addrx references.
		// Try-with-resources closes the second reader through the parser.
		try (DwarfDumpParser dwarfDumpParser = new DwarfDumpParser(openDwarfDump(dwarfDump),
				dwarfDumpMetadata.addrxTablesByAddrBase())) {
			dwarfDumpParser.setTotalLineCount(dwarfDumpMetadata.lineCount());
			topLevelDies = dwarfDumpParser.parse();
		}

		// The compile-unit, unresolved-reference and skipped-entry counts are reported so that
		// incomplete DWARF input can be seen in the log.
		DwarfSymbolResolver symbolResolver = DwarfSymbolResolver.createAndExtractSymbols(topLevelDies);
		notifyMessage(String.format(
				"Analyzed %d DWARF compile units: %d references could not be resolved, %d entries were skipped.",
				symbolResolver.getCompileUnitCount(), symbolResolver.getUnresolvedReferenceCount(),
				symbolResolver.getSkippedDieCount()));

		// The arguments must follow the order of the record's components.
		BinarySizeExtractionOptions options = new BinarySizeExtractionOptions(sizeMetricId, memoryMetricId,
				metricPathPrefix, pathExtractionPatterns, disableInlinedFunctionHandling, mapFormat);
		List<NonCodeMetricsEntry> entries = NonCodeMetricsGenerator.generate(mapFileInformation, symbolResolver,
				options);

		// The output file is only touched here, so any earlier failure or early return leaves no
		// output file.
		CoverageReportFileWriter.writeReportToFile(outputFile, entries);
		return 0;
	}

	/**
	 * Opens the DWARF dump as UTF-8. Malformed bytes, e.g. in names of other encodings, are replaced instead of
	 * failing the read.
	 */
	private static BufferedReader openDwarfDump(Path dwarfDump) throws IOException {
		// The returned reader owns the input stream, and closing it closes the file.
		return new BufferedReader(new InputStreamReader(Files.newInputStream(dwarfDump), StandardCharsets.UTF_8));
	}
}
