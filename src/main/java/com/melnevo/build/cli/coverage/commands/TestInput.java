/*
 * Holds one test's metadata file and its report files, keyed by format folder name.
 */
package com.melnevo.build.cli.coverage.commands;

import java.io.File;
import java.util.List;
import java.util.Map;

public record TestInput(File metadataFile, Map<String, List<File>> coverageFormatToFiles) {
}
