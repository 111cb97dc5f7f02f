package com.melnevo.build.cli.binarysize.map;

import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Classifies ELF section names.
 */
public final class ElfSectionClassifier {

	private static final Set<String> NOBITS_BASE_NAMES = Set.of(".bss", ".tbss", ".sbss", ".sbss2", ".lbss");

	/** Returns {@code true} if the section should be classified as NOBITS (bss). */
	public static boolean isNobits(String sectionName) {
		for (String base : NOBITS_BASE_NAMES) {
			// Matches the base name or its dotted subsections, such as ".bss.counter". ".bssx"
			// does not match.
			if (sectionName.equals(base) || sectionName.startsWith(base + ".")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns {@code true} if the section is non-allocated (debug info or stabs
	 * symbol tables).
	 */
	public static boolean isNonAllocated(String sectionName) {
		// This is a pure prefix test, so ".debug_info" and ".stabstr" both count.
		return sectionName.startsWith(".debug") || sectionName.startsWith(".stab");
	}

	private ElfSectionClassifier() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
