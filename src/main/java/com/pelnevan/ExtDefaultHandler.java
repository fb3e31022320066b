/*
 * Collects element text for SAX subclasses: startElement empties the buffer, characters appends
 * each chunk the parser hands over, and getContent returns it trimmed, so a subclass reads it in
 * endElement and files its results in the hashtable, which nothing here clears.
 */
package com.pelnevan;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.Hashtable;

/**
 * SAX base that collects the text of the element being parsed and holds the table that
 * subclasses fill in endElement.
 */
public class ExtDefaultHandler extends DefaultHandler {
	private final Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
	private final StringBuilder content = new StringBuilder();

	public Hashtable<String, Object> getHashtable() {
		return hashtable;
	}

	public String getContent() {
		return content.toString().trim();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		content.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		content.append(ch, start, length);
	}
}
