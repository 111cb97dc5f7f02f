/*
 * Runs coverage testwise in this JVM on test folders holding Xcode text reports and checks the
 * JSON report it writes. writeTest puts each report in tests/<name>/<format>/report.txt with the
 * test's metadata.json in tests/<name>. testwise resets TestwiseCoverageReportGenerator before
 * each run and requires exit code 0. The tests check the file index, the test fields and their
 * defaults, per-test coverage keyed by file index, coverable lines with -c -u, and the refusal of
 * an existing output or an unknown format folder.
 */
package com.melnevo.build.cli.coverage.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.build.cli.CommandRunner;
import com.melnevo.build.cli.coverage.parser.TestwiseCoverageReportGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestwiseCommandTest {

	@TempDir
	Path dir;

	/** Writes a test folder with its metadata.json and one report in the given format folder. */
	private void writeTest(String name, String testInfo, String format, String report) throws Exception {
		// resolveSibling places metadata.json in the test folder, next to the format folder.
		Path formatDir = Files.createDirectories(dir.resolve("tests").resolve(name).resolve(format));
		Files.writeString(formatDir.resolveSibling("metadata.json"), "{\"testInfo\":" + testInfo + "}");
		Files.writeString(formatDir.resolve("report.txt"), report);
	}

	private JsonNode testwise(String out, String... flags) throws Exception {
		// Resets the generator's static state before every run, since CommandRunner.run executes
		// in this JVM.
		TestwiseCoverageReportGenerator.reset();
		List<String> args = new ArrayList<>(List.of("coverage", "testwise", "-i", dir.resolve("tests").toString(),
				"-o", dir.resolve(out).toString()));
		args.addAll(List.of(flags));
		assertEquals(0, CommandRunner.run(args.toArray(String[]::new)));
		return new ObjectMapper().readTree(dir.resolve(out).toFile());
	}

	@Test
	void writesIndexedCoverageAndTestFieldsWithDefaultsAndCoverableLinesOverAllTests() throws Exception {
		writeTest("t1", "{\"uniformPath\":\"a/T1\",\"result\":\"FAILURE\",\"duration\":2.5}", "XCODE",
				"/src/A.swift:\n  1: 1\n  2: 0\n");
		writeTest("t2", "{\"uniformPath\":\"a/T2\"}", "XCODE", "/src/B.swift:\n  4: 1\n/src/A.swift:\n  2: 3\n  3: 0\n");

		JsonNode report = testwise("out.json");
		assertEquals(2, report.get("version").asInt());
		assertTrue(report.get("partial").asBoolean());
		JsonNode files = report.get("files");
		assertEquals(2, files.size());
		// The files are sorted by path, so A gets index 0 and B index 1.
		assertEquals("/src/A.swift", files.get(0).get("path").asText());
		assertEquals("/src/B.swift", files.get(1).get("path").asText());
		assertFalse(files.get(0).has("coverableLines"));

		JsonNode t1 = report.get("tests").get(0);
		JsonNode t2 = report.get("tests").get(1);
		assertEquals(2, report.get("tests").size());
		assertEquals("a/T1", t1.get("uniformPath").asText());
		assertEquals("FAILURE", t1.get("result").asText());
		assertEquals(2.5, t1.get("duration").asDouble());
		assertEquals("{\"0\":\"1\"}", t1.get("coverage").toString());
		assertEquals("a/T2", t2.get("uniformPath").asText());
		// t2 has neither field in its metadata, so it gets the defaults PASSED and 1.0.
		assertEquals("PASSED", t2.get("result").asText());
		assertEquals(1.0, t2.get("duration").asDouble());
		assertEquals("2", t2.get("coverage").get("0").asText());
		assertEquals("4", t2.get("coverage").get("1").asText());

		report = testwise("complete.json", "-c", "-u");
		assertFalse(report.get("partial").asBoolean());
		assertEquals(2, report.get("tests").size());
		assertEquals("1-3", report.get("files").get(0).get("coverableLines").asText());
		assertEquals("4", report.get("files").get(1).get("coverableLines").asText());
	}

	@Test
	void refusesExistingOutputAndUnknownFormatFolderWithExitCode1() throws Exception {
		// The input folder here is dir itself; the existing output must give exit code 1 and keep
		// its content.
		Path out = Files.writeString(dir.resolve("out.json"), "old");
		TestwiseCoverageReportGenerator.reset();
		assertEquals(1, CommandRunner.run("coverage", "testwise", "-i", dir.toString(), "-o", out.toString()));
		assertEquals("old", Files.readString(out));

		// An LCOV format folder ends with exit code 1, run in a new JVM, and no output is created.
		writeTest("t1", "{\"uniformPath\":\"a/T1\"}", "LCOV", "SF:/src/A.c\nDA:1,1\nend_of_record\n");
		Path newOut = dir.resolve("new.json");
		assertEquals(1, CommandRunner.runInNewJvm("coverage", "testwise", "-i", dir.resolve("tests").toString(),
				"-o", newOut.toString()));
		assertFalse(Files.exists(newOut));
	}
}
