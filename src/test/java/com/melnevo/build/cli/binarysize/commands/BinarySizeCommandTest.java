/*
 * Runs the binary-size command through CommandRunner on linker maps and DWARF dumps from the test
 * resources, then checks the JSON array it writes. The run helper gives each call its own numbered
 * output file, requires exit code 0 and indexes the entries by path, failing on duplicates.
 * metricsByPath reduces those entries to their metric maps so that whole results can be compared
 * at once. The tests cover GNU ld and Mach-O input, the options that rewrite paths and metric ids,
 * inlined functions, variables located through the .debug_addr table, and the inputs that must end
 * with an error exit code.
 */
package com.melnevo.build.cli.binarysize.commands;

import static java.util.Map.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.build.cli.CommandRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of the {@code binary-size} command. The GNU ld data comes from {@code binarysize/app.c}, built with
 * {@code gcc -g -O2 -gno-variable-location-views -fdebug-prefix-map=$PWD=/app -Wl,-Map=app.map -o app src/app.c}
 * (gcc 12) and dumped with {@code llvm-dwarfdump --debug-info app} (14), both trimmed to the parts used here;
 * {@code gold.map} is the same build linked with {@code -fuse-ld=gold}. {@code app-addrx.dwarf} holds the variables
 * with the {@code DW_OP_addrx} locations and the {@code .debug_addr} table of a {@code -gsplit-dwarf} build. The
 * Mach-O map and dump are written by hand.
 */
class BinarySizeCommandTest {

	/**
	 * Shared by all tests to read both the output array and the JSON strings stored in each
	 * entry's content field.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * The startup object whose symbols show up as Unmapped entries; it starts with a slash, so
	 * appending it to a section name gives a well-formed path.
	 */
	private static final String SCRT1 = "/usr/lib/x86_64-linux-gnu/Scrt1.o";

	@TempDir
	Path tempDir;

	/**
	 * Gives each run in a test its own output file, sizes0.json, sizes1.json and so on, because
	 * the command refuses to overwrite an existing output, as the last test shows.
	 */
	private int runCount = 0;

	@Test
	void gnuLdMapAndDumpGiveSymbolPaddingAndUnmappedEntries() throws Exception {
		// Paths have the form category/section/object file/symbol. The .bss entries carry only a
		// memory metric and no size, while .text and .data entries carry both metrics with equal
		// values.
		Map<String, Map<String, Long>> expected = Map.ofEntries(
				entry("Symbols/.text/app/src/app.c/main()", Map.of("size", 11L, "memory", 11L)),
				entry("Symbols/.text/app/src/app.c/compute(int)", Map.of("size", 15L, "memory", 15L)),
				entry("Symbols/.text/app/src/app.c/scale(int)", Map.of("size", 16L, "memory", 16L)),
				entry("Unmapped/.text" + SCRT1 + "/_start", Map.of("size", 34L, "memory", 34L)),
				entry("Paddings/.text", Map.of("size", 211L, "memory", 211L)),
				entry("Symbols/.data/app/src/app.c/counter", Map.of("size", 4L, "memory", 4L)),
				entry("Unmapped/.data" + SCRT1 + "/__data_start", Map.of("size", 4L, "memory", 4L)),
				entry("Unmapped/.data/usr/lib/gcc/x86_64-linux-gnu/12/crtbeginS.o/__dso_handle",
						Map.of("size", 8L, "memory", 8L)),
				entry("Paddings/.data", Map.of("size", 4L, "memory", 4L)),
				entry("Symbols/.bss/app/src/app.c/buffer", Map.of("memory", 256L)),
				entry("Paddings/.bss", Map.of("memory", 32L)));

		Map<String, JsonNode> entries = run(resource("app.map"), resource("app.dwarf"));
		assertEquals(expected, metricsByPath(entries));
		// The content field holds JSON as a string, so it has to be parsed a second time to read
		// the symbol's name, file and line.
		JsonNode main = MAPPER.readTree(entries.get("Symbols/.text/app/src/app.c/main()").get("content").asText());
		assertEquals(List.of("main()", "/app/src/app.c", "18"),
				List.of(main.get("name").asText(), main.get("file").asText(), main.get("line").asText()));
		// Padding entries have no content field at all.
		assertNull(entries.get("Paddings/.text").get("content"));

		// Reruns with options: the -p pattern keeps the source path from src on, the prefix "bin"
		// is put in front of each path, and the size and memory metrics are renamed to bytes and
		// ram.
		Map<String, JsonNode> rewritten = run(resource("app.map"), resource("app.dwarf"), "-p", ".*/(src/.*)",
				"--metric-path-prefix", "bin", "--size-metric-id", "bytes", "--memory-metric-id", "ram");
		Map<String, Map<String, Long>> expectedRewritten = new HashMap<>();
		// The expected paths are derived from the first run: "Symbols/.text/app/src/app.c/main()"
		// becomes "bin/Symbols/.text/src/app.c/main()". Unmapped paths do not contain /app/src/,
		// so they only get the prefix.
		expected.forEach((path, metrics) -> expectedRewritten.put("bin/" + path.replace("/app/src/", "/src/"),
				metrics.entrySet().stream().collect(Collectors.toMap(
						metric -> metric.getKey().equals("size") ? "bytes" : "ram", Map.Entry::getValue))));
		assertEquals(expectedRewritten, metricsByPath(rewritten));
		// The file in the content is rewritten too, not only the path.
		assertEquals("/src/app.c", MAPPER.readTree(rewritten.get("bin/Symbols/.bss/src/app.c/buffer")
				.get("content").asText()).get("file").asText());
	}

