// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.index.shared;

/** A commit, named by its branch and its timestamp (milliseconds since the epoch). */
public record CommitDescriptor(String branchName, long timestamp) {

	/** The form service calls take, {@code branch:timestamp}, e.g. {@code main:1700000000000}. */
	public String toServiceCallFormat() {
		return branchName + ":" + timestamp;
	}
}
