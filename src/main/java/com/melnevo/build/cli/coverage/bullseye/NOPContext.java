package com.melnevo.build.cli.coverage.bullseye;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Context of an element that is trimmed away: everything it is given is dropped.
 */
class NOPContext implements IElementContext {

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    // dropped
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // dropped
  }

  @Override
  public boolean hasChildren() {
    return false;
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    // dropped
  }

  @Override
  public void appendChildren(IElementContext context) {
    // dropped
  }

  @Override
  public String getPath() {
    return "";
  }

  @Override
  public void flush(ContentHandler output) {
    // nothing to write
  }
}
