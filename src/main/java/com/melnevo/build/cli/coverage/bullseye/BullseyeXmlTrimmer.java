package com.melnevo.build.cli.coverage.bullseye;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.conqat.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Trims a Bullseye XML report to remove elements that are not relevant for the coverage subtraction. */
public class BullseyeXmlTrimmer {
  /**
   * When false, functions whose fn_cov, cd_cov and d_cov are all "0" are dropped and never
   * buffered.
   */
  private final boolean includeCoverableFunctions;
  private final BullseyeSubtractionIndex subtractionIndex;

  public BullseyeXmlTrimmer(boolean includeCoverableFunctions, @Nullable TestInfo testInfoToSubtract) throws Exception {
    this.includeCoverableFunctions = includeCoverableFunctions;
    this.subtractionIndex = new BullseyeSubtractionIndex(testInfoToSubtract);
  }

  /**
   * Trims elements that are either sure to have no coverage or are relevant for test-wise coverage subtraction. If a
   * ConQAT {@link TestInfo} object is provided, it is used to subtract coverage that is already present in the actual
   * coverage file (of the tests that created the current {@link TestInfo}).
   *
   * <p>
   * For the latter, we implicitly assume that the bullseye coverage file attributes <code>cd_cov</code>,
   * <code>d_cov</code>, and <code>fn_cov</code> belonging to e.g. a <code>decision</code> element are equal to "1" or
   * "0" if the probe/block elements in that decision are not equal. If that is not true, the result is wrong.
   */
  public String trimAndSubtractCoverageForTest(File report)
          throws IOException, SAXException, ParserConfigurationException, TransformerConfigurationException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    // Do not resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    SAXParser saxParser = factory.newSAXParser();
    StringWriter stringWriter = new StringWriter();

    SAXTransformerFactory tf = (SAXTransformerFactory) TransformerFactory.newInstance();
    TransformerHandler handler = tf.newTransformerHandler();

    Transformer transformer = handler.getTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    // No indentation, because the buffered character events already carry the input's whitespace.
    transformer.setOutputProperty(OutputKeys.INDENT, "no");
    transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
    handler.setResult(new StreamResult(stringWriter));

    TrimmerHandler trimmerHandler = new TrimmerHandler(handler);
    saxParser.parse(report, trimmerHandler);

    return stringWriter.toString();
  }

  private class TrimmerHandler extends DefaultHandler {
    private final TransformerHandler output;
    private final Deque<IElementContext> contextStack = new ArrayDeque<>();
    private FunctionCoverageInfo functionInfo = new FunctionCoverageInfo();

    TrimmerHandler(TransformerHandler output) {
      this.output = output;
      // Root context that receives top-level elements. Each endElement pops only what its
      // startElement pushed, so this root stays and getTopContext never sees an empty stack.
      contextStack.push(new WritingElement(output));
    }

    @Override
    public void startDocument() throws SAXException {
      output.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
      output.endDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      // Handle function start
      if (BullseyeXmlUtils.FUNCTION_TAG.equals(localName)) {
        // A fresh info per fn, compared against the index when the fn ends.
        functionInfo = new FunctionCoverageInfo();
        if (!includeCoverableFunctions) {
          // We implicitly assume that the coverage file lists the fn_cov, cd_cov and d_cov attributes even
          // in the case where a child probe/block element is not equal to "1".
          if (BullseyeXmlUtils.hasZeroCoverage(attributes)) {
            // The parent context ignores a NOPContext in appendChildren, so nothing under this fn
            // is written.
            contextStack.push(new NOPContext());
            return;
          }

        }
      }
      // Handle function elements
      else if (functionInfo != null) {
        functionInfo.addFunctionElement(localName, attributes);
      }

      // The path is derived from the enclosing context so that it matches the keys in
      // BullseyeSubtractionIndex.
      String path = BullseyeSubtractionIndex.buildPath(localName, attributes, getTopContext().getPath());
      ElementContext context = new ElementContext(path);
      context.startElement(uri, localName, qName, attributes);
      contextStack.push(context);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
      // The child is popped before the parent becomes the top, so appendChildren below attaches it
      // to its direct parent.
      IElementContext context = contextStack.pop();
      context.endElement(uri, localName, qName);

      // Handle function end - check if we should subtract it
      if (BullseyeXmlUtils.FUNCTION_TAG.equals(localName) && functionInfo != null) {
        // Returning before appendChildren discards the whole buffered function, including its
        // probes and blocks.
        if (subtractionIndex.shouldFunctionBeSubtracted(context.getPath(), functionInfo)) {
          // Remove this function from the document
          functionInfo = null;
          return; // Don't write the function
        }
        functionInfo = null;
      }

      // Folder, src and fn elements are kept only if a child survived. A src whose functions were
      // all subtracted is dropped, and then an emptied folder too. Probes, blocks and other tags
      // are always kept inside a kept parent.
      if (context.hasChildren() || !BullseyeXmlUtils.isPathRelevantTag(localName)) {
        IElementContext parentContext = getTopContext();
        parentContext.appendChildren(context);
      }
    }

    private @NonNull IElementContext getTopContext() {
      return Objects.requireNonNull(contextStack.peek());
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Text belongs to the innermost open element and is replayed in order when that element is
      // flushed.
      getTopContext().characters(ch, start, length);
    }

  }
}
