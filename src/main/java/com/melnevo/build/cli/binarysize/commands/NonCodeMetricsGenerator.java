package com.melnevo.build.cli.binarysize.commands;

import static com.melnevo.build.cli.binarysize.commands.NonCodeMetricsGenerator.NonCodeMetric.SYMBOL_SIZE;

import com.melnevo.build.cli.binarysize.dwarf.DwarfSymbolInformation;
import com.melnevo.build.cli.binarysize.dwarf.DwarfSymbolResolver;
import com.melnevo.build.cli.binarysize.dwarf.EDwarfTagType;
import com.melnevo.build.cli.binarysize.map.ElfSectionClassifier;
import com.melnevo.build.cli.binarysize.map.LinkerMapParser.ELinkerMapFormat;
import com.melnevo.build.cli.binarysize.map.MapFileInformation;
import com.melnevo.build.cli.binarysize.map.MapObjectFile;
import com.melnevo.build.cli.binarysize.map.MapSectionEntry;
import com.melnevo.build.cli.binarysize.map.MapSymbolEntry;
import com.melnevo.build.cli.logging.UserLogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.resource.util.UniformPathUtils;
import org.conqat.lib.commons.collections.CounterSet;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Generates {@link NonCodeMetricsEntry} from Linker Map and DWARF debug information. Tries to resolve non-code symbols
 * to path names and parent-child relationships by their relative addresses in the binary.
 */
public class NonCodeMetricsGenerator {

	/**
	 * Top-level path segments that group entries into Symbols, Paddings or Unmapped.
	 */
	public static final String SYMBOL_PREFIX = "Symbols";
	public static final String PADDING_PREFIX = "Paddings";
	public static final String UNMAPPED_PREFIX = "Unmapped";

	/** Maximum length allowed for metric paths before truncation is applied. */
	private static final int MAX_METRIC_PATH_LENGTH = 65000;

	private static final String PATH_TRUNCATION_MARKER = "...";

	/**
	 * Compares DWARF symbols by start address and descending size. A symbol that starts at the same address as a larger
	 * one sorts after it, so the larger one becomes its parent in buildParentIndices.
	 */
	private static final Comparator<DwarfSymbolInformation> DWARF_SYMBOL_INFORMATION_COMPARATOR = Comparator
			.comparing(DwarfSymbolInformation::address)
			.thenComparing(Comparator.comparing(DwarfSymbolInformation::size).reversed());

	private NonCodeMetricsGenerator() {
		// utility class
	}

