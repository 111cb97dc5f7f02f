/*
 * Runs the coverage compact command in this JVM on generated inputs in each supported format and
 * checks the merged report it writes. The compact helper writes name/content pairs into a fresh
 * folder, runs the command and returns the report's coverage array. assertFile compares a file's
 * path and its three line strings, with null standing for an absent category. The tests cover
 * Xcode text, VS coverage XML, merging of compact reports and the refusal of an existing output or
 * a missing input.
 */
package com.melnevo.build.cli.coverage.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.build.cli.CommandRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompactCommandTest {

	@TempDir
	Path dir;

	/** Writes each name/content pair into a new folder and runs compact on it; returns the report's files. */
	private JsonNode compact(String format, boolean uncovered, String... files) throws Exception {
		// A new folder per call keeps the inputs of repeated calls in one test apart.
		Path in = Files.createTempDirectory(dir, "in");
		// files alternates name and content, so an odd count throws at files[i + 1].
		for (int i = 0; i < files.length; i += 2) {
			Files.writeString(in.resolve(files[i]), files[i + 1]);
		}
		// The output goes next to the input folder, e.g. in123.json beside in123.
		Path out = in.resolveSibling(in.getFileName() + ".json");
		String[] args = { "coverage", "compact", "-f", format, "-i", in.toString(), "-o", out.toString(), "-u" };
		// Arrays.copyOf(args, 8) drops the trailing "-u", the only argument after the first eight.
		assertEquals(0, CommandRunner.run(uncovered ? args : Arrays.copyOf(args, 8)));
		return new ObjectMapper().readTree(out.toFile()).get("coverage");
	}

	private static void assertFile(JsonNode file, String path, String fully, String partially, String uncovered) {
		assertEquals(path, file.get("filePath").asText());
		assertEquals(fully, file.get("fullyCoveredLines").asText());
		// path returns a missing node for an absent field, and asText(null) turns it into null.
		assertEquals(partially, file.path("partiallyCoveredLines").asText(null));
		assertEquals(uncovered, file.path("uncoveredLines").asText(null));
	}

	@Test
	void xcodeReportsGiveSortedFilesWithPartialCompositeLinesAndUncoveredOnlyWithU() throws Exception {
		String[] reports = { "r1.txt", "/src/B.swift:\n  1: 0\n/src/A.swift:\n  2: 3\n  3: 0\n  4: *\n"
				+ "  5: 4 [\n(1, 2, 3)\n(1, 2, 0)\n]\n  6: 2 [\n(1, 2, 5)\n]\n  8: * [\n(1, 2, 0)\n]\n",
				"r2.txt", "/src/A.swift:\n  7: 1\n" };

		// Without -u, B.swift, which has only uncovered lines, is dropped, and A lists no
		// uncovered lines. The files come out sorted even though B comes first in the input.
		JsonNode files = compact("XCODE", false, reports);
		assertEquals(1, files.size());
		assertFile(files.get(0), "/src/A.swift", "2,6-7", "5", null);

		files = compact("XCODE", true, reports);
		assertEquals(2, files.size());
		assertFile(files.get(0), "/src/A.swift", "2,6-7", "5", "3");
		assertFile(files.get(1), "/src/B.swift", "", null, "1");
	}

	@Test
	void vsCoverageResolvesIdsPerModuleAlsoForRangesBeforeTheirSourceFile() throws Exception {
		// Both modules use source id 0 for different files, and each module's ranges come before
		// its source files, so ids must be resolved per module after the whole module is read.
		String xml = "<results><modules><module><ranges>"
				+ "<range source_id=\"0\" covered=\"yes\" start_line=\"1\" end_line=\"2\"/>"
				+ "<range source_id=\"0\" covered=\"partial\" start_line=\"3\" end_line=\"3\"/>"
				+ "</ranges><source_files><source_file id=\"0\" path=\"/m1/A.cs\"/></source_files></module>"
				+ "<module><ranges><range source_id=\"0\" covered=\"no\" start_line=\"5\" end_line=\"6\"/>"
				+ "<range source_id=\"0\" covered=\"yes\" start_line=\"7\" end_line=\"7\"/></ranges>"
				+ "<source_files><source_file id=\"0\" path=\"/m2/B.cs\"/></source_files></module></modules></results>";

		JsonNode files = compact("VS_COVERAGE", true, "r.xml", xml);
		assertEquals(2, files.size());
		assertFile(files.get(0), "/m1/A.cs", "1-2", "3", null);
		assertFile(files.get(1), "/m2/B.cs", "7", null, "5-6");
	}

	@Test
	void compactReportsMergeSoThatALineCoveredInEitherIsCovered() throws Exception {
		JsonNode files = compact("MELNEVO_COMPACT_COVERAGE", true,
				"c1.json", "{\"version\":1,\"coverage\":[{\"filePath\":\"/src/A.swift\","
						+ "\"fullyCoveredLines\":\"1-2\",\"uncoveredLines\":\"3-5\",\"probes\":[]}]}",
				"c2.json", "{\"version\":1,\"coverage\":[{\"filePath\":\"/src/A.swift\","
						+ "\"fullyCoveredLines\":\"3\",\"partiallyCoveredLines\":\"4\",\"uncoveredLines\":\"1,5\"}]}");

		assertEquals(1, files.size());
		assertFile(files.get(0), "/src/A.swift", "1-3", "4", "5");
	}

	@Test
	void refusesExistingOutputAndMissingInputWithExitCode1() throws Exception {
		// The input folder here is dir itself; the existing output must give exit code 1 and keep
		// its content.
		Path out = Files.writeString(dir.resolve("out.json"), "old");
		assertEquals(1, CommandRunner.run("coverage", "compact", "-f", "XCODE", "-i", dir.toString(), "-o",
				out.toString()));
		assertEquals("old", Files.readString(out));

		Path newOut = dir.resolve("new.json");
		// A missing input is run in a new JVM, as CommandRunner does for runs that end the
		// program, and must not create the output.
		assertEquals(1, CommandRunner.runInNewJvm("coverage", "compact", "-f", "XCODE", "-i",
				dir.resolve("missing").toString(), "-i", dir.toString(), "-o", newOut.toString()));
		assertFalse(Files.exists(newOut));
	}
}
