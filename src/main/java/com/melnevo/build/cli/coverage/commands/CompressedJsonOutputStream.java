/*
 * Opens a JSON generator on a file, optionally compressed. With compression the chain is
 * generator, deflate, Base64 encoder and buffered file stream, so the file holds Base64 text of
 * deflated JSON. Callers write through getJsonGenerator() and must close this object to complete
 * the output.
 */
package com.melnevo.build.cli.coverage.commands;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import org.conqat.engine.commons.util.JsonUtils;

public class CompressedJsonOutputStream implements AutoCloseable {

	private final OutputStream baseOutputStream;
	private final DeflaterOutputStream deflaterOutputStream;
	private final JsonGenerator jsonGenerator;

	public CompressedJsonOutputStream(File outputFile, boolean compressed) throws IOException {
		baseOutputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

		OutputStream outputStream = baseOutputStream;
		DeflaterOutputStream tempDeflaterStream = null;
		if (compressed) {
			outputStream = Base64.getEncoder().wrap(baseOutputStream);
			tempDeflaterStream = new DeflaterOutputStream(outputStream);
			outputStream = tempDeflaterStream;
		}
		this.deflaterOutputStream = tempDeflaterStream;

		JsonFactory jsonFactory = new JsonFactory();
		jsonGenerator = jsonFactory.createGenerator(outputStream);
		jsonGenerator.setCodec(JsonUtils.getObjectMapper());
	}

	public JsonGenerator getJsonGenerator() {
		return jsonGenerator;
	}

	/**
	 * Steps run innermost first, so buffered JSON reaches the deflater before its final block is
	 * written and the file is closed; the nested finally blocks still close the file if an earlier
	 * step throws.
	 */
	@Override
	public void close() throws IOException {
		try {
			jsonGenerator.flush();
			jsonGenerator.close();
		} finally {
			try {
				if (deflaterOutputStream != null) {
					deflaterOutputStream.finish();
				}
			} finally {
				baseOutputStream.close();
			}
		}
	}
}