	/**
	 * Generates {@link NonCodeMetricsEntry} from Linker Map and DWARF debug information. Tries to resolve non-code
	 * symbols to path names and parent-child relationships by their relative addresses in the binary.
	 */
	public static List<NonCodeMetricsEntry> generate(MapFileInformation mapFileInformation,
			DwarfSymbolResolver symbolResolver, BinarySizeExtractionOptions options) {
		List<Pattern> pathExtractionPatterns = options.pathExtractionPatterns();
		ELinkerMapFormat mapFormat = options.mapFormat();
		// Entries are keyed by what identifies their symbol rather than by path. Any two entries whose keys are
		// equal are merged into one, even when their paths differ.
		Map<Object, NonCodeMetricEntryInternal> symbolKeyToMetric = new HashMap<>();
		int unattributedSymbolCount = 0;

		for (int i = 0; i < mapFileInformation.symbols().size(); i++) {
			MapSymbolEntry symbol = mapFileInformation.symbols().get(i);
			MapObjectFile objectFile = mapFileInformation.objectFiles().get(symbol.fileId());
			MapSectionEntry section = symbol.section();

			// Default values
			SymbolInformation symbolInfo = SymbolInformation.fromMapSymbol(objectFile, symbol);
			// Excludes padding, which is emitted as its own Paddings entry below.
			long symbolSize = symbol.size();
			EFootprint footprint = classifyFootprint(section, mapFormat);

			// Finds the most specific DWARF symbol at the map symbol's address
			DwarfSymbolInformation dwarfSymbolInformation = symbolResolver.resolveLongestSymbolAt(symbol.address())
					.orElse(null);
			if (dwarfSymbolInformation == null) {
				unattributedSymbolCount++;
			}

			// When DWARF data covers the address, it replaces the map file's name, path and key, so the same function
			// found at several addresses aggregates by signature and location.
			if (dwarfSymbolInformation != null) {
				symbolInfo = SymbolInformation.fromDwarfSymbol(dwarfSymbolInformation, pathExtractionPatterns);

				// Inline functions are emitted as separate entries and their sizes are subtracted from the enclosing
				// function
				if (!options.disableInlinedFunctionHandling()
						&& dwarfSymbolInformation.type() == EDwarfTagType.SUBPROGRAM) {
					// Looks up inlined code within the map symbol's address and size.
					List<DwarfSymbolInformation> inlinedFunctions = symbolResolver.getInlinedFunctions(symbol.address(),
							symbol.size());
					long aggregatedSizeOfInlineFunctions = handleInlineFunctionsInSubprogram(inlinedFunctions, options,
							section, footprint, symbolKeyToMetric);
					// Example: a 100-byte subprogram with 40 bytes of inlined code keeps 60 bytes
					// under its own path.
					symbolSize -= aggregatedSizeOfInlineFunctions;
				}
			}

			// Only GNU LD maps mark symbols without DWARF data as Unmapped. Other formats list
			// them under Symbols.
			boolean isUnmapped = dwarfSymbolInformation == null && mapFormat == ELinkerMapFormat.GNU_LD;
			String symbolPrefix = isUnmapped ? UNMAPPED_PREFIX : SYMBOL_PREFIX;
			String nonCodeMetricPath = createNonCodeMetricPath(options.metricPathPrefix(),
					extractAndCleanPath(symbolInfo.filePath, pathExtractionPatterns), section, symbolInfo.symbolName(),
					symbolPrefix);
			NonCodeMetricEntryInternal newMetricsEntry = NonCodeMetricEntryInternal.withSize(nonCodeMetricPath,
					symbolInfo.dwarfSymbol, symbolSize, footprint);
			putOrAggregateMetricEntry(symbolInfo.symbolKey, newMetricsEntry, symbolKeyToMetric);

			// Padding -> No debug information available -> Alignment
			if (symbol.padding() > 0) {
				String paddingSymbolPath = createNonCodeMetricPath(options.metricPathPrefix(),
						extractAndCleanPath(symbolInfo.filePath(), pathExtractionPatterns), symbol.section(),
						symbolInfo.symbolName(), PADDING_PREFIX);
				// Keyed by path, so padding of symbols that produce the same path accumulates in
				// one entry.
				NonCodeMetricEntryInternal newPaddingSymbolEntry = NonCodeMetricEntryInternal.withSize(paddingSymbolPath,
						null, symbol.padding(), footprint);
				putOrAggregateMetricEntry(paddingSymbolPath, newPaddingSymbolEntry, symbolKeyToMetric);
			}
		}

		// For GNU LD maps, the bytes of each section that are not covered by the sizes and paddings of its symbols are
		// emitted as a "Paddings" entry, so the per-section totals still add up.
		if (options.mapFormat() == ELinkerMapFormat.GNU_LD) {
			emitUnattributedSectionBytes(mapFileInformation, options, symbolKeyToMetric);
		}

		int totalSymbols = mapFileInformation.symbols().size();
		// Integer division rounds down: 1 of 3 symbols reports 33%. The zero check avoids division
		// by zero on an empty map.
		int unattributedPercentage = totalSymbols == 0 ? 0 : 100 * unattributedSymbolCount / totalSymbols;
		if (unattributedSymbolCount > 0) {
			UserLogUtils.notifyMessage(String.format(
					"%d of %d linker-map symbols (%d%%) had no matching DWARF debug information and were emitted with"
							+ " linker-map data only (no source file/line). A small fraction is normal (e.g."
							+ " runtime/startup code, hand-written assembly, or third-party libraries built without"
							+ " -g).",
					unattributedSymbolCount, totalSymbols, unattributedPercentage));
		}

		// Shared by all createDistinctEntry calls in the stream below, so suffixes count across
		// the whole result.
		CounterSet<String> existingMetricPathsAndCounts = new CounterSet<>();

		// Sorting by path makes the occurrence suffixes deterministic across runs.
		return new ArrayList<>(symbolKeyToMetric.values().stream()
				.sorted(Comparator.comparing(NonCodeMetricEntryInternal::path))
				.map(internal -> createDistinctEntry(internal, options, existingMetricPathsAndCounts)).toList());
	}

