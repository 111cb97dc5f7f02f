package com.melnevo.commons.service;

/**
 * MIME types of service request and response bodies.
 */
public enum EMimeType {
	/** JSON. */
	JSON("application/json"),
	/** Plain text. */
	PLAIN("text/plain");

	private final String type;

	EMimeType(String type) {
		this.type = type;
	}

	/** Returns the MIME type, e.g. {@code application/json}. */
	public String getType() {
		return type;
	}
}
