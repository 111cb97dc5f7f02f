// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.version;

/** A version made of a major and a minor number. */
public record Version(int major, int minor) {

	/** The version as {@code major.minor}, e.g. {@code 9.4}. */
	@Override
	public String toString() {
		return major + "." + minor;
	}
}
