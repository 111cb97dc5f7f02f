// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.commons.util;

/** A JSON (de)serialization failure; wraps the failure Jackson reported. */
public class JsonSerializationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JsonSerializationException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
