package com.melnevo.build.cli.binarysize.map;

/**
 * A section listed in a linker map file.
 *
 * @param address the start address of the section
 * @param size    the size of the section in bytes
 * @param segment the segment of the section; for GNU ld maps, the section name
 * @param section the name of the section within its segment; empty for GNU ld maps
 */
public record MapSectionEntry(long address, long size, String segment, String section) {
}
