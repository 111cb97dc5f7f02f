/*
 * Finds test inputs on disk. Each input directory is searched recursively for metadata files, and
 * every metadata file becomes one TestInput whose format folders are the subdirectories beside it.
 * The raw-testwise command uses this both for its inputs and for the test to subtract.
 */
package com.melnevo.build.cli.coverage.commands;

import static com.melnevo.build.cli.logging.UserLogUtils.notifyErrorWithoutStackTrace;
import static com.melnevo.build.cli.logging.UserLogUtils.notifyMessage;

import com.melnevo.build.cli.ExitHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conqat.lib.commons.filesystem.FileSystemUtils;

public class FileTraversalUtils {

	public static List<TestInput> retrieveTestInputsByInputPaths(String[] pathNames) {
		List<TestInput> testInputs = new ArrayList<>();
		for (String inputPath : pathNames) {
			File inputFile = new File(inputPath);
			// Each path must be an existing directory, so a plain report file given as input fails
			// here.
			if (!inputFile.exists() || !inputFile.isDirectory()) {
				notifyErrorWithoutStackTrace(
						"Input path " + inputPath + " does not exist or is not a valid directory.");
				ExitHelper.exit(1);
			}

			List<File> metadataFiles =
					FileSystemUtils.listFilesRecursively(inputFile,
							file -> file.getName().equals(TestwiseOptionMixin.METADATA_FILE_NAME));
			if (!metadataFiles.isEmpty()) {
				metadataFiles.forEach(metadataFile -> addTestInputFromMetadata(metadataFile, testInputs));
			} else {
				// Only a message is shown here, so the returned list can end up empty.
				notifyErrorWithoutStackTrace("No metadata.json found in input path or any descendant.");
			}

		}
		return testInputs;
	}

	private static void addTestInputFromMetadata(File metadataFile, List<TestInput> testInputs) {
		// listFiles returns null only when the folder cannot be listed; a folder without
		// subdirectories yields an empty array, so the test is still added with an empty map.
		File[] coverageFormatDirectories = metadataFile.getParentFile().listFiles(File::isDirectory);
		if (coverageFormatDirectories == null) {
			notifyErrorWithoutStackTrace("There are no folders with coverage reports present in the test directory " +
					metadataFile.getParentFile().getAbsolutePath());
			return;
		}
		Map<String, List<File>> coverageFormatToFiles = new HashMap<>();
		for (File coverageFormatDirectory : coverageFormatDirectories) {
			String coverageFormat = coverageFormatDirectory.getName();
			// The folder name becomes the format key; files in nested folders count, system file
			// names are skipped, and folders without files stay out of the map.
			List<File> coverageFiles = FileSystemUtils.listFilesRecursively(coverageFormatDirectory,
					file -> !file.isDirectory() && !FileSystemUtils.isSystemFileName(file.getName()));
			if (coverageFiles.isEmpty()) {
				notifyMessage("No coverage reports found for provided coverage directory " +
						coverageFormatDirectory + ".");
			} else {
				coverageFormatToFiles.put(coverageFormat, coverageFiles);
			}
		}
		testInputs.add(new TestInput(metadataFile, coverageFormatToFiles));
	}
}
