/*
 * Implements the raw-testwise command, which packs the raw coverage reports of many tests into one
 * or more JSON reports without converting them. call() collects test inputs through
 * FileTraversalUtils. createAndWriteReport then picks the single format present, prepares an
 * optional test whose coverage is subtracted, splits the tests into chunks and writes each chunk
 * to its own file. Within a chunk, each report file is processed on a shared thread pool and
 * written as one entry of the "tests" array once it finishes. BULLSEYE reports go through a
 * BullseyeXmlTrimmer, while reports of other formats are embedded as read.
 */
package com.melnevo.build.cli.coverage.commands;

import static com.melnevo.build.cli.coverage.parser.TestwiseCoverageReportGenerator.copyTestInfoWithTestwiseInformation;
import static com.melnevo.build.cli.logging.UserLogUtils.notifyErrorWithoutStackTrace;
import static com.melnevo.build.cli.logging.UserLogUtils.notifyMessage;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.Lists;
import com.melnevo.build.cli.ExitHelper;
import com.melnevo.build.cli.coverage.bullseye.BullseyeXmlTrimmer;
import com.melnevo.build.cli.coverage.parser.TestwiseCoverageReportGenerator;
import com.melnevo.reportparser.parser.ECoverageFormat;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.EnumUtils;
import org.conqat.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.conqat.lib.commons.filesystem.FileSystemUtils;

import picocli.CommandLine;

@CommandLine.Command(
        name = "raw-testwise", aliases = "raw",
        description = "Converts multiple Bullseye reports to one raw testwise coverage report.\n" +
                " Bullseye reports cannot be converted via the testwise command, since the original source code is " +
                "needed for the conversion.\n" +
                " Thus, this packages the original reports into a single file that can be uploaded to Melnevo where " +
                "the conversion happens.",
        footer = "Refer to <https://docs.melnevo.com/reference/melnevo-dev/#the-coverage-raw-testwise-command> " +
                "for further information."
)
public class RawTestwiseCommand implements Callable<Integer> {
	/**
	 * Compared with the name of a format folder rather than an ECoverageFormat value, because the
	 * format comes from directory names.
	 */
	public static final String BULLSEYE_COVERAGE = "BULLSEYE";
	private static final String INCLUDE_COVERABLE_FUNCTIONS_OPTION = "--include-coverable-functions";

	@CommandLine.Mixin
	private TestwiseOptionMixin testwiseOptions;

	@CommandLine.Option(
			names = {"-u", "--uncompressed"},
			description = "By default, the generated testwise coverage report is compressed to save space. \n" +
					"If instead you’d like the generated report to be uncompressed, you can do so by setting this " +
					"flag."
	)
	private boolean isUncompressed;

	@CommandLine.Option(
			names = {"-o", "--output-file"},
			description = "Path to which the report should be saved to.",
			required = true
	)
	private String outputFilePath;

	@CommandLine.Option(
			names = {"-s", "--subtract"},
			description = "Location of the metadata.json of the test whose coverage should be subtracted from the " +
					"coverage of the other tests. This option only works for coverage in BULLSEYE format and for " +
					"exactly one report to subtract."
	)
	private String subtractCoverageReport;

	@CommandLine.Option(
			names = INCLUDE_COVERABLE_FUNCTIONS_OPTION,
			description = "Keep the coverable, but uncovered functions, which, by default, are removed from BULLSEYE" +
					" coverage reports. Setting this flag results in larger report files, which are less performant to " +
					"process in Melnevo. " +
					"Unless you activated the feature toggle \"com.melnevo.feature-toggle.use-coverable-lines-from" +
					"-coverage-reports\" in Melnevo to overwrite coverable lines calculated by it, Melnevo " +
					"ignores these nodes by default."
	)
	private boolean includeCoverableFunctions;

	/**
	 * Used as the fixed pool size; a value below 1 makes Executors.newFixedThreadPool throw
	 * IllegalArgumentException.
	 */
	@CommandLine.Option(
			names = {"-t", "--threads"},
			description = "Number of test inputs to process in parallel. Defaults to 1."
	)
	private int threads = 1;

	/**
	 * Null, or a value of 0 or less, means no splitting.
	 */
	@CommandLine.Option(
			names = "--split-after",
			arity = "1",
			description = "After how many tests testwise coverage should be split into multiple reports " +
					"(Default is to put all tests into a single file)."
	)
	private Integer splitAfter;

	@Override
	public Integer call() throws Exception {
		File outputFile = new File(outputFilePath);
		// Checked before any input is read, so nothing is overwritten and the command returns 1.
		if (outputFile.exists()) {
			notifyErrorWithoutStackTrace("File for output path already exists and will not be overridden.");
			return 1;
		}
		List<TestInput> testInputs =
				FileTraversalUtils.retrieveTestInputsByInputPaths(testwiseOptions.inputPathNames);

		FileSystemUtils.ensureParentDirectoryExists(outputFile.toPath());
		// The complete flag is inverted into the partial field of the report, and compression
		// stays on unless --uncompressed is given.
		createAndWriteReport(testInputs, !testwiseOptions.complete, includeCoverableFunctions, subtractCoverageReport,
				outputFile,
				!isUncompressed, threads, splitAfter);
		return 0;
	}