	/**
	 * Creates a non-code metrics entry from an {@link NonCodeMetricEntryInternal}. Within the same path, of which
	 * existing metrics already exist, appends an incrementing index to the path. This ensures distinct metric entries.
	 */
	private static NonCodeMetricsEntry createDistinctEntry(NonCodeMetricEntryInternal internal,
			BinarySizeExtractionOptions options, CounterSet<String> existingMetricPathsAndCounts) {
		String path = internal.path();
		// The first entry with a path keeps it unchanged. Later ones get "_1", "_2", and so on,
		// e.g. "Symbols/.text/foo", "Symbols/.text/foo_1".
		int count = existingMetricPathsAndCounts.getValue(path);
		existingMetricPathsAndCounts.inc(path);
		if (count > 0) {
			path += "_" + count;
		}
		// Always present, because every entry is created through withSize.
		long size = internal.metrics.get(SYMBOL_SIZE);
		Map<String, Long> metrics = switch (internal.footprint()) {
		case FILE -> Map.of(options.sizeMetricId(), size);
		case MEMORY -> Map.of(options.memoryMetricId(), size);
		// The same size is reported under both metric IDs.
		case FILE_AND_MEMORY -> Map.of(options.sizeMetricId(), size, options.memoryMetricId(), size);
		};
		return new NonCodeMetricsEntry(path, createContent(internal.dwarfSymbol()), metrics);
	}

	/** Creates the JSON content string for a node based on the DWARF symbol information if available. */
	private static @Nullable String createContent(@Nullable DwarfSymbolInformation dwarfSymbol) {
		if (dwarfSymbol == null) {
			return null;
		}
		return JsonUtils.serializeToJSON(dwarfSymbol);
	}

	/**
	 * Classifies the memory footprint of a symbol based on its section. For other map formats than GNU LD, or without a
	 * section, this defaults to {@link EFootprint#FILE}. For GNU LD, {@code SHT_NOBITS} sections are {@link
	 * EFootprint#MEMORY}, non-allocated (e.g. debug) sections are {@link EFootprint#FILE}, and everything else (e.g.
	 * {@code .text}, {@code .rodata}, {@code .data}) is {@link EFootprint#FILE_AND_MEMORY}.
	 */
	private static EFootprint classifyFootprint(@Nullable MapSectionEntry section, ELinkerMapFormat mapFormat) {
		// Sections are only classified for GNU LD maps. Every other format, and symbols without a
		// section, count toward file size only.
		if (mapFormat != ELinkerMapFormat.GNU_LD || section == null) {
			return EFootprint.FILE;
		}
		if (ElfSectionClassifier.isNobits(section.segment())) {
			return EFootprint.MEMORY;
		}
		if (ElfSectionClassifier.isNonAllocated(section.segment())) {
			return EFootprint.FILE;
		}
		return EFootprint.FILE_AND_MEMORY;
	}

