package com.melnevo.build.cli.binarysize.commands;

import com.google.common.base.Preconditions;
import com.melnevo.build.cli.binarysize.dwarf.DwarfSymbolInformation;
import com.melnevo.build.cli.binarysize.dwarf.DwarfSymbolResolver;
import com.melnevo.build.cli.binarysize.dwarf.EDwarfTagType;
import com.melnevo.build.cli.binarysize.map.MapFileInformation;
import com.melnevo.build.cli.binarysize.map.MapObjectFile;
import com.melnevo.build.cli.binarysize.map.MapSectionEntry;
import com.melnevo.build.cli.binarysize.map.MapSymbolEntry;
import com.melnevo.build.cli.logging.UserLogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.resource.util.UniformPathUtils;
import org.conqat.lib.commons.collections.CounterSet;
import org.conqat.lib.commons.collections.ImmutablePair;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class NonCodeMetricsGenerator {

	public static final String SYMBOL_PREFIX = "Symbols";
	public static final String PADDING_PREFIX = "Paddings";

	/**
	 * Address ascending, then size descending: a symbol that starts at the same address as a
	 * larger one sorts after it, so the larger one becomes its parent in buildParentSymbolMap.
	 */
	private static final Comparator<DwarfSymbolInformation> DWARF_SYMBOL_INFORMATION_COMPARATOR = Comparator.comparing(
					DwarfSymbolInformation::address)
			.thenComparing(Comparator.comparing(DwarfSymbolInformation::size).reversed());

	private NonCodeMetricsGenerator() {
		// utility class
	}

	public static List<NonCodeMetricsEntry> generate(
			MapFileInformation mapFileInformation,
			DwarfSymbolResolver symbolResolver,
			String sizeMetricId,
			boolean disableInlinedFunctionHandling,
			List<Pattern> pathExtractionPatterns,
			String metricPathPrefix
	) {
		Map<Integer, NonCodeMetricEntryInternal> symbolHashToMetric = new HashMap<>();

		for (int i = 0; i < mapFileInformation.symbols().size(); i++) {
			MapSymbolEntry symbol = mapFileInformation.symbols().get(i);
			// The file id is used as an index into the object file list.
			MapObjectFile objectFile = mapFileInformation.objectFiles().get(symbol.fileId());

			MapSectionEntry section = symbol.section();
			SymbolInformation symbolInfo = SymbolInformation.fromMapSymbol(objectFile, symbol);
			long symbolSize = symbol.size();

			// When DWARF data covers the address, it replaces the map file's name, path and key,
			// so the same function found at several addresses aggregates by signature and
			// location.
			DwarfSymbolInformation dwarfSymbolInformation = symbolResolver.resolveLongestSymbolAt(symbol.address()).orElse(
					null);
			if (dwarfSymbolInformation != null) {
				symbolInfo = SymbolInformation.fromDwarfSymbol(dwarfSymbolInformation, pathExtractionPatterns);

				if (!disableInlinedFunctionHandling && dwarfSymbolInformation.type() == EDwarfTagType.SUBPROGRAM) {
					List<DwarfSymbolInformation> inlinedFunctions = symbolResolver.getInlinedFunctions(symbol.address(),
							symbol.size()
					);
					long aggregatedSizeOfInlineFunctions =
							handleInlineFunctionsInSubprogram(inlinedFunctions, pathExtractionPatterns, metricPathPrefix,
									section, symbolHashToMetric
							);

					// Bytes of inlined functions are reported under their own entries, so they are
					// removed from the enclosing subprogram to avoid counting them twice.
					symbolSize -= aggregatedSizeOfInlineFunctions;
				}
			}

			String nonCodeMetricPath = createNonCodeMetricPath(metricPathPrefix,
					extractAndCleanPath(symbolInfo.filePath, pathExtractionPatterns),
					section, symbolInfo.symbolName(), false
			);
			NonCodeMetricEntryInternal newMetricsEntry = new NonCodeMetricEntryInternal(nonCodeMetricPath,
					symbolInfo.content(),
					new HashMap<>(Map.of(NonCodeMetric.SYMBOL_SIZE, symbolSize))
			);
			putOrAggregateMetricEntry(symbolInfo.symbolHash, newMetricsEntry, symbolHashToMetric);

			if (symbol.padding() > 0) {
				String paddingSymbolPath =
						createNonCodeMetricPath(metricPathPrefix,
								extractAndCleanPath(symbolInfo.filePath(), pathExtractionPatterns),
								symbol.section(), symbolInfo.symbolName(), true
						);
				// Paddings are keyed by their path hash, so paddings that produce the same path
				// are summed into one entry.
				int pathHash = Objects.hash(paddingSymbolPath);
				NonCodeMetricEntryInternal newPaddingSymbolEntry = new NonCodeMetricEntryInternal(paddingSymbolPath, null,
						new HashMap<>(Map.of(NonCodeMetric.SYMBOL_SIZE, symbol.padding()))
				);
				putOrAggregateMetricEntry(pathHash, newPaddingSymbolEntry, symbolHashToMetric);
			}
		}

		// some metric paths can occur multiple times, therefore we append the index of the occurrence
		CounterSet<String> existingMetricPathsAndCounts = new CounterSet<>();
		// Sorting by path makes the occurrence suffixes deterministic across runs.
		return new ArrayList<>(
				symbolHashToMetric.values().stream()
						.sorted(Comparator.comparing(NonCodeMetricEntryInternal::path))
						.map(internal -> createDistinctEntry(internal, sizeMetricId, existingMetricPathsAndCounts))
						.toList()
		);
	}

	private static NonCodeMetricsEntry createDistinctEntry(
			NonCodeMetricEntryInternal internal,
			String sizeMetricId,
			CounterSet<String> existingMetricPathsAndCounts
	) {
		String path = internal.path();
		int count = existingMetricPathsAndCounts.getValue(path);
		existingMetricPathsAndCounts.inc(path);
		// The first occurrence keeps the plain path; later ones get "_1", "_2", and so on.
		if (count > 0) {
			path += "_" + count;
		}
		return new NonCodeMetricsEntry(path, internal.content, Map.of(sizeMetricId, internal.metrics.get(NonCodeMetric.SYMBOL_SIZE))
		);
	}

	private static long handleInlineFunctionsInSubprogram(
			List<DwarfSymbolInformation> inlinedFunctions, List<Pattern> compiledExtractionPatterns,
			String metricPathPrefix, MapSectionEntry section, Map<Integer, NonCodeMetricEntryInternal> symbolHashToMetric
	) {
		if (inlinedFunctions.isEmpty()) {
			return 0;
		}
		List<Pair<DwarfSymbolInformation, NonCodeMetricEntryInternal>> inlinedFunctionMetricEntries =
				buildNonCodeEntriesForInlineFunctions(inlinedFunctions, compiledExtractionPatterns, metricPathPrefix, section);
		if (inlinedFunctionMetricEntries.isEmpty()) {
			return 0;
		}

		long aggregatedSize = 0;

		// Each inlined symbol must map to exactly one entry; otherwise this throws
		// IllegalStateException.
		Preconditions.checkState(inlinedFunctions.size() == inlinedFunctionMetricEntries.size(),
				"aggregateToIdentifierAndEntry must return an entry for each given dwarf symbol");

		for (Pair<DwarfSymbolInformation, NonCodeMetricEntryInternal> inlinedFunctionMetricEntry : inlinedFunctionMetricEntries) {
			DwarfSymbolInformation inlinedFunctionDwarfSymbol = inlinedFunctionMetricEntry.getFirst();
			NonCodeMetricEntryInternal nonCodeMetricEntry = inlinedFunctionMetricEntry.getSecond();
			aggregatedSize += nonCodeMetricEntry.metrics.get(NonCodeMetric.SYMBOL_SIZE);

			int inlinedSymbolHash = inlinedFunctionDwarfSymbol.getSignatureAndLocationHash();
			putOrAggregateMetricEntry(inlinedSymbolHash, nonCodeMetricEntry, symbolHashToMetric);
		}

		return aggregatedSize;
	}

	private static void putOrAggregateMetricEntry(
			int symbolHash, NonCodeMetricEntryInternal newEntry,
			Map<Integer, NonCodeMetricEntryInternal> symbolHashToMetric
	) {
		NonCodeMetricEntryInternal existingEntry = symbolHashToMetric.get(symbolHash);
		if (existingEntry == null) {
			symbolHashToMetric.put(symbolHash, newEntry);
		} else {
			long aggregatedSize =
					existingEntry.metrics().getOrDefault(NonCodeMetric.SYMBOL_SIZE, 0L) + newEntry.metrics.getOrDefault(
							NonCodeMetric.SYMBOL_SIZE, 0L);
			// The latest entry replaces the stored one and carries the summed size, so its path
			// and content win. Its metrics map is written to, which is why every entry is built on
			// a mutable HashMap rather than on Map.of alone.
			newEntry.metrics().put(NonCodeMetric.SYMBOL_SIZE, aggregatedSize);
			symbolHashToMetric.put(symbolHash, newEntry);
		}
	}

	/**
	 * Builds NonCodeMetricsEntryInternals for a list of DwarfSymbolInformation and assigns a parent symbol to each
	 * symbol if possible. The size of the parent symbol will be adjusted accordingly.
	 *
	 * @param inlinedFunctionSymbols the inlined function symbols
	 * @param section                the section of the symbols in the map file
	 * @return list of dwarf symbols paired with their respective entry
	 */
	private static List<Pair<DwarfSymbolInformation, NonCodeMetricEntryInternal>> buildNonCodeEntriesForInlineFunctions(
			List<DwarfSymbolInformation> inlinedFunctionSymbols, List<Pattern> compiledExtractionPatterns,
			String metricPathPrefix, MapSectionEntry section
	) {
		if (inlinedFunctionSymbols.isEmpty()) {
			return Collections.emptyList();
		}
		// Sorts the caller's list in place.
		inlinedFunctionSymbols.sort(DWARF_SYMBOL_INFORMATION_COMPARATOR);
		Map<DwarfSymbolInformation, DwarfSymbolInformation> parentMap = buildParentSymbolMap(inlinedFunctionSymbols);

		Map<DwarfSymbolInformation, NonCodeMetricEntryInternal> metricEntriesForInlinedFunctionSymbols = new HashMap<>();
		for (DwarfSymbolInformation inlinedFunctionSymbol : inlinedFunctionSymbols) {
			String filePath = extractAndCleanPath(inlinedFunctionSymbol.file(), compiledExtractionPatterns);
			String content = JsonUtils.serializeToJSON(inlinedFunctionSymbol.withFile(filePath));

			// remove the size of the current symbol from the parent if it exists
			DwarfSymbolInformation parent = parentMap.get(inlinedFunctionSymbol);
			// The sort guarantees the parent was handled in an earlier iteration, so its entry
			// exists. Only direct children are subtracted, so sizes do not overlap: A of 64 bytes
			// containing B of 16 ends as A 48 and B 16, summing to A's original 64.
			if (parent != null) {
				Map<NonCodeMetric, Long> parentMetrics = metricEntriesForInlinedFunctionSymbols.get(parent).metrics;
				Long oldParentValue = parentMetrics.get(NonCodeMetric.SYMBOL_SIZE);
				parentMetrics.put(NonCodeMetric.SYMBOL_SIZE, oldParentValue - inlinedFunctionSymbol.size());
			}

			String nonCodeMetricPath = createNonCodeMetricPath(metricPathPrefix,
					extractAndCleanPath(inlinedFunctionSymbol.file(), compiledExtractionPatterns),
					section, inlinedFunctionSymbol.name(), false
			);
			metricEntriesForInlinedFunctionSymbols.put(inlinedFunctionSymbol, new NonCodeMetricEntryInternal(
					nonCodeMetricPath, content, new HashMap<>(Map.of(NonCodeMetric.SYMBOL_SIZE, inlinedFunctionSymbol.size()))));
		}
		// Re-sorted because HashMap iteration order is unspecified. Equal symbols would collapse
		// into one map key and trip the size check in handleInlineFunctionsInSubprogram.
		return metricEntriesForInlinedFunctionSymbols.entrySet().stream().<Pair<DwarfSymbolInformation, NonCodeMetricEntryInternal>>map(
				entry -> Pair.createPair(entry.getKey(), entry.getValue())
		).sorted(Comparator.comparing(ImmutablePair::getFirst, DWARF_SYMBOL_INFORMATION_COMPARATOR)).toList();
	}

	/**
	 * Builds a map from every symbol to its parent symbol, if it has one. Assumes that the list of symbols is sorted by
	 * their start position in ascending order and if they have the same start position by their size in descending
	 * order.
	 *
	 * @param inlinedFunctionSymbols the list of symbols that are sorted by their start position in ascending order and
	 *                               if they have the same start position by their size in descending order
	 * @return a map from every symbol to its parent symbol if it has one
	 */
	private static @NonNull Map<DwarfSymbolInformation, DwarfSymbolInformation> buildParentSymbolMap(
			List<DwarfSymbolInformation> inlinedFunctionSymbols
	) {
		// Assumes the list is sorted by address ascending, then size descending, so an enclosing
		// symbol always precedes the symbols nested in it. Symbols ending at or before the current
		// start are popped, leaving the innermost enclosing symbol on top. Example: A at 0x100
		// size 0x40, B at 0x110 size 0x10, C at 0x130 size 8 gives B and C the parent A, because B
		// ends at 0x120 and is popped before C.
		Map<DwarfSymbolInformation, DwarfSymbolInformation> parentMap = new HashMap<>();
		Stack<DwarfSymbolInformation> stack = new Stack<>();
		for (DwarfSymbolInformation inlinedFunctionSymbol : inlinedFunctionSymbols) {
			// we trust that the list is valid. No checks for overlapping symbols.
			while (!stack.isEmpty() && stack.peek().address() + stack.peek().size() <= inlinedFunctionSymbol.address()) {
				stack.pop();
			}
			if (!stack.isEmpty()) {
				parentMap.put(inlinedFunctionSymbol, stack.peek());
			}

			stack.push(inlinedFunctionSymbol);
		}
		return parentMap;
	}

	private static String extractAndCleanPath(String filePath, List<Pattern> compiledPathExtractionPatterns) {
		for (Pattern extractionPattern : compiledPathExtractionPatterns) {
			Matcher token = extractionPattern.matcher(filePath);
			// The first pattern that matches the whole path and has exactly one group wins. An
			// empty group is only logged and still used.
			if (token.matches() && token.groupCount() == 1) {
				String path = token.group(1);
				if (path.isEmpty()) {
					UserLogUtils.notifyErrorWithoutStackTrace(
							"The path " + filePath + " matches to the following pattern, but the matching group is empty: "
									+ extractionPattern.pattern());
				}

				path = UniformPathUtils.normalizeAllSeparators(path);
				path = UniformPathUtils.cleanPath(path);
				return StringUtils.ensureStartsWith(path, UniformPathUtils.SEPARATOR);
			}
		}
		if (!compiledPathExtractionPatterns.isEmpty()) {
			UserLogUtils.notifyErrorWithoutStackTrace(
					"The path " + filePath + " does not match any of the given path extraction patterns.");
		}
		// Without a matching pattern the path is returned unchanged; the error is logged only when
		// patterns were given.
		return filePath;
	}

	public static String createNonCodeMetricPath(
			String metricPathPrefix, @Nullable String filePath, MapSectionEntry section,
			@Nullable String symbolName, boolean isPaddingEntry
	) {
		// Symbols without a section are grouped under "<<dead>>".
		String sectionPath = section == null ? "<<dead>>" : section.segment() + "/" + section.section();
		String prefixString = isPaddingEntry ? PADDING_PREFIX : SYMBOL_PREFIX;
		// the file path may be absent
		String filePathString = "";
		if (filePath != null) {
			filePathString = filePath;
		}
		// the symbol name may be absent
		String symbolNameString = "";
		if (symbolName != null) {
			symbolNameString = "/" + symbolName;
		}
		// The file path is appended without a separator, relying on extracted paths starting with
		// "/". Example: prefix "bin", segment "FLASH", section ".text", file "/src/a.c", symbol
		// "main" gives "bin/Symbols/FLASH/.text/src/a.c/main".
		String metricPath = prefixString + "/" + sectionPath + filePathString + symbolNameString;
		if (StringUtils.isEmpty(metricPathPrefix)) {
			return metricPath;
		}
		return StringUtils.ensureEndsWith(metricPathPrefix, "/") + metricPath;
	}

	enum NonCodeMetric {
		SYMBOL_SIZE
	}

	public record NonCodeMetricEntryInternal(String path, @Nullable String content, Map<NonCodeMetric, Long> metrics) {
	}

	private record SymbolInformation(String filePath, String symbolName, String content, int symbolHash) {
		private static SymbolInformation fromMapSymbol(MapObjectFile objectFile, MapSymbolEntry mapSymbol) {
			// Map-only symbols are keyed by address and size, so only symbols with both values
			// equal are merged.
			return new SymbolInformation(objectFile.filePath(), mapSymbol.name(), null,
					Objects.hash(mapSymbol.address(), mapSymbol.size()));
		}

		private static SymbolInformation fromDwarfSymbol(
				DwarfSymbolInformation dwarfSymbolInformation,
				List<Pattern> compiledExtractionPatterns
		) {
			String filePath = extractAndCleanPath(dwarfSymbolInformation.file(), compiledExtractionPatterns);
			String contentWithCleanedFilePath = JsonUtils.serializeToJSON(dwarfSymbolInformation.withFile(filePath));
			// The raw file path is kept because generate cleans it when building the metric path;
			// only the JSON content uses the cleaned path.
			return new SymbolInformation(dwarfSymbolInformation.file(), dwarfSymbolInformation.name(),
					contentWithCleanedFilePath, dwarfSymbolInformation.getSignatureAndLocationHash());
		}
	}
}
