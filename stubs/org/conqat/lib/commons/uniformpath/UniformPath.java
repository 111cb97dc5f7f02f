// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.uniformpath;

/** A path inside a project, such as {@code src/main/App.java}. */
public final class UniformPath {

	private final String path;

	/** Constructor. */
	public UniformPath(String path) {
		this.path = path;
	}

	/** The path. */
	@Override
	public String toString() {
		return path;
	}
}