	/**
	 * Emits a "Paddings" entry for every section whose total size exceeds the sum of the symbol sizes and paddings
	 * attributed to it.
	 * This covers the section bytes that the linker map does not break down further, so each section retains its own
	 * bytes/memory as reported by the map.
	 */
	private static void emitUnattributedSectionBytes(MapFileInformation mapFileInformation,
			BinarySizeExtractionOptions options, Map<Object, NonCodeMetricEntryInternal> symbolKeyToMetric) {
		Map<MapSectionEntry, Long> attributedBytesPerSection = new HashMap<>();
		for (MapSymbolEntry symbol : mapFileInformation.symbols()) {
			MapSectionEntry section = symbol.section();
			if (section != null) {
				attributedBytesPerSection.merge(section, symbol.size() + symbol.padding(), Long::sum);
			}
		}

		for (MapSectionEntry section : mapFileInformation.sections()) {
			// Uses raw map sizes, before inline subtraction, since inline entries still account
			// for those bytes. Example: a 256-byte section whose symbols total 200 yields a
			// 56-byte Paddings entry. Sections without any bytes left over produce no entry.
			long unattributedBytes = section.size() - attributedBytesPerSection.getOrDefault(section, 0L);
			if (unattributedBytes <= 0) {
				continue;
			}
			// With no file path and no symbol name, the path is just the prefix and section, e.g.
			// "Paddings/.text/sub".
			String unattributedPath = createNonCodeMetricPath(options.metricPathPrefix(), null, section, null,
					PADDING_PREFIX);
			NonCodeMetricEntryInternal unattributedEntry = NonCodeMetricEntryInternal.withSize(unattributedPath, null,
					unattributedBytes, classifyFootprint(section, options.mapFormat()));
			putOrAggregateMetricEntry(unattributedPath, unattributedEntry, symbolKeyToMetric);
		}
	}

	/**
	 * Handles inline functions that are inlined within the given subprogram and returns the amount of aggregated size
	 * from these inlined functions.
	 */
	private static long handleInlineFunctionsInSubprogram(List<DwarfSymbolInformation> inlinedFunctions,
			BinarySizeExtractionOptions options, MapSectionEntry section, EFootprint footprint,
			Map<Object, NonCodeMetricEntryInternal> symbolKeyToMetric) {
		// Without inlined functions, the subprogram keeps its full size.
		if (inlinedFunctions.isEmpty()) {
			return 0;
		}
		List<NonCodeMetricEntryInternal> inlinedFunctionMetricEntries = buildNonCodeEntriesForInlineFunctions(
				inlinedFunctions, options, section, footprint);
		long aggregatedSize = 0;
		// Index i must address the same symbol in both lists. This holds only because
		// buildNonCodeEntriesForInlineFunctions sorted inlinedFunctions in place before building
		// the entries.
		for (int i = 0; i < inlinedFunctions.size(); i++) {
			NonCodeMetricEntryInternal nonCodeMetricEntry = inlinedFunctionMetricEntries.get(i);
			// Each entry's size is already reduced by its direct inlined children, so summing them
			// counts every byte once. Example: an inline of 40 bytes containing one of 10 gives
			// entries of 30 and 10, which returns 40.
			aggregatedSize += nonCodeMetricEntry.metrics.get(SYMBOL_SIZE);

			// Insert/Update the inline function's metric entry and store aggregated size
			Object inlinedSymbolKey = getSignatureAndLocationKey(inlinedFunctions.get(i));
			putOrAggregateMetricEntry(inlinedSymbolKey, nonCodeMetricEntry, symbolKeyToMetric);
		}
		return aggregatedSize;
	}

