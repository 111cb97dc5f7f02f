/*
 * Holds the Bullseye tag and attribute names shared by the index and the trimmer, plus two checks
 * built on them.
 */
package com.melnevo.build.cli.coverage.bullseye;

import org.xml.sax.Attributes;

/** Utility class for bullseye related XML constants or functions. */
public class BullseyeXmlUtils {
  static final String FOLDER_TAG = "folder";
  static final String SOURCE_TAG = "src";
  static final String FUNCTION_TAG = "fn";
  static final String PROBE_TAG = "probe";
  static final String BLOCK_TAG = "block";
  static final String FUNCTION_COVERAGE_ATTRIBUTE = "fn_cov";
  static final String CONDITIONAL_COVERAGE_ATTRIBUTE = "cd_cov";
  static final String DECISION_COVERAGE_ATTRIBUTE = "d_cov";

  /**
   * Only folder, src and fn elements contribute segments to an element's path.
   */
  public static boolean isPathRelevantTag(String tagName) {
    return FOLDER_TAG.equals(tagName) || SOURCE_TAG.equals(tagName) || FUNCTION_TAG.equals(
            tagName);
  }

  /**
   * True only when fn_cov, cd_cov and d_cov are all exactly "0"; a missing attribute makes it
   * false.
   */
  public static boolean hasZeroCoverage(Attributes attributes) {
    return "0".equals(attributes.getValue(FUNCTION_COVERAGE_ATTRIBUTE)) && "0".equals(
            attributes.getValue(CONDITIONAL_COVERAGE_ATTRIBUTE)) && "0".equals(
            attributes.getValue(DECISION_COVERAGE_ATTRIBUTE));
  }
}
