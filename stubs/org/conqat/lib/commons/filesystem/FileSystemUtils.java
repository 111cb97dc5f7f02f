// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** Helpers for files and directories. */
public final class FileSystemUtils {

	/** Names of files that operating systems put into folders on their own. */
	private static final Set<String> SYSTEM_FILE_NAMES = Set.of(".DS_Store", "Thumbs.db", "desktop.ini");

	private FileSystemUtils() {
	}

	/** Reads the whole file as UTF-8 text. */
	public static String readFileUTF8(File file) throws IOException {
		return readFileUTF8(file.toPath());
	}

	/** Reads the whole file as UTF-8 text. */
	public static String readFileUTF8(Path path) throws IOException {
		return Files.readString(path, StandardCharsets.UTF_8);
	}

	/** Whether the name is that of a file the operating system creates (.DS_Store, Thumbs.db, desktop.ini). */
	public static boolean isSystemFileName(String fileName) {
		return SYSTEM_FILE_NAMES.contains(fileName);
	}

	/** Creates the parent directory of the file, with its ancestors, if it does not exist. */
	public static void ensureParentDirectoryExists(File file) throws IOException {
		ensureParentDirectoryExists(file.toPath());
	}

	/** Creates the parent directory of the path, with its ancestors, if it does not exist. */
	public static void ensureParentDirectoryExists(Path path) throws IOException {
		Path parent = path.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
	}

	/**
	 * Lists the files and directories at any depth below the directory that the filter accepts, each directory's
	 * entries sorted by name. All directories are descended into, whether accepted or not.
	 */
	public static List<File> listFilesRecursively(File directory, FileFilter filter) {
		List<File> result = new ArrayList<>();
		collectFiles(directory, filter, result);
		return result;
	}

	private static void collectFiles(File directory, FileFilter filter, List<File> result) {
		File[] children = directory.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children, Comparator.comparing(File::getName));
		for (File child : children) {
			if (filter.accept(child)) {
				result.add(child);
			}
			if (child.isDirectory()) {
				collectFiles(child, filter, result);
			}
		}
	}

	/** Replaces every backslash with a forward slash, on every platform. */
	public static String normalizeSeparatorsPlatformIndependently(String path) {
		return path.replace('\\', '/');
	}
}