	/** Inserts a new {@link NonCodeMetricEntryInternal} or aggregates sizes, if a matching entry already exists. */
	private static void putOrAggregateMetricEntry(Object symbolKey, NonCodeMetricEntryInternal newEntry,
			Map<Object, NonCodeMetricEntryInternal> symbolKeyToMetric) {
		NonCodeMetricEntryInternal existingEntry = symbolKeyToMetric.get(symbolKey);
		if (existingEntry == null) {
			symbolKeyToMetric.put(symbolKey, newEntry);
		} else {
			// Aggregates map symbols and padding symbols, if they have the same key
			long aggregatedSize = existingEntry.metrics().getOrDefault(SYMBOL_SIZE, 0L)
					+ newEntry.metrics.getOrDefault(SYMBOL_SIZE, 0L);
			// The new entry replaces the existing one, so its path, DWARF symbol and footprint
			// win. Only the size carries over from the earlier entry.
			// Its metrics map is written to, which is why every entry is built on a mutable HashMap
			// rather than on Map.of alone.
			newEntry.metrics().put(SYMBOL_SIZE, aggregatedSize);
			symbolKeyToMetric.put(symbolKey, newEntry);
		}
	}

	/**
	 * Creates the non-code file paths and metric entries for the given inline functions. Resolves the parent-child
	 * relationships. Sorts the inline functions by address and descending size and builds a hierarchical nested
	 * structure.
	 */
	private static List<NonCodeMetricEntryInternal> buildNonCodeEntriesForInlineFunctions(
			List<DwarfSymbolInformation> inlinedFunctionSymbols, BinarySizeExtractionOptions options,
			MapSectionEntry section, EFootprint footprint) {
		if (inlinedFunctionSymbols.isEmpty()) {
			return Collections.emptyList();
		}

		// Sorts the caller's list in place. handleInlineFunctionsInSubprogram relies on this,
		// because it pairs inlinedFunctions.get(i) with the i-th returned entry.
		inlinedFunctionSymbols.sort(DWARF_SYMBOL_INFORMATION_COMPARATOR);

		int[] parentIndices = buildParentIndices(inlinedFunctionSymbols);
		List<NonCodeMetricEntryInternal> entries = new ArrayList<>(inlinedFunctionSymbols.size());

		// Create the metric entries based on the parent-child relationship
		for (int i = 0; i < inlinedFunctionSymbols.size(); i++) {
			DwarfSymbolInformation inlinedFunctionSymbol = inlinedFunctionSymbols.get(i);
			String filePath = extractAndCleanPath(inlinedFunctionSymbol.file(), options.pathExtractionPatterns());

			// If a parent exists (index >= 0), decrease the parent metric by the child size (parents are sorted before their children)
			if (parentIndices[i] >= 0) {
				Map<NonCodeMetric, Long> parentMetrics = entries.get(parentIndices[i]).metrics;
				Long oldParentValue = parentMetrics.get(SYMBOL_SIZE);
				parentMetrics.put(SYMBOL_SIZE, oldParentValue - inlinedFunctionSymbol.size());
			}

			String nonCodeMetricPath = createNonCodeMetricPath(options.metricPathPrefix(), filePath, section,
					inlinedFunctionSymbol.name(), SYMBOL_PREFIX);
			entries.add(NonCodeMetricEntryInternal.withSize(nonCodeMetricPath,
					inlinedFunctionSymbol.withFile(filePath), inlinedFunctionSymbol.size(), footprint));
		}
		return entries;
	}

	/**
	 * Builds a temporary parent index array for the given inline function symbols. A symbol {@code B} is considered a
	 * parent of symbol {@code A}, if the start and end address of {@code B} contain the addresses of {@code A}. Since
	 * the symbols are sorted by start address, all parent symbols must be located before their children. Uses a stack to
	 * manage ancestors. If the stack is empty, {@code -1} is stored into the parentIndices to indicate the root
	 * element.
	 */
	private static int[] buildParentIndices(List<DwarfSymbolInformation> inlinedFunctionSymbols) {
		int[] parentIndices = new int[inlinedFunctionSymbols.size()];
		Arrays.fill(parentIndices, -1);
		Stack<Integer> stack = new Stack<>();
		for (int i = 0; i < inlinedFunctionSymbols.size(); i++) {
			DwarfSymbolInformation current = inlinedFunctionSymbols.get(i);

			// We trust that the list is valid. No checks for overlapping symbols.
			// Check if the current symbol lies in an adjacent tree - Then remove inactive parents from the stack
			while (!stack.isEmpty()) {
				DwarfSymbolInformation top = inlinedFunctionSymbols.get(stack.peek());
				// Ranges are end-exclusive. Example: a symbol at 0x10 with size 8 ends at 0x18, so
				// a symbol starting at 0x18 pops it and is not nested in it.
				if (top.address() + top.size() <= current.address()) {
					stack.pop();
				} else {
					break;
				}
			}
			if (!stack.isEmpty()) {
				parentIndices[i] = stack.peek();
			}
			stack.push(i);
		}
		return parentIndices;
	}