	@Test
	void machOMapGivesEntriesUnderSegmentAndSectionWithPaddingsFromGaps() throws Exception {
		Map<String, Map<String, Long>> metrics = metricsByPath(run(resource("macho.map"), resource("macho.dwarf")));

		// Copies the metrics and keeps only the __TEXT segment's entries, so that they can be
		// compared as one exact map.
		Map<String, Map<String, Long>> text = new HashMap<>(metrics);
		text.keySet().removeIf(path -> !path.contains("/__TEXT/"));
		// Mach-O entries carry only a size metric. The padding entry is named after main(), the
		// symbol in front of it.
		assertEquals(Map.of(
				"Symbols/__TEXT/__text/Users/dev/app/src/app.c/compute(int)", Map.of("size", 26L),
				"Symbols/__TEXT/__text/Users/dev/app/src/app.c/main()", Map.of("size", 22L),
				"Paddings/__TEXT/__text/Users/dev/app/src/app.c/main()", Map.of("size", 6L),
				"Symbols/__TEXT/__stubs/usr/lib/libSystem.tbd/_printf", Map.of("size", 6L)), text);
		assertEquals(Map.of("size", 4L), metrics.get("Symbols/__DATA/__data/Users/dev/app/src/app.c/counter"));
		// No entry anywhere may have "unused" in its path.
		assertFalse(metrics.keySet().stream().anyMatch(path -> path.contains("unused")), metrics.keySet()::toString);
	}

	@Test
	void inlinedFunctionSizeIsTakenFromItsCaller() throws Exception {
		Map<String, JsonNode> entries = run(resource("app.map"), resource("app.dwarf"));
		JsonNode inlined = MAPPER.readTree(entries.get("Symbols/.text/app/src/app.c/scale(int)").get("content").asText());
		assertEquals(List.of("INLINED_SUBROUTINE", "4", "16"),
				List.of(inlined.get("type").asText(), inlined.get("line").asText(), inlined.get("size").asText()));
		assertEquals(15L, metricsByPath(entries).get("Symbols/.text/app/src/app.c/compute(int)").get("size"));

		// A verbose dump names the forms, such as ref4 for the types of parameters.
		Path verbose = Files.writeString(tempDir.resolve("verbose.dwarf"), Files.readString(Path.of(
				resource("app.dwarf"))).replace("DW_AT_type\t(0x0000003e \"int\")",
				"DW_AT_type [DW_FORM_ref4]\t(cu + 0x003e => {0x0000003e} \"int\")"));
		// The result must not change when the dump names the attribute forms.
		assertEquals(metricsByPath(entries), metricsByPath(run(resource("app.map"), verbose.toString())));

		// With inlined-function handling turned off, compute(int) gets the whole 31 = 15 + 16 and
		// scale(int) has no entry of its own.
		Map<String, Map<String, Long>> whole = metricsByPath(
				run(resource("app.map"), resource("app.dwarf"), "--disable-inlined-function-handling"));
		assertEquals(Map.of("size", 31L, "memory", 31L), whole.get("Symbols/.text/app/src/app.c/compute(int)"));
		assertFalse(whole.containsKey("Symbols/.text/app/src/app.c/scale(int)"), whole.keySet()::toString);
	}

