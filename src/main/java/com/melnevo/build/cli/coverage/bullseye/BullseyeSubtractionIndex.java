/*
 * Parses the XML of the coverage to subtract into a map. Each key is a function's path, built from
 * its folder, src and fn ancestors, and each value holds the probe and block keys found inside
 * that function. The constructor fills the map once through the SAX handler, and
 * shouldFunctionBeSubtracted afterwards only reads it. buildPath forms segments with the same
 * helper as the handler, so paths that callers compute match the map keys.
 */
package com.melnevo.build.cli.coverage.bullseye;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.conqat.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** Handles coverage subtraction for Bullseye reports. */
public class BullseyeSubtractionIndex {
  /**
   * Keyed by a full path such as /folder:a/src:x.c/fn:f; if a path repeats, the later function
   * overwrites the earlier one.
   */
  private final Map<String, FunctionCoverageInfo> subtractIndex = new HashMap<>();

  /**
   * With a null TestInfo, or null or empty content, the index stays empty and
   * shouldFunctionBeSubtracted always returns false.
   */
  public BullseyeSubtractionIndex(@Nullable TestInfo testInfoToSubtract) throws Exception {
    // If we have content to subtract, build the index using SAX reader
    if (testInfoToSubtract != null && testInfoToSubtract.content != null && !testInfoToSubtract.content.isEmpty()) {
      buildSubtractionIndexWithSAX(testInfoToSubtract.content);
    }
  }

  /**
   * Check if a function should be subtracted based on path and function coverage info
   */
  public boolean shouldFunctionBeSubtracted(String functionPath, FunctionCoverageInfo functionCoverageInfo) {
    FunctionCoverageInfo subtractInfo = subtractIndex.get(functionPath);
    if (subtractInfo == null) {
      return false;
    }

    // Equality compares only the probe and block key sets, so a function with the same path but
    // any differing probe or block attributes is not subtracted.
    return subtractInfo.equals(functionCoverageInfo);
  }

  /**
   * Build subtraction index using SAX parser
   */
  private void buildSubtractionIndexWithSAX(String xmlContent) throws Exception {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Needed so that the parser fills in localName, which the handler compares against tag names.
    factory.setNamespaceAware(true);
    // Do not resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    SAXParser saxParser = factory.newSAXParser();

    IndexBuilderHandler handler = new IndexBuilderHandler();
    saxParser.parse(new InputSource(new StringReader(xmlContent)), handler);
  }

  /**
   * SAX handler for building the subtraction index
   */
  private class IndexBuilderHandler extends DefaultHandler {
    private final Deque<String> pathStack = new ArrayDeque<>();
    /**
     * Set only between a fn start tag and its end tag; while it is set, every nested element is
     * offered to it.
     */
    private FunctionCoverageInfo currentFunction = null;
    private String currentFunctionPath = null;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      if (BullseyeXmlUtils.isPathRelevantTag(localName)) {
        // The segment is pushed before the fn check, so a function's own segment ends up in its
        // path.
        pathStack.push(buildPathSegment(localName, attributes));
      }

      if (BullseyeXmlUtils.FUNCTION_TAG.equals(localName)) {
        currentFunction = new FunctionCoverageInfo();
        currentFunctionPath = buildFullPath();
      }

      // Track function elements for current function
      if (currentFunction != null) {
        currentFunction.addFunctionElement(localName, attributes);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if (BullseyeXmlUtils.FUNCTION_TAG.equals(localName) && currentFunction != null) {
        // Store the function coverage info
        subtractIndex.put(currentFunctionPath, currentFunction);
        currentFunction = null;
        currentFunctionPath = null;
      }

      if (BullseyeXmlUtils.isPathRelevantTag(localName)) {
        // Pops for exactly the tags that pushed, which keeps the stack in step with the element
        // nesting.
        pathStack.pop();
      }
    }

    private String buildFullPath() {
      StringBuilder path = new StringBuilder();
      // The deque's head holds the innermost segment, so the array is walked backwards: the array
      // [fn:f, src:x.c, folder:a] gives /folder:a/src:x.c/fn:f.
      String[] pathElements = pathStack.toArray(new String[0]);
      for (int i = pathElements.length - 1; i >= 0; i--) {
        path.append("/");
        path.append(pathElements[i]);
      }
      return path.toString();
    }
  }

  public static String buildPath(String localName, Attributes attributes, String parentPath) {
    boolean isRelevant = BullseyeXmlUtils.isPathRelevantTag(localName);
    if (isRelevant) {
      parentPath = parentPath + "/" + buildPathSegment(localName, attributes);
    }
    return parentPath;
  }

  private static @NonNull String buildPathSegment(String localName, Attributes attributes) {
    String name = attributes.getValue("name");
    // A missing name attribute puts the text null into the segment, as in src:null.
    return localName + ":" + name;
  }

}