	/**
	 * Extracts and cleans path using the given list of compiled {@link Pattern}s. The filter uses the following rules:
	 *
	 * <p>For each compiled pattern with exactly one group, tries to match the given {@code path}. If the pattern
	 * matches, the group is returned, normalized to forward slashes and starting with '/'. If no pattern matches, the
	 * path is returned unchanged.
	 */
	private static String extractAndCleanPath(String filePath, List<Pattern> compiledPathExtractionPatterns) {
		for (Pattern extractionPattern : compiledPathExtractionPatterns) {
			Matcher token = extractionPattern.matcher(filePath);
			// matches() requires the whole path to match, and patterns with any group count other
			// than one are skipped. The first matching pattern wins.
			if (token.matches() && token.groupCount() == 1) {
				String path = token.group(1);

				// Only logged; an empty group still yields the path "/".
				if (path.isEmpty()) {
					UserLogUtils.notifyErrorWithoutStackTrace("The path " + filePath
							+ " matches to the following pattern, but the matching group is empty: "
							+ extractionPattern.pattern());
				}

				// Make sure that all separators are forward slashes and that the path does not contain multiple
				// sequential slashes, as this may lead to duplicate entries in Melnevo otherwise.
				path = UniformPathUtils.normalizeAllSeparators(path);
				path = UniformPathUtils.cleanPath(path);
				return StringUtils.ensureStartsWith(path, UniformPathUtils.SEPARATOR);
			}
		}
		// Without patterns, the raw path is returned silently. With patterns that all fail, an
		// error is logged for every call.
		if (!compiledPathExtractionPatterns.isEmpty()) {
			UserLogUtils
					.notifyErrorWithoutStackTrace("The path " + filePath
							+ " does not match any of the given path extraction patterns.");
		}
		return filePath;
	}

	/**
	 * Creates paths of format <b>[Optional: metricPathPrefix/]{Symbols|Paddings|Unmapped}/{segment}{Optional:
	 * /section}{Optional: filePath}{Optional: /symbolName}</b>
	 *
	 * <p>If the {@code metricPathPrefix} is not empty, the path is prefixed with it.</p>
	 *
	 * @param section        Section of the symbol; {@code null} yields {@code <<dead>>}
	 * @param filePath       File path if available
	 * @param symbolName     Raw symbol name
	 * @param topLevelPrefix Determines the section in the panel (Symbols, Paddings or Unmapped)
	 * @return Metric path, truncated if it is too long
	 */
	public static String createNonCodeMetricPath(String metricPathPrefix, @Nullable String filePath,
			MapSectionEntry section, @Nullable String symbolName, String topLevelPrefix) {
		String sectionName;
		if (section == null) {
			sectionName = "<<dead>>";
		} else if (section.section().isEmpty()) {
			sectionName = section.segment();
		} else {
			sectionName = section.segment() + "/" + section.section();
		}
		String filePathString = "";
		if (filePath != null) {
			filePathString = filePath;
		}
		String symbolNameString = "";
		if (symbolName != null) {
			symbolNameString = "/" + symbolName;
		}
		// No separator is inserted before filePath, since extracted paths start with "/". Example:
		// "Symbols/.text" + "/src/a.c" + "/foo" gives "Symbols/.text/src/a.c/foo".
		String metricPath = topLevelPrefix + "/" + sectionName + filePathString + symbolNameString;
		if (StringUtils.isEmpty(metricPathPrefix)) {
			return truncatePath(metricPath);
		}
		// Adds the separator after the prefix only if it is missing, so "out" and "out/" give the
		// same path.
		return truncatePath(StringUtils.ensureEndsWith(metricPathPrefix, "/") + metricPath);
	}

