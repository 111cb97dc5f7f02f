package com.melnevo.build.cli.coverage.parser;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.build.cli.ExitHelper;
import com.melnevo.build.cli.coverage.commands.TestInput;
import com.melnevo.build.cli.logging.UserLogUtils;
import com.melnevo.reportparser.CoverageReportParserBase;
import com.melnevo.reportparser.parser.CoverageReportParserFactory;
import com.melnevo.reportparser.parser.ECoverageFormat;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.conqat.engine.index.shared.tests.ETestExecutionResult;
import org.conqat.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.conqat.engine.sourcecode.coverage.LineCoverageInfo;
import org.conqat.engine.sourcecode.coverage.testwise_coverage.FileInfo;
import org.conqat.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.conqat.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;
import org.conqat.lib.commons.collections.CompactLines;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Generator that generates a {@link TestwiseCoverageReport} from parsing the given {@link TestInput}s.
 */
public class TestwiseCoverageReportGenerator {

	/**
	 * All state here is static and accumulates across calls. reset() must run before building
	 * another report, or the new report also contains the earlier tests and files.
	 */
	private static CoverageInfoRetriever aggregatedCoverageRetriever = new CoverageInfoRetriever(true);

	/**
	 * Maps a file path to its index. Indices are handed out in first-seen order, 0, 1, 2, and
	 * FILE_INFOS is later built so that position i holds the file with index i.
	 */
	private static final Map<String, Integer> FILE_INDEX_BY_PATH = new HashMap<>();
	private static final List<FileInfo> FILE_INFOS = new ArrayList<>();
	private static final List<TestInfo> TEST_INFOS = new ArrayList<>();

	/**
	 * Creates a report containing all test coverage described by the given test inputs.
	 *
	 * @param testInputs           The test inputs to parse. Each input consists of a "metadata.json" file containing
	 *                             the test info, as well as the coverage report files of that test, grouped by their
	 *                             coverage format.
	 * @param isPartial            Whether or not the resulting file should be marked as a partial coverage report, i.e.
	 *                             whether and which uploaded tests shall be deleted.
	 * @param includeCoverableLines Whether the report should include coverable lines.
	 * @see TestwiseCoverageReport
	 */
	public static TestwiseCoverageReport createReport(List<TestInput> testInputs, boolean isPartial, boolean includeCoverableLines) {
		// Order matters: building the test infos assigns the file indices that buildFileInfos then
		// lists.
		buildTestInfos(testInputs, includeCoverableLines);
		buildFileInfos(includeCoverableLines);

		return new TestwiseCoverageReport(
				2,
				isPartial,
				FILE_INFOS,
				TEST_INFOS
		);
	}

	private static void processCoverageBatch(
			TestInfo info, Map<String, List<File>> coverageFormatToFiles, boolean includeCoverableLines
	) throws IOException, ReportParserException {
		// A fresh retriever per test keeps one test's coverage out of another's, while all formats
		// of this test merge into it.
		CoverageInfoRetriever coverageInfoRetriever = new CoverageInfoRetriever(true);
		for (Map.Entry<String, List<File>> coverageFormatToFile : coverageFormatToFiles.entrySet()) {
			// valueOf throws on an unknown name; validateCoverageFormats has already rejected such
			// folders.
			CoverageReportParserBase reportParser = CoverageReportParserFactory.createParser(
					ECoverageFormat.valueOf(coverageFormatToFile.getKey())
			);

			for (File file : coverageFormatToFile.getValue()) {
				UserLogUtils.notifyMessage("Converting " + file.getAbsolutePath() + " to coverage...");
				String fileContent = FileSystemUtils.readFileUTF8(file.toPath());
				reportParser.parseCoverageReport(fileContent, coverageInfoRetriever);
			}

			// The aggregate collects line data across all tests and later supplies each file's
			// coverable lines.
			if (includeCoverableLines) {
				coverageInfoRetriever.getAllLineCoverage().forEach(
						(path, lineCoverage) -> aggregatedCoverageRetriever.getOrCreateLineCoverageInfo(path)
								.addAll(lineCoverage)
				);
			}

		}
		TEST_INFOS.add(addCoverageToTestInfo(info, coverageInfoRetriever));
	}

	private static void buildTestInfos(List<TestInput> testInputs, boolean includeCoverableLines) {
		for (TestInput testInput : testInputs) {
			try {
				validateCoverageFormats(testInput);

				TestInfo info = extractTestInfoFromMetadataJson(testInput.metadataFile());
				processCoverageBatch(info, testInput.coverageFormatToFiles(), includeCoverableLines);
			} catch (Exception e) {
				// One failing input stops the whole run with status 1 rather than skipping that
				// test.
				UserLogUtils.notifyErrorWithStackTrace("Could not process coverage with test info from metadata.json", e);
				ExitHelper.exit(1);
			}
		}
	}