	private static void createAndWriteReport(List<TestInput> testInputs, boolean partial,
											 boolean includeCoverableFunctions, String subtractCoverageReport,
											 File outputFile, boolean compressed, int threads,
											 Integer splitAfter) throws Exception {
		// Exactly one format folder name must appear across all tests; it decides whether reports
		// are trimmed and is written into every report.
		String format = getPresentCoverageFormat(testInputs);

		// Coverable, but uncovered functions are only removed from BULLSEYE coverage reports, and only if the flag
		// to include them is not set. For all other formats they are always kept.
		if (!BULLSEYE_COVERAGE.equals(format) && !includeCoverableFunctions) {
			includeCoverableFunctions = true;
		}

		List<List<TestInput>> partitions;
		// Example: 5 tests with --split-after 2 give Guava partitions of 2, 2 and 1 tests, written
		// to numbered files; with --split-after 5 or more, one file with the exact output name is
		// written.
		if (splitAfter != null && splitAfter > 0 && testInputs.size() > splitAfter) {
			partitions = Lists.partition(testInputs, splitAfter);
		} else {
			// There is no split or, the amount of tests is lower than the amount defined for the split.
			// In that case, we just use one report.
			partitions = List.of(testInputs);
		}

		// Resolved once before any chunk is written, so the subtracted test and its report are
		// read only once, and the same trimmer serves every chunk and thread.
		TestInfo testInfoToSubtract = getTestInfoToSubtract(format, subtractCoverageReport);
		BullseyeXmlTrimmer bullseyeXMLTrimmer =
				new BullseyeXmlTrimmer(includeCoverableFunctions, testInfoToSubtract);

		// One pool is shared by all chunks; closing it at the end of try-with-resources waits for
		// submitted tasks and shuts it down.
		try (ExecutorService executor = Executors.newFixedThreadPool(threads)) {
			for (int j = 0; j < partitions.size(); j++) {
				// Numbering starts at 1, so the first chunk of report.json goes to report-1.json.
				File targetFile = partitions.size() == 1 ? outputFile : getSplitFileName(outputFile, j + 1);
				processAndWriteChunk(partitions.get(j), partial, targetFile, compressed,
						format, executor, testInfoToSubtract, bullseyeXMLTrimmer);
			}
		}
	}

	/**
	 * Creates a new report with the exact file name of outputFile and writes the given test info chunk into it.
	 */
	private static void processAndWriteChunk(List<TestInput> testInputs, boolean partial, File outputFile,
											 boolean compressed, String format, ExecutorService executor,
											 TestInfo testInfoToSubtract,
											 BullseyeXmlTrimmer xmlTrimmer)
			throws IOException, InterruptedException, ExecutionException {
		// Chunk files are written one after another; each stream is closed, with its compressed
		// data finished, before the next chunk starts.
		try (CompressedJsonOutputStream outputStream = new CompressedJsonOutputStream(outputFile, compressed)) {
			JsonGenerator jsonGenerator = outputStream.getJsonGenerator();
			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField("format", format);
			jsonGenerator.writeBooleanField("partial", partial);
			jsonGenerator.writeArrayFieldStart("tests");

			CompletionService<TestInfo> completionService = new ExecutorCompletionService<>(executor);

			int submittedTasks = 0;
			// Metadata is parsed on the calling thread; only the per-report work runs on the pool.
			for (TestInput testInput : testInputs) {
				File metadataFile = testInput.metadataFile();
				TestInfo testInfo =
						TestwiseCoverageReportGenerator.extractTestInfoFromMetadataJson(metadataFile);

				// A test is matched to the subtracted test by uniformPath alone.
				if (testInfoToSubtract != null && testInfo.uniformPath.equals(testInfoToSubtract.uniformPath)) {
					// The test-to-subtract itself is not written to the report.
					continue;
				}

				// Each report file of a test becomes its own task and its own entry, each carrying
				// a copy of the same test info; a test without a folder for the format adds
				// nothing.
				for (File report : testInput.coverageFormatToFiles().getOrDefault(format, List.of())) {
					completionService.submit(() -> processReport(testInfo, report, format, xmlTrimmer));
					submittedTasks++;
				}
			}

			// Exactly as many results are taken as tasks were submitted, so entries follow
			// completion order rather than input order, and get() rethrows a failed task as
			// ExecutionException, which ends the command.
			for (int i = 0; i < submittedTasks; i++) {
				TestInfo testInfoWithCoverage = completionService.take().get();
				// Synchronize on jsonGenerator to prevent concurrent writes.
				synchronized (jsonGenerator) {
					jsonGenerator.writeObject(testInfoWithCoverage);
				}
			}

			jsonGenerator.writeEndArray();
			jsonGenerator.writeEndObject();
		}
	}

