// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.index.shared;

/** The public id of a project. */
public record PublicProjectId(String id) {

	/** The id. */
	@Override
	public String toString() {
		return id;
	}
}
