/*
 * Buffers one element's SAX events, together with the flush actions of its kept child contexts, as
 * replayable actions. This lets the trimmer decide at the element's end whether to write the
 * element at all. Nothing reaches the output until flush is called, which replays the events in
 * arrival order and recurses into the children.
 */
package com.melnevo.build.cli.coverage.bullseye;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.conqat.lib.commons.function.ConsumerWithException;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

class ElementContext implements IElementContext {
  private final String path;

  /**
   * Filled with push, so it acts as a stack, and flush walks it reversed to restore arrival order.
   */
  private final Deque<ConsumerWithException<ContentHandler, SAXException>> bufferedElements = new ArrayDeque<>();
  private boolean childrenAdded = false;

  ElementContext(String path) {
    this.path = path;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    // Copied because the parser may reuse the Attributes object after startElement returns.
    Attributes attributesCopy = new AttributesImpl(attributes);
    bufferedElements.push((handler) -> handler.startElement(uri, localName, qName, attributesCopy));
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // Copied because SAX parsers reuse the char array after characters returns.
    char[] chCopy = Arrays.copyOfRange(ch, start, start + length);
    bufferedElements.push((handler) -> handler.characters(chCopy, 0, length));
  }

  @Override
  public boolean hasChildren() {
    return childrenAdded;
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    bufferedElements.push((handler) -> handler.endElement(uri, localName, qName));
  }

  @Override
  public void appendChildren(IElementContext context) {
    // Children dropped for a zero-coverage function are skipped and do not count towards
    // hasChildren.
    if (context instanceof NOPContext) {
      return;
    }
    bufferedElements.push(context::flush);
    childrenAdded = true;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public void flush(ContentHandler output) throws SAXException {
    for (ConsumerWithException<ContentHandler, SAXException> bufferedElement : bufferedElements.reversed()) {
      bufferedElement.accept(output);
    }
  }
}