	private static TestInfo addCoverageToTestInfo(TestInfo info, CoverageInfoRetriever retriever) {
		Map<String, CompactLines> coverage = new HashMap<>();

		for (Map.Entry<String, LineCoverageInfo> entry : retriever.getAllLineCoverage().entrySet()) {
			String filePath = entry.getKey();
			CompactLines coveredLines = entry.getValue().getCoveredLines();
			// An index is assigned even when no line is covered, so the file still appears in the
			// file list. Coverage keys are the index as text, e.g. "0".
			String fileIndex = String.valueOf(getOrCreateNextFileIndex(filePath));

			if (!coveredLines.isEmpty()) {
				coverage.put(fileIndex, coveredLines);
			}
		}

		// Passing null content keeps the content from the metadata, while the coverage is
		// replaced.
		return copyTestInfoWithTestwiseInformation(info, null, coverage);
	}

	/**
	 * Builds the {@link #FILE_INFOS} in the order of the indices stored in {@link #FILE_INDEX_BY_PATH}.
	 */
	private static void buildFileInfos(boolean includeCoverableLines) {
		// Sorting by index keeps the list position of each file equal to the index used as its
		// coverage key.
		List<String> sortedFilePaths = FILE_INDEX_BY_PATH.entrySet().stream()
				.sorted(Map.Entry.comparingByValue())
				.map(Map.Entry::getKey)
				.toList();

		for (String filePath : sortedFilePaths) {
			CompactLines coverableLines = null;
			if (includeCoverableLines) {
				coverableLines = aggregatedCoverageRetriever.getOrCreateLineCoverageInfo(filePath).getAllCoverableLines();
			}
			FILE_INFOS.add(new FileInfo(filePath, coverableLines));
		}
	}

	public static TestInfo extractTestInfoFromMetadataJson(File metadata) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		// The metadata file wraps the test info in a "testInfo" field, e.g. {"testInfo": {...}}.
		return mapper.readValue(metadata, TestNameInfo.class).testInfo;
	}


	/**
	 * Creates and adds a new entry to {@link #FILE_INDEX_BY_PATH} for the given path if not yet done,
	 * returns the entry's index.
	 */
	private static Integer getOrCreateNextFileIndex(String filePath) {
		// The lambda reads the size before the new entry is added, so the first path gets 0, the
		// second 1, and so on.
		return FILE_INDEX_BY_PATH.computeIfAbsent(filePath, k -> FILE_INDEX_BY_PATH.size());
	}

	/**
	 * JsonDeserialization class as the test info is nested inside of an object
	 */
	public record TestNameInfo(@JsonProperty @NonNull TestInfo testInfo) {
	}

	@VisibleForTesting
	public static void reset() {
		// Replaces the aggregate and clears the three collections, so no tests or files from an
		// earlier report remain.
		aggregatedCoverageRetriever = new CoverageInfoRetriever(true);
		FILE_INDEX_BY_PATH.clear();
		TEST_INFOS.clear();
		FILE_INFOS.clear();
	}

	private static void validateCoverageFormats(TestInput testInput) {
		for (String coverageFormat : testInput.coverageFormatToFiles().keySet()) {
			if (!EnumUtils.isValidEnum(ECoverageFormat.class, coverageFormat)) {
				String message = "Found unsupported format folder " + coverageFormat + " in directory " + testInput.metadataFile().getParentFile().getAbsolutePath() + ". Supported formats are: " + Arrays.toString(ECoverageFormat.values());
				UserLogUtils.notifyErrorWithoutStackTrace(message);
				ExitHelper.exit(1);
			}
		}
	}

	/**
	 * Copies the given test info, replacing content and coverage if given. A missing result defaults to PASSED and a
	 * missing duration to one second.
	 */
	public static TestInfo copyTestInfoWithTestwiseInformation(@NonNull TestInfo other, @Nullable String content,
			@Nullable Map<String, CompactLines> coverage) {
		ETestExecutionResult result = other.result;
		if (result == null) {
			UserLogUtils.notifyErrorWithoutStackTrace("You did not specify a test result for test " + other.uniformPath
					+ ". Using default of PASSED. You should explicitly set a test result in the metadata.json");
			result = ETestExecutionResult.PASSED;
		}

		Double duration = other.duration;
		if (duration == null) {
			UserLogUtils.notifyErrorWithoutStackTrace("You did not specify a duration for test " + other.uniformPath
					+ ". Using default of 1s. You should explicitly set a duration in the metadata.json");
			duration = 1.0;
		}

		if (content == null) {
			content = other.content;
		}
		// A null argument keeps the coverage already present on the given test info.
		if (coverage == null) {
			coverage = other.coverage;
		}

		return new TestInfo(other.uniformPath, other.testLocations, other.parameters, content, duration, result,
				other.message, other.readableName, other.hash, coverage, other.properties, other.externalLink,
				other.associatedSpecItems);
	}

}
