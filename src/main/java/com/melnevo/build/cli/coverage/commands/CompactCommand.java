/*
 * Implements the picocli "compact" command, which merges coverage reports of one chosen format
 * into a single compact coverage report written as JSON. call() first refuses an existing output
 * path, then expands each --input path into report files. It parses all of them with one parser
 * into a shared CoverageInfoRetriever, converts that result and hands it to
 * CoverageReportFileWriter. Both checks in call() return exit code 1 before anything is written,
 * while a missing input path is reported and passed to ExitHelper.exit(1) during file collection.
 */
package com.melnevo.build.cli.coverage.commands;

import static com.melnevo.build.cli.logging.UserLogUtils.notifyErrorWithoutStackTrace;

import com.melnevo.build.cli.ExitHelper;
import com.melnevo.build.cli.coverage.parser.CompactCoverageConverter;
import com.melnevo.reportparser.CoverageReportParserBase;
import com.melnevo.reportparser.model.MelnevoCompactCoverageReport;
import com.melnevo.reportparser.parser.CoverageReportParserFactory;
import com.melnevo.reportparser.parser.ECoverageFormat;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.conqat.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.conqat.lib.commons.filesystem.FileSystemUtils;

import picocli.CommandLine;

@CommandLine.Command(
		name = "compact",
		description = "Converts multiple coverage reports to one Melnevo Compact Coverage report.",
		footer = "Refer to <https://docs.melnevo.com/reference/melnevo-dev/#the-coverage-compact-command> for further information."
)
public class CompactCommand implements Callable<Integer> {

	/**
	 * The single format applies to every input file; one parser is created for it and reused for
	 * all of them.
	 */
	@CommandLine.Option(
			names = {"-f", "--format"},
			description = "Report format of input coverage reports. Supported formats are " +
					"CLOVER, COBERTURA, MELNEVO_COMPACT_COVERAGE, CTC, GCOV, DOT_COVER, GOLANG_COVERAGE, IEC_COVERAGE," +
					"JACOCO, JLINK_CSV, LAUTERBACH_TRACE32, LCOV, LLVM, SIMPLE, VS_COVERAGE, XCODE.",
			required = true
	)
	public ECoverageFormat format;

	@CommandLine.Mixin
	private ReportOptionsMixin reportOptions;

	@CommandLine.Option(
			names = {"-i", "--input"},
			description = "Path of the report file/directories containing report files that should be parsed. Can be used multiple times within the same command.",
			required = true, paramLabel = "<inputPathName>"
	)
	public String[] inputPathNames;

	@CommandLine.Option(
			names = {"-u", "--include-uncovered-lines"},
			description = "Optional flag if uncovered lines should be included in the output.\n " +
					"This is only relevant information for languages with a pre-processor like C/C++/C#. Default is false."
	)
	public boolean includeUncoveredLines;

	@Override
	public Integer call() throws Exception {
		File outputFile = new File(reportOptions.outputFilePath);
		// This check comes before any input is read, so an existing report is never overwritten
		// and the command returns 1.
		if (outputFile.exists()) {
			notifyErrorWithoutStackTrace("File for output path already exists and will not be overridden.");
			return 1;
		}

		List<File> inputFiles = retrieveFilesFromPathNames(inputPathNames);
		if (inputFiles.isEmpty()) {
			notifyErrorWithoutStackTrace("The provided input paths do not contain any report file.");
			return 1;
		}

		// All files feed the same retriever, so coverage from several reports is combined before
		// the conversion.
		CoverageInfoRetriever coverageInfoRetriever = parseCoverageReports(inputFiles, format);
		MelnevoCompactCoverageReport compactCoverageReport =
				CompactCoverageConverter.convertToCompactReport(coverageInfoRetriever, includeUncoveredLines);

		CoverageReportFileWriter.writeReportToFile(outputFile, compactCoverageReport);

		return 0;
	}

	private static CoverageInfoRetriever parseCoverageReports(List<File> inputFiles, ECoverageFormat format) throws
			ReportParserException, IOException {
		CoverageReportParserBase reportParser = CoverageReportParserFactory.createParser(format);
		CoverageInfoRetriever coverageInfoRetriever = new CoverageInfoRetriever(true);
		// Files are read as UTF-8 text and parsed in list order; a parse error propagates as an
		// exception and ends the command.
		for (File inputFile : inputFiles) {
			String fileContent = FileSystemUtils.readFileUTF8(inputFile.toPath());
			reportParser.parseCoverageReport(fileContent, coverageInfoRetriever);
		}
		return coverageInfoRetriever;
	}

	/**
	 * Builds a flat list of report files: a plain file path is taken as is, and a directory is
	 * walked recursively. Nothing removes duplicates, so a file reached through two inputs is
	 * parsed twice.
	 */
	private static List<File> retrieveFilesFromPathNames(String[] pathNames) throws IOException {
		List<File> inputFiles = new ArrayList<>();
		for (String inputPath : pathNames) {
			File inputFile = new File(inputPath);
			if (!inputFile.exists()) {
				notifyErrorWithoutStackTrace("Input file/directory " + inputPath + " does not exist.");
				ExitHelper.exit(1);
			}
			if (inputFile.isFile()) {
				inputFiles.add(inputFile);
			} else {
				// Files.walk keeps directory handles open, so the stream is closed by
				// try-with-resources; the walk covers nested folders, and the filter drops
				// directories and system file names.
				try (Stream<Path> walk = Files.walk(inputFile.toPath())) {
					inputFiles.addAll(walk.map(Path::toFile)
							.filter(file -> file.isFile() && !FileSystemUtils.isSystemFileName(file.getName()))
							.toList());
				}
			}
		}
		return inputFiles;
	}

}
