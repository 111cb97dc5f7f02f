/*
 * Runs coverage raw-testwise on generated BullseyeCoverage reports and checks the tests in the
 * JSON it writes. Each test is a folder holding a metadata.json and a format folder with
 * report.xml, laid out by writeTest from XML built with report, src and fn. runUncompressed runs
 * with -u and reads the output; contents parses every test's content string into a DOM keyed by
 * uniformPath, and names lists the name attributes of a tag in document order. The tests cover
 * compressed output, trimming of uncovered functions, subtraction of a test, splitting into
 * numbered files, large reports and the error exits.
 */
package com.melnevo.build.cli.coverage.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.build.cli.CommandRunner;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class RawTestwiseCommandTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	Path dir;

	@Test
	void packagesCompressedReportsThroughRootCommand() throws Exception {
		// writeTest uses the folder name as uniformPath, so these tests are "a" and "b".
		writeTest("in/a", "BULLSEYE", report(src("f", "a.cpp", fn("fa", "1", "full", "A"))));
		writeTest("in/b", "BULLSEYE", report(src("f", "b.cpp", fn("fb", "1", "full", "B"))));
		Path out = dir.resolve("out/raw.json");

		assertEquals(0, CommandRunner.run("coverage", "raw-testwise", "-i", dir.resolve("in").toString(), "-o",
				out.toString()));

		// Without -u the file is Base64 text of a zlib-wrapped deflate stream, so it is decoded
		// first and then inflated to get the JSON.
		byte[] json = new InflaterInputStream(
				new ByteArrayInputStream(Base64.getDecoder().decode(Files.readAllBytes(out)))).readAllBytes();
		JsonNode root = MAPPER.readTree(json);
		assertEquals("BULLSEYE", root.get("format").asText());
		assertTrue(root.get("partial").asBoolean());
		Map<String, Document> contents = contents(root);
		assertEquals(Set.of("a", "b"), contents.keySet());
		assertEquals(List.of("fa"), names(contents.get("a"), "fn"));
		assertEquals(List.of("fb"), names(contents.get("b"), "fn"));
	}

	@Test
	void trimsFunctionsWithoutCoverageUnlessCoverableFunctionsAreIncluded() throws Exception {
		// live has fn_cov 1; dead and dead2 have fn_cov 0, and dead2 is the only function in
		// folder gone.
		writeTest("in/t", "BULLSEYE", report(src("keep", "a.cpp", fn("live", "1", "full", "live text")
				+ fn("dead", "0", "none", "")) + src("gone", "b.cpp", fn("dead2", "0", "none", ""))));

		// In the trimmed output only folder keep, source a.cpp and function live are left; the
		// attributes, text, probe and block of live stay as written.
		Document trimmed = contents(runUncompressed("trimmed.json")).get("t");
		assertEquals("8", trimmed.getDocumentElement().getAttribute("version"));
		assertEquals(List.of("keep"), names(trimmed, "folder"));
		assertEquals(List.of("a.cpp"), names(trimmed, "src"));
		assertEquals(List.of("live"), names(trimmed, "fn"));
		Element live = (Element) trimmed.getElementsByTagName("fn").item(0);
		assertEquals("1", live.getAttribute("fn_cov"));
		assertEquals("0", live.getAttribute("cd_cov"));
		assertEquals("live text", live.getTextContent());
		assertEquals("full", ((Element) live.getElementsByTagName("probe").item(0)).getAttribute("event"));
		assertEquals("1", ((Element) live.getElementsByTagName("block").item(0)).getAttribute("entered"));

		// With --include-coverable-functions every folder and function is kept, in document order.
		Document full = contents(runUncompressed("full.json", "--include-coverable-functions")).get("t");
		assertEquals(List.of("keep", "gone"), names(full, "folder"));
		assertEquals(List.of("live", "dead", "dead2"), names(full, "fn"));
	}

	@Test
	void subtractsFunctionsEqualToThoseOfTheSubtractedTest() throws Exception {
		// base has same and diff, both fully covered; other repeats same in folder f, changes
		// diff's event to none and adds same under folder g.
		writeTest("in/base", "BULLSEYE",
				report(src("f", "a.cpp", fn("same", "1", "full", "") + fn("diff", "1", "full", ""))));
		writeTest("in/other", "BULLSEYE", report(src("f", "a.cpp", fn("same", "1", "full", "")
				+ fn("diff", "1", "none", "")) + src("g", "a.cpp", fn("same", "1", "full", ""))));

		// The subtracted test base drops out of the output. In other, f's same equals base's and
		// is removed, diff stays because its event differs, and g's same stays because it sits in
		// another folder; this leaves diff then same in document order.
		Map<String, Document> contents = contents(
				runUncompressed("out.json", "-s", dir.resolve("in/base").toString()));

		assertEquals(Set.of("other"), contents.keySet());
		Document other = contents.get("other");
		assertEquals(List.of("f", "g"), names(other, "folder"));
		assertEquals(List.of("diff", "same"), names(other, "fn"));
	}

	@Test
	void splitsIntoNumberedFilesAfterTwoTests() throws Exception {
		// Three tests, one function each, named after the test.
		for (String name : List.of("a", "b", "c")) {
			writeTest("in/" + name, "BULLSEYE", report(src("f", name + ".cpp", fn(name, "1", "full", ""))));
		}
		Path out = dir.resolve("out.json");

		// With --split-after 2 the three tests end up in out-1.json (a, b) and out-2.json (c);
		// out.json itself is not written and there is no out-3.json.
		assertEquals(0, CommandRunner.run("coverage", "raw-testwise", "-u", "-t", "2", "--split-after", "2", "-i",
				dir.resolve("in").toString(), "-o", out.toString()));

		assertFalse(Files.exists(out));
		Map<String, Document> first = contents(MAPPER.readTree(dir.resolve("out-1.json").toFile()));
		Map<String, Document> second = contents(MAPPER.readTree(dir.resolve("out-2.json").toFile()));
		assertEquals(Set.of("a", "b"), first.keySet());
		assertEquals(Set.of("c"), second.keySet());
		assertFalse(Files.exists(dir.resolve("out-3.json")));
	}

	@Test
	void keepsTextOfLargeReport() throws Exception {
		StringBuilder fns = new StringBuilder();
		// 3000 functions whose text is numbered, so both the count and the order can be checked.
		for (int i = 0; i < 3000; i++) {
			fns.append(fn("f" + i, "1", "full", "text of function " + i)).append('\n');
		}
		String xml = report(src("big", "big.cpp", fns.toString()));
		// Makes sure the report is really above 100,000 characters.
		assertTrue(xml.length() > 100_000);
		writeTest("in/big", "BULLSEYE", xml);

		NodeList functions = contents(runUncompressed("out.json")).get("big").getElementsByTagName("fn");

		assertEquals(3000, functions.getLength());
		for (int i = 0; i < 3000; i++) {
			assertEquals("text of function " + i, functions.item(i).getTextContent());
		}
	}

	@Test
	void failsOnExistingOutputAndOnSubtractionOfOtherFormat() throws Exception {
		// An existing output gives exit code 1 and keeps its content.
		writeTest("in/a", "BULLSEYE", report(src("f", "a.cpp", fn("fa", "1", "full", ""))));
		Path existing = Files.writeString(dir.resolve("existing.json"), "keep");
		assertEquals(1, CommandRunner.run("coverage", "raw-testwise", "-i", dir.resolve("in").toString(), "-o",
				existing.toString()));
		assertEquals("keep", Files.readString(existing));

		// Subtracting a test from an XCODE folder ends with exit code 1, run in a new JVM as
		// CommandRunner does for runs that end the program.
		writeTest("xcode/x", "XCODE", "<coverage/>");
		assertEquals(1, CommandRunner.runInNewJvm("coverage", "raw-testwise", "-i", dir.resolve("xcode").toString(),
				"-s", dir.resolve("xcode/x").toString(), "-o", dir.resolve("x.json").toString()));
	}

	@Test
	void skipsTestsWithoutReportsAndFailsWithMessageWhenNoReportIsThere() throws Exception {
		// Test b has metadata and an empty BULLSEYE folder; next to test a it is skipped and only
		// a is written.
		writeTest("in/a", "BULLSEYE", report(src("f", "a.cpp", fn("fa", "1", "full", ""))));
		Files.createDirectories(dir.resolve("in/b/BULLSEYE"));
		Files.writeString(dir.resolve("in/b/metadata.json"), "{\"testInfo\":{\"uniformPath\":\"b\"}}");
		assertEquals(Set.of("a"), contents(runUncompressed("out.json")).keySet());

		// With b's folder alone as input there is no report at all, so the run fails with exit
		// code 1, writes the message to standard error and creates no output.
		String errors = CommandRunner.runInNewJvmForErrors(1, "coverage", "raw-testwise", "-i", dir.resolve("in/b").toString(),
				"-o", dir.resolve("none.json").toString());
		assertTrue(errors.startsWith("Found no coverage format folder with reports"), errors);
		assertFalse(Files.exists(dir.resolve("none.json")));
	}

	private JsonNode runUncompressed(String output, String... options) throws Exception {
		// -u keeps the output plain JSON that can be read directly.
		List<String> args = new ArrayList<>(List.of("coverage", "raw-testwise", "-u", "-i", dir.resolve("in")
				.toString(), "-o", dir.resolve(output).toString()));
		args.addAll(List.of(options));
		assertEquals(0, CommandRunner.run(args.toArray(String[]::new)));
		return MAPPER.readTree(dir.resolve(output).toFile());
	}

	private void writeTest(String path, String format, String report) throws Exception {
		Path test = dir.resolve(path);
		Files.createDirectories(test.resolve(format));
		// Metadata with uniformPath set to the folder name, result PASSED and duration 1.0.
		Files.writeString(test.resolve("metadata.json"), "{\"testInfo\":{\"uniformPath\":\"" + test.getFileName()
				+ "\",\"result\":\"PASSED\",\"duration\":1.0}}");
		Files.writeString(test.resolve(format).resolve("report.xml"), report);
	}

	private static Map<String, Document> contents(JsonNode root) throws Exception {
		Map<String, Document> contents = new HashMap<>();
		for (JsonNode test : root.get("tests")) {
			// Each test's content is an XML string, parsed with a new builder.
			contents.put(test.get("uniformPath").asText(), DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(test.get("content").asText()))));
		}
		return contents;
	}

	private static List<String> names(Document document, String tag) {
		NodeList nodes = document.getElementsByTagName(tag);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			names.add(((Element) nodes.item(i)).getAttribute("name"));
		}
		return names;
	}

	private static String report(String body) {
		// Wraps the folders in the root element with version 8, which the trimming test expects to
		// find in the output.
		return "<?xml version=\"1.0\"?>\n<BullseyeCoverage version=\"8\">\n" + body + "</BullseyeCoverage>\n";
	}

	private static String src(String folder, String src, String fns) {
		return "<folder name=\"" + folder + "\">\n<src name=\"" + src + "\">\n" + fns + "</src>\n</folder>\n";
	}

	private static String fn(String name, String fnCov, String event, String text) {
		// fn_cov and the block's entered attribute both take fnCov, so a function built with "0"
		// is uncovered in both places; cd_cov and d_cov are always 0.
		return "<fn name=\"" + name + "\" fn_cov=\"" + fnCov + "\" cd_cov=\"0\" d_cov=\"0\">" + text
				+ "<probe line=\"1\" column=\"2\" kind=\"decision\" event=\"" + event + "\"/><block line=\"1\" entered=\""
				+ fnCov + "\"/></fn>";
	}
}
