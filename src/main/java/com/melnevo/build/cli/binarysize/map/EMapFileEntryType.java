package com.melnevo.build.cli.binarysize.map;

/**
 * The kinds of entries of a Mach-O map file, each introduced by a line {@code # <name>:}.
 */
public enum EMapFileEntryType {
	/** {@code # Object files:} */
	OBJECT_FILE,
	/** {@code # Sections:} */
	SECTION,
	/** {@code # Symbols:} */
	SYMBOL,
	/** {@code # Dead Stripped Symbols:} */
	DEAD_STRIPPED_SYMBOL,
	/** {@code # Path:} */
	PATH,
	/** {@code # Arch:} */
	ARCH
}
