/*
 * Serializes any report object to a JSON file with a mapper built on each call, using
 * LineRangeSerializer for CompactLines values and leaving out null fields.
 */
package com.melnevo.build.cli.coverage.commands;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.IOException;

import org.conqat.engine.commons.util.LineRangeSerializer;
import org.conqat.lib.commons.collections.CompactLines;
import org.conqat.lib.commons.filesystem.FileSystemUtils;

public class CoverageReportFileWriter {

	public static <T> void writeReportToFile(File outputFile, T report) throws IOException {
		SimpleModule module = new SimpleModule();
		module.addSerializer(CompactLines.class, new LineRangeSerializer());
		ObjectMapper mapper = new ObjectMapper();
		mapper.registerModule(module);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		// Missing parent directories are created first; writeValue then creates or truncates the
		// file.
		FileSystemUtils.ensureParentDirectoryExists(outputFile);
		mapper.writeValue(outputFile, report);
	}

}
