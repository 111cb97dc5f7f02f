package com.melnevo.commons.service.client;

/**
 * The Melnevo server that service URIs point at.
 */
public class ServerDetails {

	private final String url;

	/** Constructor. */
	public ServerDetails(String url) {
		this.url = url;
	}

	/** Returns the server's URL, e.g. {@code http://localhost:8080}. */
	public String getUrl() {
		return url;
	}
}