	/**
	 * Shortens paths that exceed the maximum allowed length by replacing the middle with "...". The beginning and end
	 * are preserved.
	 */
	private static String truncatePath(String path) {
		if (path.length() <= MAX_METRIC_PATH_LENGTH) {
			return path;
		}
		// Example: 65000 - 3 = 64997 characters are kept, split into a 32498-character head and a
		// 32499-character tail, so the result is exactly 65000 long.
		int charactersToKeep = MAX_METRIC_PATH_LENGTH - PATH_TRUNCATION_MARKER.length();
		int headLength = charactersToKeep / 2;
		int tailLength = charactersToKeep - headLength;
		return path.substring(0, headLength) + PATH_TRUNCATION_MARKER + path.substring(path.length() - tailLength);
	}

	enum NonCodeMetric {
		SYMBOL_SIZE
	}

	/**
	 * Internal representation of a non-code Melnevo metric entry. {@link NonCodeMetric#SYMBOL_SIZE} is the internal
	 * size representation, the {@link #footprint()} decides which Melnevo metric(s) it is emitted as.
	 */
	public record NonCodeMetricEntryInternal(String path, @Nullable DwarfSymbolInformation dwarfSymbol,
			Map<NonCodeMetric, Long> metrics, EFootprint footprint) {

		public static NonCodeMetricEntryInternal withSize(String path, @Nullable DwarfSymbolInformation dwarfSymbol,
				long size, EFootprint footprint) {
			return new NonCodeMetricEntryInternal(path, dwarfSymbol, new HashMap<>(Map.of(SYMBOL_SIZE, size)),
					footprint);
		}
	}

	/** Memory footprint behaviour of a symbol */
	public enum EFootprint {
		/** Size includes only a file footprint in size metric */
		FILE,
		/** Size includes only a memory footprint in memory metric */
		MEMORY,
		/** Size includes both a file footprint in size metric and a memory footprint in memory metric */
		FILE_AND_MEMORY
	}

	private record SymbolInformation(String filePath, String symbolName, @Nullable DwarfSymbolInformation dwarfSymbol,
			Object symbolKey) {
		private static SymbolInformation fromMapSymbol(MapObjectFile objectFile, MapSymbolEntry mapSymbol) {
			// Map symbols without DWARF data are keyed by address and size. Two map symbols with
			// the same address and size are therefore merged.
			return new SymbolInformation(objectFile.filePath(), mapSymbol.name(), null,
					List.of(mapSymbol.address(), mapSymbol.size()));
		}

		private static SymbolInformation fromDwarfSymbol(DwarfSymbolInformation dwarfSymbolInformation,
				List<Pattern> compiledExtractionPatterns) {
			String filePath = extractAndCleanPath(dwarfSymbolInformation.file(), compiledExtractionPatterns);
			// filePath stays the raw DWARF file so that the caller can apply the extraction
			// patterns to the original. Only the attached DWARF symbol carries the cleaned path.
			return new SymbolInformation(dwarfSymbolInformation.file(), dwarfSymbolInformation.name(),
					dwarfSymbolInformation.withFile(filePath), getSignatureAndLocationKey(dwarfSymbolInformation));
		}
	}

	/**
	 * Returns the key under which DWARF symbols of the same signature and location are merged, whether called or
	 * inlined: name, file and line.
	 */
	private static List<Object> getSignatureAndLocationKey(DwarfSymbolInformation symbol) {
		return List.of(symbol.name(), symbol.file(), symbol.line());
	}

}