	/**
	 * Runs on a pool thread: it reads the report and copies the test info together with the report
	 * content, after trimming BULLSEYE reports with the shared trimmer.
	 */
	private static TestInfo processReport(TestInfo testInfo, File report, String format,
										  BullseyeXmlTrimmer bullseyeXMLTrimmer)
			throws Exception {
		// Reports of formats other than BULLSEYE are copied without trimming.
		if (!BULLSEYE_COVERAGE.equals(format)) {
			return copyTestInfoWithTestwiseInformation(testInfo, FileSystemUtils.readFileUTF8(report),
					null);
		}

		return copyTestInfoWithTestwiseInformation(testInfo, bullseyeXMLTrimmer.trimAndSubtractCoverageForTest(report),
				null);
	}

	/**
	 * Returns null when no subtraction path is given. Otherwise the first test found under that
	 * path must use the BULLSEYE format and have exactly one report, whose raw text is attached to
	 * the returned test info.
	 */
	private static TestInfo getTestInfoToSubtract(String format, String subtractCoverageReport) throws Exception {
		Optional<TestInput> testInputToSubtract = getTestInputToSubtract(subtractCoverageReport);
		TestInfo testInfoToSubtract = null;

		if (testInputToSubtract.isPresent()) {
			if (!BULLSEYE_COVERAGE.equals(format)) {
				notifyErrorWithoutStackTrace("Coverage subtraction is not supported for any format other than " +
						BULLSEYE_COVERAGE + ".");
				ExitHelper.exit(1);
			}
			testInfoToSubtract =
					TestwiseCoverageReportGenerator.extractTestInfoFromMetadataJson(testInputToSubtract.get().metadataFile());
			List<File> reports = testInputToSubtract.get().coverageFormatToFiles().getOrDefault(format, List.of());
			// Example: a format folder with two report files, or with none, fails here.
			if (reports.size() != 1) {
				notifyErrorWithoutStackTrace("Subtracting coverage currently is only supported for one report at a " +
						"time, but the test-to-subtract with the uniformPath \"" + testInfoToSubtract.uniformPath + "\" " +
						"contains less/more than one report file.");
				ExitHelper.exit(1);
			}
			testInfoToSubtract = TestwiseCoverageReportGenerator.copyTestInfoWithTestwiseInformation(testInfoToSubtract,
					FileSystemUtils.readFileUTF8(reports.getFirst()), null);
		}
		return testInfoToSubtract;
	}

	/**
	 * A null or empty option gives an empty Optional; otherwise the path is traversed like an
	 * input path, and the first test input found is used.
	 */
	private static Optional<TestInput> getTestInputToSubtract(String subtractCoverageReport) {
		Optional<TestInput> testInputToSubtract = Optional.empty();
		if (subtractCoverageReport != null && !subtractCoverageReport.isEmpty()) {
			testInputToSubtract = FileTraversalUtils.retrieveTestInputsByInputPaths(
					new String[]{subtractCoverageReport}).stream().findFirst();
		}
		return testInputToSubtract;
	}

	/**
	 * Inserts "-suffix" before the extension: /out/report.json with 2 gives /out/report-2.json,
	 * and /out/report gives /out/report-2. /out/.hidden gives /out/.hidden-2, because a dot right
	 * after the separator does not count.
	 */
	private static File getSplitFileName(File baseFile, int suffix) {
		String path = baseFile.getAbsolutePath();
		int lastDotIndex = path.lastIndexOf('.');

		// Only a dot inside the file name itself starts an extension.
		if (lastDotIndex > path.lastIndexOf(File.separatorChar) + 1) {
			// Extracts the part before the extension, adds the count and appends the extension.
			return new File(path.substring(0, lastDotIndex) + "-" + suffix + path.substring(lastDotIndex));
		} else {
			// No extension, simply append the count.
			return new File(path + "-" + suffix);
		}
	}

	/**
	 * Collects the folder names of all tests into a set; more than one name, or none, is reported
	 * and passed to ExitHelper.exit(1).
	 */
	private static String getPresentCoverageFormat(List<TestInput> testInputs) {
		Set<String> coverageFormats = new HashSet<>();
		testInputs.forEach(testInput -> coverageFormats.addAll(testInput.coverageFormatToFiles().keySet()));
		if (coverageFormats.size() > 1) {
			notifyErrorWithoutStackTrace("Found varying coverage format folders. The raw-testwise command does not " +
					"support aggregating test coverage of multiple coverage formats.");
			ExitHelper.exit(1);
		}

		if (coverageFormats.isEmpty()) {
			notifyErrorWithoutStackTrace("Found no coverage format folder with reports in the input paths.");
			ExitHelper.exit(1);
		}

		// An unknown name, neither BULLSEYE nor an ECoverageFormat constant, only produces a
		// message and is still returned and used as the format.
		String coverageFormat = coverageFormats.stream().findFirst().get();
		if (!coverageFormat.equals(BULLSEYE_COVERAGE) && !EnumUtils.isValidEnum(ECoverageFormat.class,
				coverageFormat)) {
			notifyMessage("Declared coverage format " + coverageFormat + " is not " + BULLSEYE_COVERAGE + " " +
					"coverage.");
		}

		return coverageFormat;
	}
}