	@Test
	void addrxLocationsAreResolvedThroughDebugAddrTable() throws Exception {
		// With the .debug_addr table present, the DW_OP_addrx locations resolve to the same source
		// paths and sizes as in the plain dump.
		Map<String, Map<String, Long>> resolved = metricsByPath(
				run(resource("app.map"), resource("app-addrx.dwarf")));
		assertEquals(Map.of("size", 4L, "memory", 4L), resolved.get("Symbols/.data/app/src/app.c/counter"));
		assertEquals(Map.of("memory", 256L), resolved.get("Symbols/.bss/app/src/app.c/buffer"));

		// Without the table the run goes on, and the variables stay map symbols of the compiler's temporary object.
		String dump = Files.readString(Path.of(resource("app-addrx.dwarf")));
		// Cuts the dump off at the .debug_addr header, so everything from the table on is gone.
		Path withoutTable = Files.writeString(tempDir.resolve("no-addr.dwarf"),
				dump.substring(0, dump.indexOf(".debug_addr contents:")));
		Map<String, Map<String, Long>> unresolved = metricsByPath(run(resource("app.map"), withoutTable.toString()));
		// The variable then keeps its map name under the temporary object /tmp.
		assertEquals(Map.of("size", 4L, "memory", 4L), unresolved.get("Unmapped/.data/tmp/counter"));
		assertFalse(unresolved.containsKey("Symbols/.data/app/src/app.c/counter"));
	}

	/**
	 * Each failing run writes to the same output path, so the file must not exist afterwards.
	 */
	@Test
	void unsupportedInputsAndExistingOutputEndWithErrorExitCode() throws Exception {
		String output = tempDir.resolve("sizes.json").toString();
		// A map of the gold linker is neither a GNU ld (bfd) nor a Mach-O map.
		assertNotEquals(0, CommandRunner.run("binary-size", "-m", resource("gold.map"), "-d", resource("app.dwarf"),
				"-o", output));
		// The text of llvm-dwarfdump --debug-str has no .debug_info section.
		assertEquals(1, CommandRunner.run("binary-size", "-m", resource("app.map"), "-d",
				resource("app-debug-str.dwarf"), "-o", output));
		// Neither failed run may leave an output file behind.
		assertFalse(Files.exists(Path.of(output)));

		// An existing output file must be refused with exit code 1 and left unchanged.
		Files.writeString(Path.of(output), "[]");
		assertEquals(1, CommandRunner.run("binary-size", "-m", resource("app.map"), "-d", resource("app.dwarf"), "-o",
				output));
		assertEquals("[]", Files.readString(Path.of(output)));
	}

	/** Runs the command on the given map and dump, expecting exit code 0, and returns the entries by path. */
	private Map<String, JsonNode> run(String mapFile, String dwarfDump, String... options) throws Exception {
		Path output = tempDir.resolve("sizes" + runCount++ + ".json");
		List<String> args = new ArrayList<>(
				List.of("binary-size", "-m", mapFile, "-d", dwarfDump, "-o", output.toString()));
		args.addAll(List.of(options));
		// The exit code is checked before the output is read, so a failed run reports its code
		// rather than a missing file.
		assertEquals(0, CommandRunner.run(args.toArray(String[]::new)));

		Map<String, JsonNode> entries = new HashMap<>();
		for (JsonNode entry : MAPPER.readTree(output.toFile())) {
			// Map.put returns the previous value for the key, so a second entry with the same path
			// fails the assertion; the message is built only on failure.
			assertNull(entries.put(entry.get("path").asText(), entry), () -> "Duplicate path " + entry);
		}
		return entries;
	}

	private static Map<String, Map<String, Long>> metricsByPath(Map<String, JsonNode> entries) {
		Map<String, Map<String, Long>> metrics = new HashMap<>();
		// Turns each entry's metrics object into a map such as {size=11, memory=11}.
		entries.forEach((path, entry) -> metrics.put(path,
				MAPPER.convertValue(entry.get("metrics"), new TypeReference<Map<String, Long>>() {
				})));
		return metrics;
	}

	private static String resource(String name) throws Exception {
		// Goes through the resource's URI to get a file-system path that can be passed to the
		// command as an argument.
		return Path.of(BinarySizeCommandTest.class.getResource("/binarysize/" + name).toURI()).toString();
	}
}
