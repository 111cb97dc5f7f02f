package com.melnevo.build.cli.coverage.bullseye;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * The root context: what it receives goes straight to the output, and appended children are flushed into it.
 */
class WritingElement implements IElementContext {
  private final ContentHandler output;
  private boolean childrenAdded = false;

  WritingElement(ContentHandler output) {
    this.output = output;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    output.startElement(uri, localName, qName, attributes);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    output.characters(ch, start, length);
  }

  @Override
  public boolean hasChildren() {
    return childrenAdded;
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    output.endElement(uri, localName, qName);
  }

  @Override
  public void appendChildren(IElementContext context) throws SAXException {
    if (context instanceof NOPContext) {
      return;
    }
    context.flush(output);
    childrenAdded = true;
  }

  /** The empty root path, so element paths begin with "/folder:...". */
  @Override
  public String getPath() {
    return "";
  }

  @Override
  public void flush(ContentHandler output) {
    // everything was written when it arrived
  }
}
