/*
 * Contract for a per-element event sink on the trimmer's stack: it takes SAX events and child
 * contexts, reports its path and whether children were kept, and later writes everything out.
 */
package com.melnevo.build.cli.coverage.bullseye;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface IElementContext {

  void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException;

  void characters(char[] ch, int start, int length) throws SAXException;

  boolean hasChildren();

  void endElement(String uri, String localName, String qName) throws SAXException;

  void appendChildren(IElementContext context) throws SAXException;

  String getPath();

  void flush(ContentHandler output) throws SAXException;
}
