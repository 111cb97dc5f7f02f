package com.melnevo.build.cli.binarysize;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Base class for parsers of textual binary information (linker maps, DWARF dumps) that read their
 * input line by line. The line that has been read but not yet consumed is held in
 * {@link #nextLine}; subclasses consume it with {@link #advance()} or one of the {@code accept}
 * methods.
 */
public abstract class BinaryInfoParserBase implements Closeable {

	private final BufferedReader reader;

	/** The line that has not been consumed yet, or {@code null} at the end of the input. */
	protected @Nullable String nextLine;

	/** The 1-based number of {@link #nextLine} in the input. */
	private long currentLine = 0;

	/** Creates a parser over the given reader and reads its first line. */
	protected BinaryInfoParserBase(Reader reader) throws IOException {
		this.reader = new BufferedReader(reader);
		// Not advance(), which subclasses may override and which must not run before they are
		// initialized.
		readLine();
	}

	/** Consumes {@link #nextLine} and reads the following line. */
	protected void advance() throws IOException {
		readLine();
	}

	private void readLine() throws IOException {
		nextLine = reader.readLine();
		currentLine++;
	}

	/** Returns whether all lines have been consumed. */
	protected boolean isEof() {
		return nextLine == null;
	}

	/**
	 * If {@link #nextLine} matches the given pattern as a whole, consumes it and returns the
	 * matcher; otherwise returns an empty optional and consumes nothing.
	 */
	protected Optional<Matcher> accept(Pattern pattern) throws IOException {
		return accept(pattern, matcher -> true);
	}

	/**
	 * If {@link #nextLine} matches the given pattern as a whole and the condition holds for the
	 * resulting matcher, consumes the line and returns the matcher; otherwise returns an empty
	 * optional and consumes nothing.
	 */
	protected Optional<Matcher> accept(Pattern pattern, Predicate<Matcher> condition) throws IOException {
		if (nextLine == null) {
			return Optional.empty();
		}
		Matcher matcher = pattern.matcher(nextLine);
		if (!matcher.matches() || !condition.test(matcher)) {
			return Optional.empty();
		}
		advance();
		return Optional.of(matcher);
	}

	/** Returns whether {@link #nextLine} matches the given pattern as a whole, consuming nothing. */
	protected boolean peek(Pattern pattern) {
		return nextLine != null && pattern.matcher(nextLine).matches();
	}

	/**
	 * Returns the 1-based number of {@link #nextLine} in the input. At the end of the input, this is
	 * one more than the number of lines.
	 */
	protected long getCurrentLine() {
		return currentLine;
	}

	/** Closes the underlying reader. */
	@Override
	public void close() throws IOException {
		reader.close();
	}
}
