// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.engine.sourcecode.coverage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** The probes of one file as read from compact coverage reports; they are handed on unchanged. */
public class ProbeCoverageInfo {

	private final List<Object> probes = new ArrayList<>();

	/** Constructor; the flag is accepted for the callers' sake and changes nothing. */
	public ProbeCoverageInfo(boolean flag) {
	}

	/** Appends the given probes. */
	public void addProbes(Collection<?> newProbes) {
		probes.addAll(newProbes);
	}

	/** The probes in the order they were added (a read-only view). */
	public List<Object> getProbes() {
		return Collections.unmodifiableList(probes);
	}
}
