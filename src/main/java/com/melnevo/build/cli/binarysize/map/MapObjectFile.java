package com.melnevo.build.cli.binarysize.map;

import java.util.List;

/**
 * An object file listed in a linker map file.
 *
 * @param id       the id by which symbols refer to this object file
 * @param filePath the path of the object file
 * @param symbols  the symbols this object file contributes
 * @param size     the size of the object file in bytes; 0 where the map parser does not determine it
 */
public record MapObjectFile(int id, String filePath, List<MapSymbolEntry> symbols, long size) {
}
