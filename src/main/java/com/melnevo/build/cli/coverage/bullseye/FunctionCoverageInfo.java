package com.melnevo.build.cli.coverage.bullseye;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Contains the coverage info of a function. Iff two FunctionCoverageInfo objects are equal, the attributes
 * fn_cov, d_cov, and cd_cov must be equal as well.
 */
public class FunctionCoverageInfo {
  /**
   * Using a set means order and duplicates of probes and blocks do not affect equality. Two
   * functions with no probes or blocks are equal.
   */
  private final Set<String> functionElementKeys = new HashSet<>();

  public void addFunctionElement(String localName, Attributes attributes) {
    // Add to unique elements (probe or block within function)
    if (BullseyeXmlUtils.PROBE_TAG.equals(localName)) {
      String probeKey = getProbeKey(attributes);
      functionElementKeys.add(probeKey);
    } else if (BullseyeXmlUtils.BLOCK_TAG.equals(localName)) {
      String blockKey = getBlockKey(attributes);
      functionElementKeys.add(blockKey);
    }
  }

  private static String getProbeKey(Attributes attributes) {
    String line = attributes.getValue("line");
    String column = attributes.getValue("column");
    String kind = attributes.getValue("kind");
    String event = attributes.getValue("event");
    // For example, line "10" and column "5" give "10:5:" followed by kind and event. A missing
    // attribute appears as "null".
    return line + ":" + column + ":" + kind + ":" + event;
  }

  private static String getBlockKey(Attributes attributes) {
    String line = attributes.getValue("line");
    String entered = attributes.getValue("entered");
    // For example, line "12" and entered "1" give "12:1".
    return line + ":" + entered;
  }

  @Override
  public boolean equals(Object o) {
    // Comparing getClass means a subclass instance is never equal to this class.
    if (o == null || getClass() != o.getClass())
      return false;
    FunctionCoverageInfo that = (FunctionCoverageInfo) o;
    return Objects.equals(functionElementKeys, that.functionElementKeys);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(functionElementKeys);
  }
}
